/*
 * Sets one counter column to a given value on the row whose guid matches, using a prepared
 * statement through the dorvoza Database API.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import dorvoza.Database;
import dorvoza.Stmt;

class DatabaseHelper {

    public static void updateFilesCounter(Database database, String tableName, String counterColumnName, String guid, int count) {
        Stmt statementUpdateCounter = null;
        try {
            // Table and column names are joined into the SQL text while count and guid are bound,
            // so "photos" and "files" give "UPDATE photos SET files=? WHERE guid=?".
            String updateCounterStatement = "UPDATE " + tableName + " SET " + counterColumnName + "=? WHERE guid=?";
            statementUpdateCounter = database.prepare(updateCounterStatement);
            statementUpdateCounter.bind(1, count);
            statementUpdateCounter.bind(2, guid);
            statementUpdateCounter.step();
        } catch (dorvoza.Exception ex) {
            // Failures are only printed, so the caller cannot tell whether the row changed.
            ex.printStackTrace();
        } finally {
            if (statementUpdateCounter != null) {
                try {
                    statementUpdateCounter.close();
                } catch (dorvoza.Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
