SELECT *, AsBinary(CastToMulti(Geometry)) FROM ${table};
