-- syt_pkt.shp of the forest data package -> table syt_pkt
DROP TABLE IF EXISTS syt_pkt_t;
CREATE VIRTUAL TABLE syt_pkt_t USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pkt AS SELECT NULL AS PK_UID, * FROM syt_pkt_t WHERE 0;
INSERT INTO syt_pkt SELECT NULL, * FROM syt_pkt_t;
DROP TABLE syt_pkt_t;
UPDATE syt_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('syt_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM syt_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry');
SELECT RecoverSpatialIndex('syt_pkt', 'Geometry');
