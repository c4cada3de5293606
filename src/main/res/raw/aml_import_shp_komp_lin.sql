-- komp_lin.shp of the forest data package -> table komp_lin
DROP TABLE IF EXISTS komp_lin_t;
CREATE VIRTUAL TABLE komp_lin_t USING VirtualShape('${path}/komp_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS komp_lin AS SELECT NULL AS PK_UID, * FROM komp_lin_t WHERE 0;
INSERT INTO komp_lin SELECT NULL, * FROM komp_lin_t;
DROP TABLE komp_lin_t;
UPDATE komp_lin SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('komp_lin', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM komp_lin LIMIT 1), 'XY');
SELECT CreateSpatialIndex('komp_lin', 'Geometry');
SELECT RecoverSpatialIndex('komp_lin', 'Geometry');
