SELECT src.adress_forest FROM ${dbAlias}.f_arodes AS src WHERE src.arodes_typ_cd = 'WYDZIEL' AND NOT EXISTS (SELECT 1 FROM main.f_arodes AS dst WHERE dst.adress_forest = src.adress_forest) LIMIT 1;
