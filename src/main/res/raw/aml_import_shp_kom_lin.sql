-- kom_lin.shp of the forest data package -> table kom_lin
DROP TABLE IF EXISTS kom_lin_t;
CREATE VIRTUAL TABLE kom_lin_t USING VirtualShape('${path}/kom_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS kom_lin AS SELECT NULL AS PK_UID, * FROM kom_lin_t WHERE 0;
INSERT INTO kom_lin SELECT NULL, * FROM kom_lin_t;
DROP TABLE kom_lin_t;
UPDATE kom_lin SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('kom_lin', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM kom_lin LIMIT 1), 'XY');
SELECT CreateSpatialIndex('kom_lin', 'Geometry');
SELECT RecoverSpatialIndex('kom_lin', 'Geometry');
