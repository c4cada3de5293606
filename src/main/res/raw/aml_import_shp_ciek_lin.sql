-- ciek_lin.shp of the forest data package -> table ciek_lin
DROP TABLE IF EXISTS ciek_lin_t;
CREATE VIRTUAL TABLE ciek_lin_t USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ciek_lin AS SELECT NULL AS PK_UID, * FROM ciek_lin_t WHERE 0;
INSERT INTO ciek_lin SELECT NULL, * FROM ciek_lin_t;
DROP TABLE ciek_lin_t;
UPDATE ciek_lin SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('ciek_lin', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM ciek_lin LIMIT 1), 'XY');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry');
SELECT RecoverSpatialIndex('ciek_lin', 'Geometry');
