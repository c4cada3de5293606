-- uzyt_pol.shp of the forest data package -> table uzyt_pol
DROP TABLE IF EXISTS uzyt_pol_t;
CREATE VIRTUAL TABLE uzyt_pol_t USING VirtualShape('${path}/uzyt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzyt_pol AS SELECT * FROM uzyt_pol_t WHERE 0;
INSERT INTO uzyt_pol SELECT * FROM uzyt_pol_t;
DROP TABLE uzyt_pol_t;
