-- kom_lin.shp of the forest data package -> table kom_lin
DROP TABLE IF EXISTS kom_lin_t;
CREATE VIRTUAL TABLE kom_lin_t USING VirtualShape('${path}/kom_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS kom_lin AS SELECT * FROM kom_lin_t WHERE 0;
INSERT INTO kom_lin SELECT * FROM kom_lin_t;
DROP TABLE kom_lin_t;
