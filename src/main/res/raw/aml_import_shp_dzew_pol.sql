-- dzew_pol.shp of the forest data package -> table dzew_pol
DROP TABLE IF EXISTS dzew_pol_t;
CREATE VIRTUAL TABLE dzew_pol_t USING VirtualShape('${path}/dzew_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS dzew_pol AS SELECT * FROM dzew_pol_t WHERE 0;
INSERT INTO dzew_pol SELECT * FROM dzew_pol_t;
DROP TABLE dzew_pol_t;
