SELECT 1 FROM ${table} WHERE ${attribute_limit} LIMIT 1;
