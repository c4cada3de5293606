-- uzbr_lin.shp of the forest data package -> table uzbr_lin
DROP TABLE IF EXISTS uzbr_lin_t;
CREATE VIRTUAL TABLE uzbr_lin_t USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzbr_lin AS SELECT * FROM uzbr_lin_t WHERE 0;
INSERT INTO uzbr_lin SELECT * FROM uzbr_lin_t;
DROP TABLE uzbr_lin_t;
