INSERT INTO ${tableName} SELECT * FROM ${dbAlias}.${tableName} GROUP BY ${groupByColumns};
