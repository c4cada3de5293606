-- szkic_pol.shp of the forest data package -> staging table szkic_pol_t, moved on by the follow-up script
DROP TABLE IF EXISTS szkic_pol_t;
CREATE VIRTUAL TABLE szkic_pol_t USING VirtualShape('${path}/szkic_pol', 'CP1250', 2180);
