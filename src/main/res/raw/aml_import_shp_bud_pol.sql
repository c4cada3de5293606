-- bud_pol.shp of the forest data package -> table bud_pol
DROP TABLE IF EXISTS bud_pol_t;
CREATE VIRTUAL TABLE bud_pol_t USING VirtualShape('${path}/bud_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS bud_pol AS SELECT * FROM bud_pol_t WHERE 0;
INSERT INTO bud_pol SELECT * FROM bud_pol_t;
DROP TABLE bud_pol_t;
