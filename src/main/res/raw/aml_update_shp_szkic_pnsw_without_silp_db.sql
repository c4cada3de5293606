-- sketches ${ids} of szkic_pnsw.shp replace the ones held
DROP TABLE IF EXISTS szkic_pnsw_t;
CREATE VIRTUAL TABLE szkic_pnsw_t USING VirtualShape('${path}/szkic_pnsw', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS szkic_pnsw AS SELECT * FROM szkic_pnsw_t WHERE 0;
DELETE FROM szkic_pnsw WHERE id_szkic IN (${ids});
INSERT INTO szkic_pnsw SELECT * FROM szkic_pnsw_t WHERE id_szkic IN (${ids});
DROP TABLE szkic_pnsw_t;
