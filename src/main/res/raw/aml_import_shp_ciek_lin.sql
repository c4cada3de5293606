-- ciek_lin.shp of the forest data package -> table ciek_lin
DROP TABLE IF EXISTS ciek_lin_t;
CREATE VIRTUAL TABLE ciek_lin_t USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ciek_lin AS SELECT * FROM ciek_lin_t WHERE 0;
INSERT INTO ciek_lin SELECT * FROM ciek_lin_t;
DROP TABLE ciek_lin_t;
