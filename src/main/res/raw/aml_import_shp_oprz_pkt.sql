-- oprz_pkt.shp of the forest data package -> table oprz_pkt
DROP TABLE IF EXISTS oprz_pkt_t;
CREATE VIRTUAL TABLE oprz_pkt_t USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pkt AS SELECT * FROM oprz_pkt_t WHERE 0;
INSERT INTO oprz_pkt SELECT * FROM oprz_pkt_t;
DROP TABLE oprz_pkt_t;
