-- ow_pkt.shp of the forest data package -> table ow_pkt
DROP TABLE IF EXISTS ow_pkt_t;
CREATE VIRTUAL TABLE ow_pkt_t USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ow_pkt AS SELECT NULL AS PK_UID, * FROM ow_pkt_t WHERE 0;
INSERT INTO ow_pkt SELECT NULL, * FROM ow_pkt_t;
DROP TABLE ow_pkt_t;
UPDATE ow_pkt SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('ow_pkt', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM ow_pkt LIMIT 1), 'XY');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry');
SELECT RecoverSpatialIndex('ow_pkt', 'Geometry');
