-- ppoz_pkt.shp of the forest data package -> table ppoz_pkt
DROP TABLE IF EXISTS ppoz_pkt_t;
CREATE VIRTUAL TABLE ppoz_pkt_t USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ppoz_pkt AS SELECT * FROM ppoz_pkt_t WHERE 0;
INSERT INTO ppoz_pkt SELECT * FROM ppoz_pkt_t;
DROP TABLE ppoz_pkt_t;
