-- les_pol.shp of the forest data package -> table les_pol
DROP TABLE IF EXISTS les_pol_t;
CREATE VIRTUAL TABLE les_pol_t USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS les_pol AS SELECT NULL AS PK_UID, * FROM les_pol_t WHERE 0;
INSERT INTO les_pol SELECT NULL, * FROM les_pol_t;
DROP TABLE les_pol_t;
UPDATE les_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('les_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM les_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('les_pol', 'Geometry');
SELECT RecoverSpatialIndex('les_pol', 'Geometry');
