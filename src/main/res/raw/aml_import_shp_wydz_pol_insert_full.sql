-- wydz_pol_t with the map_tsl and map_spec columns
CREATE TABLE IF NOT EXISTS wydz_pol AS SELECT NULL AS PK_UID, * FROM wydz_pol_t WHERE 0;
INSERT INTO wydz_pol SELECT NULL, * FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
UPDATE wydz_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('wydz_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM wydz_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
SELECT RecoverSpatialIndex('wydz_pol', 'Geometry');
