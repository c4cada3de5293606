-- g_droga_t without the km_od column: it stays empty
CREATE TABLE IF NOT EXISTS g_droga AS SELECT *, NULL AS km_od FROM g_droga_t WHERE 0;
INSERT INTO g_droga SELECT *, NULL AS km_od FROM g_droga_t;
DROP TABLE g_droga_t;
