SELECT src.adress_forest FROM ${dbAlias}.f_arodes AS src JOIN main.f_arodes AS dst ON dst.adress_forest = src.adress_forest LIMIT 1;
