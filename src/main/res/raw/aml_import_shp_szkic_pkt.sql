-- szkic_pkt.shp of the forest data package -> staging table szkic_pkt_t, moved on by the follow-up script
DROP TABLE IF EXISTS szkic_pkt_t;
CREATE VIRTUAL TABLE szkic_pkt_t USING VirtualShape('${path}/szkic_pkt', 'CP1250', 2180);
