-- nadl_pol.shp of the forest data package -> table nadl_pol
DROP TABLE IF EXISTS nadl_pol_t;
CREATE VIRTUAL TABLE nadl_pol_t USING VirtualShape('${path}/nadl_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS nadl_pol AS SELECT NULL AS PK_UID, * FROM nadl_pol_t WHERE 0;
INSERT INTO nadl_pol SELECT NULL, * FROM nadl_pol_t;
DROP TABLE nadl_pol_t;
UPDATE nadl_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('nadl_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM nadl_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry');
SELECT RecoverSpatialIndex('nadl_pol', 'Geometry');
