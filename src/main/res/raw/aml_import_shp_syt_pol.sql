-- syt_pol.shp of the forest data package -> table syt_pol
DROP TABLE IF EXISTS syt_pol_t;
CREATE VIRTUAL TABLE syt_pol_t USING VirtualShape('${path}/syt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pol AS SELECT NULL AS PK_UID, * FROM syt_pol_t WHERE 0;
INSERT INTO syt_pol SELECT NULL, * FROM syt_pol_t;
DROP TABLE syt_pol_t;
UPDATE syt_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('syt_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM syt_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('syt_pol', 'Geometry');
SELECT RecoverSpatialIndex('syt_pol', 'Geometry');
