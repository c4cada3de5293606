-- g_siec.shp of the forest data package -> table g_siec
DROP TABLE IF EXISTS g_siec_t;
CREATE VIRTUAL TABLE g_siec_t USING VirtualShape('${path}/g_siec', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS g_siec AS SELECT * FROM g_siec_t WHERE 0;
INSERT INTO g_siec SELECT * FROM g_siec_t;
DROP TABLE g_siec_t;
