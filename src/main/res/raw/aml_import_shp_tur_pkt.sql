-- tur_pkt.shp of the forest data package -> table tur_pkt
DROP TABLE IF EXISTS tur_pkt_t;
CREATE VIRTUAL TABLE tur_pkt_t USING VirtualShape('${path}/tur_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_pkt AS SELECT * FROM tur_pkt_t WHERE 0;
INSERT INTO tur_pkt SELECT * FROM tur_pkt_t;
DROP TABLE tur_pkt_t;
