-- wydz_pol_t with the map_tsl and map_spec columns
CREATE TABLE IF NOT EXISTS wydz_pol AS SELECT * FROM wydz_pol_t WHERE 0;
INSERT INTO wydz_pol SELECT * FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
