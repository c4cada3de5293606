-- ol_pkt.shp of the forest data package -> table ol_pkt
DROP TABLE IF EXISTS ol_pkt_t;
CREATE VIRTUAL TABLE ol_pkt_t USING VirtualShape('${path}/ol_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ol_pkt AS SELECT * FROM ol_pkt_t WHERE 0;
INSERT INTO ol_pkt SELECT * FROM ol_pkt_t;
DROP TABLE ol_pkt_t;
