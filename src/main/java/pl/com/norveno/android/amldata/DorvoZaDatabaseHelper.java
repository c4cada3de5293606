package pl.com.norveno.android.amldata;

import android.util.Log;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Static helpers that run SQL through a dorvoza connection. Each one converts dorvoza.Exception
 * into an IllegalStateException with the cause attached.
 */
public final class DorvoZaDatabaseHelper {

    private static final String TAG = "DorvoZaDatabaseHelper";

    private static final String MAIN_DB_ALIAS = "main";

    /**
     * Adds databases to the current database connection based on given parameters.
     * After use, detach the database by calling method {@link #detachDatabase(Database, String)}
     * @param database working database object
     * @param path to database
     * @param databaseAlias alias under which the database is attached
     */
    public static void attachDatabase(Database database, String path, String databaseAlias) {
        try {
            // The path and alias are put into the SQL text without escaping. A single quote in the
            // path ends the string literal early.
            database.exec(String.format("ATTACH DATABASE '%s' AS %s;", path, databaseAlias), null);
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns true if table exists in main database, false otherwise
     * @param database working database object
     * @param databaseTable table name to check for
     */
    public static boolean containsTable(Database database, String databaseTable) {
        return containsTable(database, databaseTable, null);
    }

    /**
     * Returns true if table exists in the attached database, false otherwise
     * @param database working database object
     * @param databaseTable table name to check for
     * @param databaseAlias alias of the attached database, or <tt>null</tt> for the main database
     */
    public static boolean containsTable(Database database, String databaseTable, String databaseAlias) {
        try {
            if (databaseAlias == null) {
                // A null alias means the main schema, so the query reads main.sqlite_master.
                databaseAlias = MAIN_DB_ALIAS;
            }
            // The alias is formatted into the SQL because a schema name cannot be a bound
            // parameter. Only the table name is bound.
            Stmt stmt = database.prepare(String.format("SELECT 1 FROM %s.sqlite_master WHERE type='table' AND name=?;", databaseAlias));
            try {
                stmt.bind(1, databaseTable);
                // Any returned row means the table exists. Getting no row means it does not.
                boolean tableExists = stmt.step();
                return tableExists;
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Removes current connection from attached database. You should call this function, when your
     * operations on attached database have finished.
     * @param database working database object
     * @param databaseAlias alias of the attached database
     */
    public static void detachDatabase(Database database,
                                      String databaseAlias) {
        try {
            database.exec(String.format("DETACH DATABASE %s;", databaseAlias), null);
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Does specified table has a record for specified column with given value
     * @param db working database object
     * @param tableName table to check
     * @param keyColumn column to compare
     * @param keyColumnValue value to look for
     */
    public static boolean existsRecordInTable(Database db, String tableName, String keyColumn, int keyColumnValue) {

        try {
            // Table and column names are formatted into the SQL text, while the compared value is
            // bound. LIMIT 1 stops the search after the first match.
            Stmt stmt = db.prepare(String.format("SELECT 1 FROM %s WHERE %s=? LIMIT 1;", tableName, keyColumn));
            try {
                stmt.bind(1, keyColumnValue);

                return stmt.step();
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns rowid of the last inserted row from current database. Note, that connection, from
     * which insertion was done, can't be closed!
     * @param db technical, working connection on working database
     * @return id of the last inserted row, or <tt>null</tt> if the query returned no row
     */
    public static Long selectLastInsertRowId(Database db) {

        try {
            // last_insert_rowid is tracked per connection. It must run on the same Database that
            // did the insert, and before any other insert on it.
            Stmt stmt = db.prepare("SELECT last_insert_rowid();");
            try {
                if (stmt.step()) {
                    return Long.valueOf(stmt.column_long(0));
                } else {
                    return null;
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns the maximum value of specified column in specified table from main database schema. Type of column data must be Int.
     * @param db database object
     * @param tableName name of table to check
     * @param columnName name of column to check
     * @return the maximum value of specified column in specified table, or <tt>null</tt> if the query returned no row
     */
    public static Integer selectMaxIntColumnValue(Database db, String tableName, String columnName) {
        return selectMaxIntColumnValue(db, tableName, columnName, null);
    }

    /**
     * Returns the maximum value of specified column in specified table in specified database schema. Type of column data must be Int.
     * @param db database object
     * @param tableName name of table to check
     * @param columnName name of column to check
     * @param databaseAlias alias for the custom database
     * @return the maximum value of specified column in specified table, or <tt>null</tt> if the query returned no row
     */
    public static Integer selectMaxIntColumnValue(Database db, String tableName, String columnName, String databaseAlias) {
        try {
            if (databaseAlias == null) {
                databaseAlias = MAIN_DB_ALIAS;
            }
            // MAX over an empty table still returns one row holding NULL, so step() is true.
            // column_int then decides the value, likely 0 rather than null.
            Stmt stmt = db.prepare(String.format("SELECT MAX(%s) FROM %s.%s;", columnName, databaseAlias, tableName));
            try {
                if (stmt.step()) {
                    return Integer.valueOf(stmt.column_int(0));
                } else {
                    return null;
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns the minimum value of specified column in specified table in specified database schema. Type of column data must be Int.
     * @param db database object
     * @param tableName name of table to check
     * @param columnName name of column to check
     * @param databaseAlias alias for the custom database
     * @return the minimum value of specified column in specified table, or <tt>null</tt> if the query returned no row
     */
    public static Integer selectMinIntColumnValue(Database db, String tableName, String columnName, String databaseAlias) {
        try {
            if (databaseAlias == null) {
                databaseAlias = MAIN_DB_ALIAS;
            }
            // MIN over an empty table also returns a single NULL row. In that case the null branch
            // is not reached either.
            Stmt stmt = db.prepare(String.format("SELECT MIN(%s) FROM %s.%s;", columnName, databaseAlias, tableName));
            try {
                if (stmt.step()) {
                    return Integer.valueOf(stmt.column_int(0));
                } else {
                    return null;
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * Does specified table has a record for specified combination of columns (woj, powiat, gm, obr_ew, dzial_ew)
     * with given values
     * @param db working database object
     * @param tableName table to check
     * @param woj value of column woj
     * @param powiat value of column powiat
     * @param gm value of column gm
     * @param obr_ew value of column obr_ew
     * @param dzial_ew value of column dzial_ew
     */
    public static boolean existsRecordInTable(Database db, String tableName,
                                              int woj, int powiat, int gm, int obr_ew, String dzial_ew) {
        try {
            // The table name is formatted into the SQL, and all five key values are bound.
            // dzial_ew is bound as text, the others as ints.
            Stmt stmt = db.prepare(String.format("SELECT 1 FROM %s WHERE woj=? AND powiat=? AND gm=?  AND obr_ew=?  AND dzial_ew=? LIMIT 1;", tableName));
            try {
                stmt.bind(1, woj);
                stmt.bind(2, powiat);
                stmt.bind(3, gm);
                stmt.bind(4, obr_ew);
                stmt.bind(5, dzial_ew);
                return stmt.step();
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }
}
