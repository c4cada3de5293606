-- sketches ${ids} of szkic_pol.shp replace the ones held
DROP TABLE IF EXISTS szkic_pol_t;
CREATE VIRTUAL TABLE szkic_pol_t USING VirtualShape('${path}/szkic_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS szkic_pol AS SELECT * FROM szkic_pol_t WHERE 0;
DELETE FROM szkic_pol WHERE id_szkic IN (${ids});
INSERT INTO szkic_pol SELECT * FROM szkic_pol_t WHERE id_szkic IN (${ids});
DROP TABLE szkic_pol_t;
