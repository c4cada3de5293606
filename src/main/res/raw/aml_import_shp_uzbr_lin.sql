-- uzbr_lin.shp of the forest data package -> table uzbr_lin
DROP TABLE IF EXISTS uzbr_lin_t;
CREATE VIRTUAL TABLE uzbr_lin_t USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzbr_lin AS SELECT NULL AS PK_UID, * FROM uzbr_lin_t WHERE 0;
INSERT INTO uzbr_lin SELECT NULL, * FROM uzbr_lin_t;
DROP TABLE uzbr_lin_t;
UPDATE uzbr_lin SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('uzbr_lin', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM uzbr_lin LIMIT 1), 'XY');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry');
SELECT RecoverSpatialIndex('uzbr_lin', 'Geometry');
