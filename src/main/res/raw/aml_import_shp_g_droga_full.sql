-- g_droga_t with the km_od column
CREATE TABLE IF NOT EXISTS g_droga AS SELECT * FROM g_droga_t WHERE 0;
INSERT INTO g_droga SELECT * FROM g_droga_t;
DROP TABLE g_droga_t;
