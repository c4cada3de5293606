-- pnsw_pol.shp of the forest data package -> table pnsw_pol
DROP TABLE IF EXISTS pnsw_pol_t;
CREATE VIRTUAL TABLE pnsw_pol_t USING VirtualShape('${path}/pnsw_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS pnsw_pol AS SELECT NULL AS PK_UID, * FROM pnsw_pol_t WHERE 0;
INSERT INTO pnsw_pol SELECT NULL, * FROM pnsw_pol_t;
DROP TABLE pnsw_pol_t;
UPDATE pnsw_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('pnsw_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM pnsw_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('pnsw_pol', 'Geometry');
SELECT RecoverSpatialIndex('pnsw_pol', 'Geometry');
