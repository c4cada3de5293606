-- os_p_pkt.shp of the forest data package -> table os_p_pkt
DROP TABLE IF EXISTS os_p_pkt_t;
CREATE VIRTUAL TABLE os_p_pkt_t USING VirtualShape('${path}/os_p_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS os_p_pkt AS SELECT * FROM os_p_pkt_t WHERE 0;
INSERT INTO os_p_pkt SELECT * FROM os_p_pkt_t;
DROP TABLE os_p_pkt_t;
