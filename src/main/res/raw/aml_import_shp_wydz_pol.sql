-- wydz_pol.shp of the forest data package -> staging table wydz_pol_t, moved on by the follow-up script
DROP TABLE IF EXISTS wydz_pol_t;
CREATE VIRTUAL TABLE wydz_pol_t USING VirtualShape('${path}/wydz_pol', 'CP1250', 2180);
