-- no g_droga.shp in the package: the roads come from the communication lines
CREATE TABLE IF NOT EXISTS g_droga AS SELECT * FROM kom_lin WHERE 0;
INSERT INTO g_droga SELECT * FROM kom_lin;
UPDATE g_droga SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('g_droga', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM g_droga LIMIT 1), 'XY');
SELECT CreateSpatialIndex('g_droga', 'Geometry');
SELECT RecoverSpatialIndex('g_droga', 'Geometry');
