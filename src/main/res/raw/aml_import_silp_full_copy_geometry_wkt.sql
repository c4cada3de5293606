INSERT INTO ${tableName} (${insertColumnList}) SELECT ${insertColumnList} FROM ${dbAlias}.${tableName};
UPDATE ${tableName} SET ${geometryColumn} = GeomFromText(${geometryColumn}, 2180) WHERE typeof(${geometryColumn}) = 'text';
