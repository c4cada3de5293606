-- oddz_pol.shp of the forest data package -> table oddz_pol
DROP TABLE IF EXISTS oddz_pol_t;
CREATE VIRTUAL TABLE oddz_pol_t USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oddz_pol AS SELECT NULL AS PK_UID, * FROM oddz_pol_t WHERE 0;
INSERT INTO oddz_pol SELECT NULL, * FROM oddz_pol_t;
DROP TABLE oddz_pol_t;
UPDATE oddz_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('oddz_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM oddz_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('oddz_pol', 'Geometry');
SELECT RecoverSpatialIndex('oddz_pol', 'Geometry');
