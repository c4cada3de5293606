-- pnsw_pol.shp of the forest data package -> table pnsw_pol
DROP TABLE IF EXISTS pnsw_pol_t;
CREATE VIRTUAL TABLE pnsw_pol_t USING VirtualShape('${path}/pnsw_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS pnsw_pol AS SELECT * FROM pnsw_pol_t WHERE 0;
INSERT INTO pnsw_pol SELECT * FROM pnsw_pol_t;
DROP TABLE pnsw_pol_t;
