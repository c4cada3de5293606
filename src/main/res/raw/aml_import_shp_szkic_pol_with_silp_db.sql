-- szkic_pol_t with the forest database attached: only sketches that the forest database knows
CREATE TABLE IF NOT EXISTS szkic_pol AS SELECT * FROM szkic_pol_t WHERE 0;
INSERT INTO szkic_pol SELECT * FROM szkic_pol_t WHERE id_szkic IN (SELECT forest_sketch_id FROM SILP_DB.g_forest_sketch);
DROP TABLE szkic_pol_t;
