-- szkic_lin.shp of the forest data package -> staging table szkic_lin_t, moved on by the follow-up script
DROP TABLE IF EXISTS szkic_lin_t;
CREATE VIRTUAL TABLE szkic_lin_t USING VirtualShape('${path}/szkic_lin', 'CP1250', 2180);
