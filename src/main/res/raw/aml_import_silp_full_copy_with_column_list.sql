INSERT INTO ${tableName} (${insertColumnList}) SELECT ${selectColumnsList} FROM ${dbAlias}.${tableName};
