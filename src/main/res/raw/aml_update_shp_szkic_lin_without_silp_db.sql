-- sketches ${ids} of szkic_lin.shp replace the ones held
DROP TABLE IF EXISTS szkic_lin_t;
CREATE VIRTUAL TABLE szkic_lin_t USING VirtualShape('${path}/szkic_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS szkic_lin AS SELECT * FROM szkic_lin_t WHERE 0;
DELETE FROM szkic_lin WHERE id_szkic IN (${ids});
INSERT INTO szkic_lin SELECT * FROM szkic_lin_t WHERE id_szkic IN (${ids});
DROP TABLE szkic_lin_t;
