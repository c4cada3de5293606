package dorvoza;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VectorDatabase extends Database {

    /**
     * Key column name in the survey meta table, where it forms a composite primary key with
     * vector_idx.
     */
    public static final String UNIQUE_GEOMETRY_IDENTIFIER = "guid";
    private static final String TAG = VectorDatabase.class.getSimpleName();
    /**
     * Schema name used by ATTACH and as the prefix in every attached-db query, so these helpers
     * can reach only one attached database at a time.
     */
    public static final String ATTACHED_DB_ALIAS = "other";
    /**
     * Used with String.matches, so the whole name must match; the trailing ".*" lets any text
     * follow the digits, e.g. "3d_roads" matches.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
    /**
     * Geometry column name that getAvgGeomPointNum and getAvgGeomSize assume every table has.
     */
    public static final String DEFAULT_GEOMETRY_COLUMN = "Geometry";
    /**
     * Suffix that createSurveyMetaTable ensures is on the meta table's name.
     */
    public static final String SURVEY_META_APPENDIX = "_meta";

    /**
     * Convenience overload that neither drops an existing table nor builds a spatial index.
     */
    public boolean importShapefile(File aShapeFile, String aTableName, int srid, String geomColumn) throws EncodingException, InvalidShapeException {
        return importShapefile(aShapeFile, aTableName, srid, geomColumn, false, false);
    }

    /**
     * Import a shapefile into the database
     * 
     * @param aShapeFile
     *            The shape file to import
     * @param aTableName
     *            The table name
     * @param srid
     *            The target srid
     * @param geomColumn
     *            The geometry column name
     * @param dropTable
     *            Drop table, if already existing
     * @param createIndex
     *            Create a spatial index, if import was successful
     * @return True on success, false otherwise
     * @throws EncodingException
     * @throws InvalidShapeException
     */
    public boolean importShapefile(File aShapeFile, String aTableName, int srid, String geomColumn, boolean dropTable, boolean createIndex) throws EncodingException, InvalidShapeException {
        // The native importer gets the path without its extension, e.g. "/data/roads.shp" becomes
        // "/data/roads", and the flags are passed as 1 or 0 because the native signature takes
        // ints.
        int resultCode = _import_shapefile(
                filePathWithoutExtension(aShapeFile.getAbsolutePath()), aTableName, srid, geomColumn, dropTable ? 1 : 0,
                createIndex ? 1 : 0);
        // Only 0 means success. Codes -3 and -4 become typed exceptions, and any other code is
        // reported as false.
        if (0 == resultCode) {
            return true;
        } else if (-3 == resultCode) {
            throw new EncodingException();
        } else if (-4 == resultCode) {
            throw new InvalidShapeException();
        } else {
            return false;
        }
    }

    /**
     * Native importer whose int result is interpreted by importShapefile.
     */
    private native int _import_shapefile(String aShapeFile, String aTableName, int srid, String geomColumn, int dropTable, int createIndex);

    /**
     * The DXF path keeps its extension. Any non-zero code just yields false; no exception is
     * mapped.
     */
    public boolean importDxf(File aDxfFile, String aTableName, int srid) {
        int resultCode = _import_dxf(aDxfFile.getAbsolutePath(), aTableName, srid);
        return (0 == resultCode);
    }

    private native int _import_dxf(String dxfFile, String aTableName, int srid);

    /**
     * Cuts at the last '.', so "/data/roads.shp" gives "/data/roads"; a path with no dot is
     * returned unchanged.
     */
    private static final String filePathWithoutExtension(String aPath) {
        int dotPos = aPath.lastIndexOf('.');
        if (-1 != dotPos) {
            return aPath.substring(0, dotPos);
        }
        return aPath;
    }

    /**
     * Turns a value into a SQL string literal by doubling embedded single quotes, e.g. O'Neil
     * becomes 'O''Neil'.
     */
    private static String quoteLiteral(String aValue) {
        return "'" + aValue.replace("'", "''") + "'";
    }

    /**
     * Turns a name into a SQL identifier by doubling embedded double quotes, e.g. a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String aName) {
        return "\"" + aName.replace("\"", "\"\"") + "\"";
    }

    public void attach_other_db(String aPath) throws Exception {
        // The path is quoted as a literal. SQLite rejects a second ATTACH while the alias is still
        // in use, so detach before attaching another file.
        this.exec("ATTACH DATABASE " + quoteLiteral(aPath) + " AS '" + ATTACHED_DB_ALIAS + "';", null);
    }

    public void detach_other_db() throws Exception {
        this.exec("DETACH DATABASE '" + ATTACHED_DB_ALIAS + "';", null);
    }

    public void add_column_to_table(String aTableName, String aColumnName, String aDataType) throws Exception {
        // The data type is inserted as written, e.g. "TEXT" or "DOUBLE", so it must be valid SQL
        // on its own.
        this.exec("ALTER TABLE " + quoteIdentifier(aTableName) + " ADD COLUMN " + quoteIdentifier(aColumnName) + " " + aDataType, null);
    }

    public void copy_table_from_attached_db(String aTableName) throws Exception {
        // With no column list and SELECT *, values map by position, so both tables need the same
        // columns in the same order.
        this.exec("INSERT INTO " + quoteIdentifier(aTableName) + " SELECT * FROM " + ATTACHED_DB_ALIAS + "." + quoteIdentifier(aTableName) + ";", null);
    }

    public void copy_table_from_attached_db(String aTableName, String aTargetColumns, String aSourceColumns) throws Exception {
        // Both column lists are inserted verbatim and matched by position, so they must have the
        // same count and order.
        this.exec("INSERT INTO " + quoteIdentifier(aTableName) + "(" + aTargetColumns + ") SELECT " + aSourceColumns + " FROM " + ATTACHED_DB_ALIAS + "." + quoteIdentifier(aTableName) + ";", null);
    }

    public List<String> get_tables_matching(String aPattern) throws Exception {
        List<String> result = new ArrayList<String>();
        // The pattern goes to LIKE, so '%' and '_' act as wildcards; e.g. "%_meta" also treats its
        // '_' as "any one character".
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE " + quoteLiteral(aPattern);
        Stmt s = this.prepare(query);
        try {
            while (s.step()) {
                result.add(s.column_string(0));
            }
        } finally {
            s.close();
        }
        return result;
    }

    public List<String> getAllStringAttributeValues(String aTableName, String aColumnName) throws Exception {
        // The column name is not quoted, so it is inserted as written and may be an expression;
        // DISTINCT removes repeated values.
        String query = "SELECT DISTINCT(" + aColumnName + ") FROM " + quoteIdentifier(aTableName);
        Stmt s = this.prepare(query);
        List<String> result = new ArrayList<String>();
        try {
            while (s.step()) {
                String v = s.column_string(0);
                result.add(v);
            }
        } finally {
            s.close();
        }
        return result;
    }

    public List<String> getTableColumns(String aDbName, String aTableName) throws Exception {
        Stmt s = null;
        List<String> result = new ArrayList<String>(5);
        try {
            String query = "PRAGMA table_info(" + quoteIdentifier(aTableName) + ");";
            if (aDbName != null && aDbName.length() > 0) {
                query = "PRAGMA " + quoteIdentifier(aDbName) + ".table_info(" + quoteIdentifier(aTableName) + ");";
            }
            s = this.prepare(query);
            while (s.step()) {
                result.add(s.column_string(1));
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    public void beginTransaction() throws Exception {
        // Plain BEGIN, paired by the caller with commitTransaction or rollbackTransaction; SQLite
        // refuses a nested BEGIN.
        this.exec("BEGIN", null);
    }

    public void rollbackTransaction() throws Exception {
        this.exec("ROLLBACK", null);
    }

    public void commitTransaction() throws Exception {
        this.exec("COMMIT", null);
    }

    /**
     * Syncs one table from the attached db in two passes. First, rows present in both with a newer
     * attached timestamp are overwritten column by column. Then attached rows whose id is missing
     * locally are inserted. Rows with equal or older attached timestamps are left unchanged.
     * Requires attach_other_db and matching columns in both tables.
     */
    public void merge_table_from_attached_db(String tableName, String aTimestampColName, String aUniqueRowIdColName) throws Exception {
        final String table = quoteIdentifier(tableName);
        final String idCol = quoteIdentifier(aUniqueRowIdColName);
        final String tsCol = quoteIdentifier(aTimestampColName);
        // Compare the rows
        String query = "SELECT otbl." + idCol + ", otbl.* FROM " + ATTACHED_DB_ALIAS + "." + table + " otbl, " + table + " orig WHERE "
                + "otbl." + idCol + " = orig." + idCol + " AND "
                + "orig." + tsCol + " < otbl." + tsCol;
        // The id is selected again as column 0 ahead of otbl.*, so the update loop starts at 1 and
        // uses column 0 only for the WHERE clause.
        Log.d(TAG, "Update query: " + query);
        try {
            Stmt s = null;
            try {
                StringBuilder upd = new StringBuilder();
                s = this.prepare(query);
                while (s.step()) {
                    // The builder is reused for each row, so it is cleared before each UPDATE is
                    // built.
                    upd.setLength(0);
                    upd.append("UPDATE ").append(table).append(" SET ");
                    for (int i = 1; i < s.column_count(); i++) {
                        // Puts a separator before every assignment except the first.
                        if (i > 1) {
                            upd.append(", ");
                        }
                        int type = s.column_type(i);
                        // Names come from the attached table's columns, so the local table must
                        // have every one of them.
                        upd.append(quoteIdentifier(s.column_name(i))).append("=");
                        // column types: 1 integer, 2 float, 3 text, 4 blob
                        if (type == 3) {
                            // Text is inlined as a literal with its single quotes doubled.
                            upd.append("'").append(s.column_string(i).replace("'", "''")).append("'");
                        } else if (type == 2) {
                            // The double is appended in Java's text form, e.g. 1.0E10, which
                            // SQLite parses as a number.
                            upd.append(s.column_double(i));
                        } else if (type == 1) {
                            // Integers are read as text and appended unquoted, so they stay
                            // numeric in SQL.
                            upd.append(s.column_string(i));
                        } else if (type == 4) {
                            // Blobs such as geometries are not inlined. A correlated subquery
                            // copies the value from the attached row with the same id.
                            upd.append("(SELECT otbl.").append(quoteIdentifier(s.column_name(i))).append(" FROM ").append(VectorDatabase.ATTACHED_DB_ALIAS).
                                    append(".").append(table).append(" otbl WHERE " +
                                            "otbl.").append(idCol).append("=").append(table).append(".").append(idCol).append(")");
                        } else {
                            // Any other type code, such as a NULL value, is written as NULL.
                            upd.append("NULL");
                        }
                    }
                    // The row id is matched as a quoted text literal, escaped the same way as text
                    // values.
                    upd.append(" WHERE ").append(idCol).append("='").append(s.column_string(0).replace("'", "''")).append("'");
                    Log.d(TAG, "Update: " + upd.toString());
                    // Each UPDATE runs while the comparison statement is still being stepped.
                    this.exec(upd.toString(), null);
                }
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
            // Only the message is kept; the new Exception has neither the original type nor its
            // cause.
            throw new Exception(e.getMessage());
        }
        // and insert the new rows
        final StringBuilder newRowsQuery = new StringBuilder();
        // The NOT IN subquery selects rows whose id does not exist locally; SELECT * again maps
        // columns by position.
        newRowsQuery.append("INSERT INTO ").append(table).append(" SELECT * FROM ")
                .append(VectorDatabase.ATTACHED_DB_ALIAS).append(".").append(table).append(" otbl WHERE otbl.")
                .append(idCol).append(" NOT IN (SELECT ").append(idCol).append(" FROM ").append(table).append(");");
        this.exec(newRowsQuery.toString(), null);
    }

    public String get_create_statement(String aTableName) throws Exception {
        // Reads from the main database's schema.
        return get_create_statement(aTableName, false);
    }

    public String get_create_statement(String aTableName, String aDbName) throws Exception {
        return get_create_statement(aTableName, true, aDbName);
    }

    /**
     * Measures a horizontal span: it builds a line from (minX, y) to (maxX, y) in from_srid,
     * transforms it to to_srid and takes its length. Errors are logged, not thrown, and 0 is
     * returned on an error or when no row is produced.
     */
    public double get_meta_tile_width(double minX, double maxX, double y, int from_srid, int to_srid) {
        double res = 0;
        try {
            StringBuilder s = new StringBuilder();
            s.append("SELECT ");
            s.append("ST_LENGTH(");
            s.append("Transform(");
            s.append("MakeLine(");
            s.append("MakePoint(").append(minX).append(", ").append(y).append(", ").append(from_srid).append("), ");
            s.append("MakePoint(").append(maxX).append(", ").append(y).append(", ").append(from_srid).append("))");
            s.append(",").append(to_srid).append(")");
            s.append(")");
            Stmt stmt = prepare(s.toString());
            try {
                if (stmt.step()) {
                    res = stmt.column_double(0);
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return res;
    }

    public String get_create_statement(String aTableName, boolean aIsAttachedDb) throws Exception {
        // Uses the default attached alias when the flag is set.
        return get_create_statement(aTableName, aIsAttachedDb, ATTACHED_DB_ALIAS);
    }

    public String get_create_statement(String aTableName, boolean aIsAttachedDb, String aAttachedDbName) throws Exception {
        final StringBuilder qb = new StringBuilder("SELECT sql FROM ");
        if (aIsAttachedDb) {
            qb.append(quoteIdentifier(aAttachedDbName)).append(".");
        }
        // Both sides are lowercased, so "Roads" finds "roads". There is no type filter, so any
        // schema object with that name can match.
        qb.append("sqlite_master WHERE lower(name) = ").append(quoteLiteral(aTableName.toLowerCase())).append(";");
        Stmt stmt = null;
        try {
            try {
                stmt = prepare(qb.toString());
                if (stmt.step()) {
                    return stmt.column_string(0);
                }
                // null means no object has that name; callers turn it into an exception.
                return null;
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving create statement for table: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    public String get_geometry_type(String aTableName) throws Exception {
        return get_geometry_type(aTableName, null);
    }

    public String get_geometry_type(String aTableName, String aAttachedDbName) throws Exception {
        String table_sql;
        // A null schema name means the main database.
        if (aAttachedDbName == null) {
            table_sql = get_create_statement(aTableName, false);
        } else {
            table_sql = get_create_statement(aTableName, aAttachedDbName);
        }
        if (table_sql == null) {
            throw new Exception("Cannot retrieve create table statement from attached db");
        }
        String geom_type = retrieveGeometryType(table_sql);
        if (geom_type == null) {
            throw new Exception("Cannot retrieve geometry type");
        }
        return geom_type;
    }

    /**
     * Clones a geometry table from the attached db in a fixed order. It runs the attached CREATE
     * statement locally, registers the geometry column with the given SRID, parsed type and 'XY'
     * dimension, copies the rows and then builds the spatial index. Requires attach_other_db and
     * no table of that name in the main db.
     */
    public void copy_table_structure_from_attached_db(String aTableName, String aGeomColumnName, int aSrid) throws Exception {
        String table_sql = get_create_statement(aTableName, true);
        if (table_sql == null) {
            throw new Exception("Cannot retrieve create table statement from attached db");
        }
        String geom_type = retrieveGeometryType(table_sql);
        if (geom_type == null) {
            throw new Exception("Cannot retrieve geometry type");
        }
        exec(table_sql, null);
        final StringBuilder recoverStmt = new StringBuilder();
        recoverStmt.append("SELECT RecoverGeometryColumn(").append(quoteLiteral(aTableName))
                .append(", ").append(quoteLiteral(aGeomColumnName)).append(", ").append(aSrid).
                append(", ").append(quoteLiteral(geom_type)).append(", 'XY')");
        Log.d(TAG, recoverStmt.toString());
        exec(recoverStmt.toString(), null);
        copy_table_from_attached_db(aTableName);
        StringBuilder createIdxStmt = new StringBuilder();
        createIdxStmt.append("SELECT CreateSpatialIndex(").append(quoteLiteral(aTableName)).append(", ").append(quoteLiteral(aGeomColumnName)).append(")");
        exec(createIdxStmt.toString(), null);
    }

    private static String retrieveGeometryType(String aCreateStmt) {
        // Optional quote, "geometry" or "Geometry", optional quote and whitespace; group 4 then
        // takes everything up to the next comma or ')'. E.g. "CREATE TABLE t (id INTEGER, Geometry
        // POINT)" gives "POINT".
        Pattern r = Pattern
                .compile("('|\")?(g|G)eometry\\s*('|\")?\\s*([^,\\)]+)");
        Matcher m = r.matcher(aCreateStmt);
        // Only the first match in the statement is used.
        if (m.find()) {
            if (m.groupCount() != 4) {
                return null;
            }
            return m.group(4);
        } else {
            return null;
        }
    }

    /**
     * Tears down a spatial table in order: disable the index, discard the geometry column
     * registration, drop the data table, then drop the index table named idx_<table>_<column>. If
     * a step throws, the later steps do not run.
     */
    public void drop_geometry_table(String aTableName, String aGeomColumnName) throws Exception {
        String disableIdxStmt = "SELECT DisableSpatialIndex(" + quoteLiteral(aTableName) + ", " + quoteLiteral(aGeomColumnName) + ")";
        String dropGeomColStmt = "SELECT DiscardGeometryColumn(" + quoteLiteral(aTableName) + ", " + quoteLiteral(aGeomColumnName) + ")";
        String dropTblStmt = "DROP TABLE " + quoteIdentifier(aTableName);
        String dropIdxTblStmt = "DROP TABLE " + quoteIdentifier("idx_" + aTableName + "_" + aGeomColumnName);

        exec(disableIdxStmt, null);
        exec(dropGeomColStmt, null);
        exec(dropTblStmt, null);
        exec(dropIdxTblStmt, null);
    }

    public void drop_table(String aTableName) throws Exception {
        this.exec("DROP TABLE " + quoteIdentifier(aTableName), null);
    }

    public void drop_table_if_exist(String aTableName) throws Exception {
        // Unlike drop_table, IF EXISTS makes a missing table a no-op instead of an error.
        this.exec("DROP TABLE IF EXISTS " + quoteIdentifier(aTableName), null);
    }

    public void createSurveyMetaTable(String aTableName) throws Exception {
        // E.g. "roads" becomes "roads_meta", while "roads_meta" stays as it is.
        if (!aTableName.endsWith(SURVEY_META_APPENDIX)) {
            aTableName += SURVEY_META_APPENDIX;
        }
        // CREATE TABLE without IF NOT EXISTS fails if the table exists. The composite key allows
        // one row per (guid, vector_idx) pair and rejects duplicates.
        String sql = "CREATE TABLE " + quoteIdentifier(aTableName) +
                "(" +
                UNIQUE_GEOMETRY_IDENTIFIER + " TEXT NOT NULL, " +
                "vector_idx INTEGER NOT NULL, " +
                "survey_method TEXT NOT NULL, " +
                "height_amsl DOUBLE, " +
                "height_geoid DOUBLE, " +
                "x_project DOUBLE, " +
                "y_project DOUBLE, " +
                "longitude DOUBLE, " +
                "latitude DOUBLE, " +
                "pdop DOUBLE, " +
                "hrms DOUBLE, " +
                "vrms DOUBLE, " +
                "fixed_sats INTEGER, " +
                "gps_status TEXT, " +
                "PRIMARY KEY (" + UNIQUE_GEOMETRY_IDENTIFIER + ", " + "vector_idx)" +
                ");";
        this.exec(sql, null);
    }

    public void deleteFromTable(final String aTableName, final String aWhereClause, final String[] aParams) throws Exception {
        // The WHERE clause is used verbatim and aParams go to the three-argument exec with it.
        String stmt = "DELETE FROM " + quoteIdentifier(aTableName) + " WHERE " + aWhereClause;
        this.exec(stmt, null, aParams);
    }

    public void vacuum() throws Exception {
        // SQLite refuses VACUUM inside an open transaction.
        this.exec("VACUUM", null);
    }

    public boolean table_exists(String aTableName) throws SQLException {
        boolean returnVal = false;
        // '=' uses SQLite's default case-sensitive comparison, as does the equals check, so
        // "Roads" does not find "roads".
        final StringBuilder qb = new StringBuilder("SELECT name FROM sqlite_master WHERE type='table' AND name=")
                .append(quoteLiteral(aTableName)).append(";");
        Stmt stmt = null;
        try {
            try {
                stmt = prepare(qb.toString());
                if (stmt.step()) {
                    String name = stmt.column_string(0);
                    if (aTableName.equals(name)) {
                        returnVal = true;
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while checking for table: " + e.getMessage());
            // Every failure, including in prepare, is wrapped in SQLException with the cause kept.
            throw new SQLException(e);
        }
        return returnVal;
    }

    public boolean table_exists_in_attached_db(String aDbName, String aTableName) throws SQLException {
        boolean returnVal = false;
        // Same check run against the named schema's sqlite_master.
        final StringBuilder qb = new StringBuilder("SELECT name FROM ").append(quoteIdentifier(aDbName))
                .append(".sqlite_master WHERE type='table' AND name=").append(quoteLiteral(aTableName)).append(";");
        Stmt stmt = null;
        try {
            try {
                stmt = prepare(qb.toString());
                if (stmt.step()) {
                    String name = stmt.column_string(0);
                    if (aTableName.equals(name)) {
                        returnVal = true;
                    }
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while checking for table: " + e.getMessage());
            throw new SQLException(e);
        }
        return returnVal;
    }

    public boolean column_exists_in_table(String aTableName, String aColName) throws Exception {
        return column_exists_in_table(null, aTableName, aColName);
    }

    /**
     * Unlike table_exists, the column name is compared case-insensitively. The early return still
     * closes the statement through finally.
     */
    public boolean column_exists_in_table(String aDbName, String aTableName, String aColName) throws Exception {
        Stmt s = null;
        try {
            String query = "PRAGMA table_info(" + quoteIdentifier(aTableName) + ");";
            if (aDbName != null && aDbName.length() > 0) {
                query = "PRAGMA " + quoteIdentifier(aDbName) + ".table_info(" + quoteIdentifier(aTableName) + ");";
            }
            s = this.prepare(query);

            while (s.step()) {
                String s_col = s.column_string(1);
                if (aColName.equalsIgnoreCase(s_col)) {
                    return true;
                }
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return false;
    }

    public String getProj4StringFor(int aSrid) {
        String value = null;
        try {
            final StringBuilder qstr = new StringBuilder();
            // SRID lookup in the spatial reference table. It returns null when the SRID is absent
            // or the query fails; failures are only logged.
            qstr.append("SELECT proj4text FROM spatial_ref_sys WHERE srid = ")
                    .append(aSrid);
            Stmt stmt = this.prepare(qstr.toString());
            try {
                if (stmt.step()) {
                    value = stmt.column_string(0);
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot retrieve proj4 string for " + aSrid);
        }
        return value;
    }


    /**
     * Average vertex count over the DEFAULT_GEOMETRY_COLUMN. It falls back to 1.0 on an error or
     * when no row is returned.
     */
    public double getAvgGeomPointNum(final String aTableName) {
        final StringBuilder query = new StringBuilder();
        query.append("SELECT AVG(ST_NPoints(").append(DEFAULT_GEOMETRY_COLUMN).append("))")
                .append(" FROM ").append(quoteIdentifier(aTableName));
        try {
            Stmt stmt = this.prepare(query.toString());
            try {
                if (stmt.step()) {
                    return stmt.column_double(0);
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get avg geom point num: " + e.getMessage());
        }
        return 1.0;
    }

    /**
     * Average bounding-box area of the geometries, falling back to 0.0 on an error or when no row
     * is returned.
     */
    public double getAvgGeomSize(final String aTableName) {
        final StringBuilder query = new StringBuilder();
        query.append("SELECT AVG(Area(Envelope(").append(DEFAULT_GEOMETRY_COLUMN).append(")))")
                .append(" FROM ").append(quoteIdentifier(aTableName));
        try {
            Stmt stmt = this.prepare(query.toString());
            try {
                if (stmt.step()) {
                    return stmt.column_double(0);
                }
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get avg geom size: " + e.getMessage());
        }
        return 0.0;
    }

    /**
     * Three steps run in order. E.g. "Über Weg-2" loses its mark to give "Uber Weg-2", becomes
     * "uber_weg_2" and stays so; "3D Daten" becomes "3d_daten" and then "v3d_daten".
     */
    public static String getNormalizedTableName(final String anInputString) {
        // Normalize string by
        // first removing special "umlauts"
        final String normalizedStr = removeDiacriticalMarks(anInputString);
        // then normalizing whitespace and capitalization
        String normalizedTableName = normalizeWhitespaceAndCapitalization(normalizedStr);
        return normalizeTableName(normalizedTableName);
    }

    /**
     * Normalizes identifier.
     * <p>
     * If the input parameter starts with a digit,
     * the character "v" is prepended to it.
     *
     * @param normalizedTableName the normalized table name
     * @return Normalized string
     */
    private static String normalizeTableName(final String normalizedTableName) {
        // Prefixing makes the name start with a letter instead of a digit.
        if (normalizedTableName.matches(STARTS_WITH_DIGIT_PATTERN)) {
            return "v" + normalizedTableName;
        }
        return normalizedTableName;
    }

    /**
     * Removes diacritical "umlaut" marks from the input string.
     *
     * @param normalizedStr String in which we want to replace the special characters
     * @return String without diacritical marks
     */
    private static String removeDiacriticalMarks(final String normalizedStr) {
        // NFD splits a letter like "ü" into "u" plus a combining mark, and the regex then removes
        // every combining mark.
        return Normalizer.normalize(normalizedStr, Normalizer.Form.NFD).
                replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Normalizes whitespace and capitalization
     * by
     * <p>
     * <ul>
     * <li>replacing all whitespaces, hyphens and dots with underscores</li>
     * <li>lowercasing all characters</li>
     * </ul>
     *
     * @param anInputString the table name
     * @return normalized table name
     */
    private static String normalizeWhitespaceAndCapitalization(final String anInputString) {
        // Each run of whitespace, hyphens or dots becomes one underscore, but mixed runs do not
        // merge: "a -b" gives "a__b". Locale.ENGLISH keeps lowercasing the same on every device
        // locale.
        return anInputString.replaceAll("\\s+|\\-+|\\.+", "_").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns the first column whose name matches case-insensitively, or null when none does.
     */
    public Integer findColumnIdxByNameInStmt(final Stmt aStmt, final String aColName) throws Exception {
        for (int i = 0; i < aStmt.column_count(); i++) {
            if (aColName.equalsIgnoreCase(aStmt.column_name(i))) {
                return Integer.valueOf(i);
            }
        }
        return null;
    }

    /**
     * Writes a header of column names and then one line per row, with values joined by commas as
     * returned. A non-empty aWhereClause is appended right after the table name, so it must carry
     * its own leading space and WHERE keyword.
     */
    public void dumpTableToCsv(final String aTableName, final File aTargetCsvFile, String aWhereClause) throws Exception, IOException {
        // Writes the table as simple CSV file format.
        Stmt stmt = null;
        // Creates missing parent directories or removes an old file, so the writer always starts
        // on an empty file.
        if (!aTargetCsvFile.getParentFile().exists()) {
            aTargetCsvFile.getParentFile().mkdirs();
        } else if (aTargetCsvFile.exists()) {
            aTargetCsvFile.delete();
        }
        final FileWriter fw = new FileWriter(aTargetCsvFile);
        try {
            final List<String> columns = getTableColumns(null, aTableName);
            // A table with no columns, e.g. one that does not exist, leaves an empty file behind,
            // because the writer was already opened.
            if (columns == null || columns.isEmpty()) {
                return;
            }
            // Prepare the select query
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            for (int i = 0; i < columns.size(); i++) {
                // Each column is qualified by the quoted table name and followed by a comma; the
                // last comma is removed below.
                query.append(quoteIdentifier(aTableName)).append('.').append(quoteIdentifier(columns.get(i))).append(',');
                fw.append(columns.get(i));
                if (i < columns.size() - 1) {
                    fw.append(",");
                }
            }
            fw.append(System.lineSeparator());
            // Drops the comma after the last selected column.
            query.setLength(query.length() - 1);
            query.append(" FROM ").append(quoteIdentifier(aTableName));
            if (aWhereClause != null && !aWhereClause.isEmpty()) {
                query.append(aWhereClause);
            }
            stmt = prepare(query.toString());
            while (stmt.step()) {
                for (int k = 0; k < columns.size(); k++) {
                    // Columns are read by index in the same order as the header.
                    fw.append(stmt.column_string(k));
                    if (k < columns.size() - 1) {
                        fw.append(",");
                    }
                }
                fw.append(System.lineSeparator());
            }
        } finally {
            // The nested finally closes the writer even if closing the statement throws.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } finally {
                fw.flush();
                fw.close();
            }
        }
    }

}
