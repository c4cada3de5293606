-- oddz_pol.shp of the forest data package -> table oddz_pol
DROP TABLE IF EXISTS oddz_pol_t;
CREATE VIRTUAL TABLE oddz_pol_t USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oddz_pol AS SELECT * FROM oddz_pol_t WHERE 0;
INSERT INTO oddz_pol SELECT * FROM oddz_pol_t;
DROP TABLE oddz_pol_t;
