-- szkic_pol_t without the forest database: every sketch of the file
CREATE TABLE IF NOT EXISTS szkic_pol AS SELECT * FROM szkic_pol_t WHERE 0;
INSERT INTO szkic_pol SELECT * FROM szkic_pol_t;
DROP TABLE szkic_pol_t;
