-- oprz_pol.shp of the forest data package -> table oprz_pol
DROP TABLE IF EXISTS oprz_pol_t;
CREATE VIRTUAL TABLE oprz_pol_t USING VirtualShape('${path}/oprz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pol AS SELECT * FROM oprz_pol_t WHERE 0;
INSERT INTO oprz_pol SELECT * FROM oprz_pol_t;
DROP TABLE oprz_pol_t;
