-- g_droga.shp of the forest data package -> staging table g_droga_t, moved on by the follow-up script
DROP TABLE IF EXISTS g_droga_t;
CREATE VIRTUAL TABLE g_droga_t USING VirtualShape('${path}/g_droga', 'CP1250', 2180);
