-- szkic_lin_t without the forest database: every sketch of the file
CREATE TABLE IF NOT EXISTS szkic_lin AS SELECT * FROM szkic_lin_t WHERE 0;
INSERT INTO szkic_lin SELECT * FROM szkic_lin_t;
DROP TABLE szkic_lin_t;
