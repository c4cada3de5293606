SELECT *, AsBinary(Geometry) FROM ${table};
