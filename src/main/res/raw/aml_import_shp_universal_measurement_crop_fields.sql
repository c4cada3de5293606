UPDATE ${table} SET ${attribute_limit};
