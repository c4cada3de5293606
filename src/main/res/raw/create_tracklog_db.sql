CREATE TABLE tracklog (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT, hash TEXT, track_id INTEGER, gps_status TEXT, gps_sats INTEGER, gps_pdop DOUBLE, gps_hrms DOUBLE, gps_vrms DOUBLE, gps_alt DOUBLE, gps_age DOUBLE, gps_speed DOUBLE, gps_bear DOUBLE);
SELECT AddGeometryColumn('tracklog', 'Geometry', 4326, 'POINT', 'XYZ');
SELECT CreateSpatialIndex('tracklog', 'Geometry');
