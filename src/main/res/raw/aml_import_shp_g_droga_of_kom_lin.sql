-- no g_droga.shp in the package: the roads come from the communication lines
CREATE TABLE IF NOT EXISTS g_droga AS SELECT * FROM kom_lin WHERE 0;
INSERT INTO g_droga SELECT * FROM kom_lin;
