-- sketches ${ids} of szkic_pkt.shp replace the ones held
DROP TABLE IF EXISTS szkic_pkt_t;
CREATE VIRTUAL TABLE szkic_pkt_t USING VirtualShape('${path}/szkic_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS szkic_pkt AS SELECT * FROM szkic_pkt_t WHERE 0;
DELETE FROM szkic_pkt WHERE id_szkic IN (${ids});
INSERT INTO szkic_pkt SELECT * FROM szkic_pkt_t WHERE id_szkic IN (${ids});
DROP TABLE szkic_pkt_t;
