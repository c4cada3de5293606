-- ow_pkt.shp of the forest data package -> table ow_pkt
DROP TABLE IF EXISTS ow_pkt_t;
CREATE VIRTUAL TABLE ow_pkt_t USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ow_pkt AS SELECT * FROM ow_pkt_t WHERE 0;
INSERT INTO ow_pkt SELECT * FROM ow_pkt_t;
DROP TABLE ow_pkt_t;
