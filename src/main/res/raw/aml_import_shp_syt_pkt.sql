-- syt_pkt.shp of the forest data package -> table syt_pkt
DROP TABLE IF EXISTS syt_pkt_t;
CREATE VIRTUAL TABLE syt_pkt_t USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pkt AS SELECT * FROM syt_pkt_t WHERE 0;
INSERT INTO syt_pkt SELECT * FROM syt_pkt_t;
DROP TABLE syt_pkt_t;
