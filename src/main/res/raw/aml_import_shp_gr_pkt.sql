-- gr_pkt.shp of the forest data package -> table gr_pkt
DROP TABLE IF EXISTS gr_pkt_t;
CREATE VIRTUAL TABLE gr_pkt_t USING VirtualShape('${path}/gr_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gr_pkt AS SELECT * FROM gr_pkt_t WHERE 0;
INSERT INTO gr_pkt SELECT * FROM gr_pkt_t;
DROP TABLE gr_pkt_t;
