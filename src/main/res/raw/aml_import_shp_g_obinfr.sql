-- g_obinfr.shp of the forest data package -> table g_obinfr
DROP TABLE IF EXISTS g_obinfr_t;
CREATE VIRTUAL TABLE g_obinfr_t USING VirtualShape('${path}/g_obinfr', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS g_obinfr AS SELECT * FROM g_obinfr_t WHERE 0;
INSERT INTO g_obinfr SELECT * FROM g_obinfr_t;
DROP TABLE g_obinfr_t;
