-- syt_pol.shp of the forest data package -> table syt_pol
DROP TABLE IF EXISTS syt_pol_t;
CREATE VIRTUAL TABLE syt_pol_t USING VirtualShape('${path}/syt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pol AS SELECT * FROM syt_pol_t WHERE 0;
INSERT INTO syt_pol SELECT * FROM syt_pol_t;
DROP TABLE syt_pol_t;
