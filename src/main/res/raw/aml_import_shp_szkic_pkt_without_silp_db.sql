-- szkic_pkt_t without the forest database: every sketch of the file
CREATE TABLE IF NOT EXISTS szkic_pkt AS SELECT * FROM szkic_pkt_t WHERE 0;
INSERT INTO szkic_pkt SELECT * FROM szkic_pkt_t;
DROP TABLE szkic_pkt_t;
