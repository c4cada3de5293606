-- tur_lin.shp of the forest data package -> table tur_lin
DROP TABLE IF EXISTS tur_lin_t;
CREATE VIRTUAL TABLE tur_lin_t USING VirtualShape('${path}/tur_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_lin AS SELECT * FROM tur_lin_t WHERE 0;
INSERT INTO tur_lin SELECT * FROM tur_lin_t;
DROP TABLE tur_lin_t;
