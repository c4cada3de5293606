-- low_pkt.shp of the forest data package -> table low_pkt
DROP TABLE IF EXISTS low_pkt_t;
CREATE VIRTUAL TABLE low_pkt_t USING VirtualShape('${path}/low_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS low_pkt AS SELECT * FROM low_pkt_t WHERE 0;
INSERT INTO low_pkt SELECT * FROM low_pkt_t;
DROP TABLE low_pkt_t;
