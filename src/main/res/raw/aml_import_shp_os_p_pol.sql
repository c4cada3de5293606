-- os_p_pol.shp of the forest data package -> table os_p_pol
DROP TABLE IF EXISTS os_p_pol_t;
CREATE VIRTUAL TABLE os_p_pol_t USING VirtualShape('${path}/os_p_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS os_p_pol AS SELECT * FROM os_p_pol_t WHERE 0;
INSERT INTO os_p_pol SELECT * FROM os_p_pol_t;
DROP TABLE os_p_pol_t;
