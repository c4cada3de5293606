SELECT IFNULL(MAX(arodes_int_num), 0) FROM main.f_arodes;
