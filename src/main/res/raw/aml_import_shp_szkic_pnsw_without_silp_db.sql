-- szkic_pnsw_t without the forest database: every sketch of the file
CREATE TABLE IF NOT EXISTS szkic_pnsw AS SELECT * FROM szkic_pnsw_t WHERE 0;
INSERT INTO szkic_pnsw SELECT * FROM szkic_pnsw_t;
DROP TABLE szkic_pnsw_t;
