-- les_pol.shp of the forest data package -> table les_pol
DROP TABLE IF EXISTS les_pol_t;
CREATE VIRTUAL TABLE les_pol_t USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS les_pol AS SELECT * FROM les_pol_t WHERE 0;
INSERT INTO les_pol SELECT * FROM les_pol_t;
DROP TABLE les_pol_t;
