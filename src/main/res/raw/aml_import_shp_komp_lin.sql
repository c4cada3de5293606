-- komp_lin.shp of the forest data package -> table komp_lin
DROP TABLE IF EXISTS komp_lin_t;
CREATE VIRTUAL TABLE komp_lin_t USING VirtualShape('${path}/komp_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS komp_lin AS SELECT * FROM komp_lin_t WHERE 0;
INSERT INTO komp_lin SELECT * FROM komp_lin_t;
DROP TABLE komp_lin_t;
