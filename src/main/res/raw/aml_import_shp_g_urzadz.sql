-- g_urzadz.shp of the forest data package -> table g_urzadz
DROP TABLE IF EXISTS g_urzadz_t;
CREATE VIRTUAL TABLE g_urzadz_t USING VirtualShape('${path}/g_urzadz', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS g_urzadz AS SELECT * FROM g_urzadz_t WHERE 0;
INSERT INTO g_urzadz SELECT * FROM g_urzadz_t;
DROP TABLE g_urzadz_t;
