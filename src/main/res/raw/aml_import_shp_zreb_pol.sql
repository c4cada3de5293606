-- zreb_pol.shp of the forest data package -> table zreb_pol
DROP TABLE IF EXISTS zreb_pol_t;
CREATE VIRTUAL TABLE zreb_pol_t USING VirtualShape('${path}/zreb_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS zreb_pol AS SELECT * FROM zreb_pol_t WHERE 0;
INSERT INTO zreb_pol SELECT * FROM zreb_pol_t;
DROP TABLE zreb_pol_t;
