-- gen_pkt.shp of the forest data package -> table gen_pkt
DROP TABLE IF EXISTS gen_pkt_t;
CREATE VIRTUAL TABLE gen_pkt_t USING VirtualShape('${path}/gen_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gen_pkt AS SELECT * FROM gen_pkt_t WHERE 0;
INSERT INTO gen_pkt SELECT * FROM gen_pkt_t;
DROP TABLE gen_pkt_t;
