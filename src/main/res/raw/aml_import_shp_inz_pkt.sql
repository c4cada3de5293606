-- inz_pkt.shp of the forest data package -> table inz_pkt
DROP TABLE IF EXISTS inz_pkt_t;
CREATE VIRTUAL TABLE inz_pkt_t USING VirtualShape('${path}/inz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS inz_pkt AS SELECT * FROM inz_pkt_t WHERE 0;
INSERT INTO inz_pkt SELECT * FROM inz_pkt_t;
DROP TABLE inz_pkt_t;
