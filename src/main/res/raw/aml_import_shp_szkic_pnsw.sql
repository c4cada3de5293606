-- szkic_pnsw.shp of the forest data package -> staging table szkic_pnsw_t, moved on by the follow-up script
DROP TABLE IF EXISTS szkic_pnsw_t;
CREATE VIRTUAL TABLE szkic_pnsw_t USING VirtualShape('${path}/szkic_pnsw', 'CP1250', 2180);
