-- od_pkt.shp of the forest data package -> table od_pkt
DROP TABLE IF EXISTS od_pkt_t;
CREATE VIRTUAL TABLE od_pkt_t USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS od_pkt AS SELECT * FROM od_pkt_t WHERE 0;
INSERT INTO od_pkt SELECT * FROM od_pkt_t;
DROP TABLE od_pkt_t;
