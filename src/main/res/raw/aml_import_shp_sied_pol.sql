-- sied_pol.shp of the forest data package -> table sied_pol
DROP TABLE IF EXISTS sied_pol_t;
CREATE VIRTUAL TABLE sied_pol_t USING VirtualShape('${path}/sied_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS sied_pol AS SELECT * FROM sied_pol_t WHERE 0;
INSERT INTO sied_pol SELECT * FROM sied_pol_t;
DROP TABLE sied_pol_t;
