-- wydz_pol_t without the map_tsl and map_spec columns: they stay empty
CREATE TABLE IF NOT EXISTS wydz_pol AS SELECT NULL AS PK_UID, *, NULL AS map_tsl, NULL AS map_spec FROM wydz_pol_t WHERE 0;
INSERT INTO wydz_pol SELECT NULL, *, NULL AS map_tsl, NULL AS map_spec FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
UPDATE wydz_pol SET PK_UID = ROWID;
SELECT RecoverGeometryColumn('wydz_pol', 'Geometry', 2180, (SELECT GeometryType(Geometry) FROM wydz_pol LIMIT 1), 'XY');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry');
SELECT RecoverSpatialIndex('wydz_pol', 'Geometry');
