-- wydz_pol_t without the map_tsl and map_spec columns: they stay empty
CREATE TABLE IF NOT EXISTS wydz_pol AS SELECT *, NULL AS map_tsl, NULL AS map_spec FROM wydz_pol_t WHERE 0;
INSERT INTO wydz_pol SELECT *, NULL AS map_tsl, NULL AS map_spec FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
