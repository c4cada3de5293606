-- nadl_pol.shp of the forest data package -> table nadl_pol
DROP TABLE IF EXISTS nadl_pol_t;
CREATE VIRTUAL TABLE nadl_pol_t USING VirtualShape('${path}/nadl_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS nadl_pol AS SELECT * FROM nadl_pol_t WHERE 0;
INSERT INTO nadl_pol SELECT * FROM nadl_pol_t;
DROP TABLE nadl_pol_t;
