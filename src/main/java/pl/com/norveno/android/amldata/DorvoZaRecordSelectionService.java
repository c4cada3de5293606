/*
 * Stores and reads record selections in two tables on the shared AMLDatabase connection:
 * mlas_selection holds one head row per selection and mlas_selection_integer_item holds the ids
 * that head refers to. addSelection writes a head, reads its rowid back on the same connection and
 * then writes the items, all under AMLDatabase's lock. Readers join heads to items and count items
 * per head. getSelection merges every head into one RecordSelectionInfo, while getSelectionList
 * returns one per matching head. Dorvoza failures become IllegalStateException in the writing
 * methods and getSelectionList, but getSelection and getLastSelectionId return null instead.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

public class DorvoZaRecordSelectionService implements RecordSelectionService {

    /**
     * Every head written by insertSelectionHead gets this search_type, and getLastSelectionId
     * filters on the same literal, so the two must stay equal.
     */
    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search_form_dialog";

    private static final String TAG = "DorvoZaRecordSelectionService";

    /**
     * Both writes and reads of selection_timestamp go through this one pattern; its fields are
     * fixed-width, so sorting the stored text, as the ORDER BY clauses do, follows time order.
     */
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public RecordSelectionInfo addSelection(RecordSelectionInfo addedSelectionRecord, Collection<Long> selectionItems) {
        Database db = AMLDatabase.getInstance();

        try {
            AMLDatabase.acquireLock();

            // A caller-supplied timestamp is kept; null means the head is stamped with the current
            // time, and the same value is put into the returned info.
            Date timestamp;
            if (addedSelectionRecord.selectionTimestamp == null) {
                timestamp = Calendar.getInstance().getTime();
            } else {
                timestamp = addedSelectionRecord.selectionTimestamp;
            }

            // Throws IllegalStateException if no usable rowid comes back; the dorvoza catch below
            // does not catch it, but the finally block still releases the lock.
            Long selectionId = insertSelectionHead(db,
                                    addedSelectionRecord,
                                    timestamp);

            // An empty collection yields a head with no item rows.
            if (selectionItems.size() > 0) {
                insertSelectionItems(db, selectionId, selectionItems);
            }

            // The returned info carries the new rowid and the caller's fields, but leaves item
            // count, search type and search filters null even though the head row was given a
            // search_type.
            return new RecordSelectionInfo(selectionId,
                    addedSelectionRecord.referencedTable,
                    addedSelectionRecord.referencedColumn,
                    Integer.valueOf(addedSelectionRecord.referencedCrs),
                    timestamp,
                    addedSelectionRecord.description,
                    null,
                    null,
                    null
                    );

        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            exception.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        } finally {
            // Released in finally so the lock is freed on success and on any exception, including
            // the IllegalStateException from insertSelectionHead.
            AMLDatabase.releaseLock();
        }
    }

    @Override
    public RecordSelectionInfo getSelection() {
        try {
            Database db = AMLDatabase.getInstance();
            // The LEFT OUTER JOIN keeps heads that have no items, and COUNT(item.selection_id)
            // counts only matched item rows, so such heads report 0.
            Stmt stmt = db.prepare("SELECT "
                    + "head.selection_id, "
                    + "head.referenced_table, "
                    + "head.referenced_column, "
                    + "head.referenced_crs, "
                    + "head.selection_timestamp, "
                    + "head.description, "
                    + "COUNT(item.selection_id) AS items_count, "
                    + "head.search_type, "
                    + "head.search_filters "
                    + "FROM mlas_selection head "
                    + "LEFT OUTER JOIN mlas_selection_integer_item item "
                    + "ON item.selection_id = head.selection_id "
                    + "GROUP BY head.selection_id, head.referenced_table, head.referenced_column, "
                    + "head.selection_timestamp, head.description ;");
            try {
                // A closed connection yields null; the finally block still closes the prepared
                // statement.
                if (!db.isOpened()) {
                    return null;
                }
                return getRecordSelectionInfoFromStmt(stmt);
            } finally {
                // A failure while closing is only logged so it cannot replace the value already
                // being returned.
                try {
                    stmt.close();
                } catch (dorvoza.Exception exception) {
                    Log.e(TAG, exception.toString());
                    exception.printStackTrace();
                }
            }
        } catch (dorvoza.Exception exception) {
            // Any dorvoza failure turns into null, so callers see the same result as when there is
            // no selection; a ParseException wrapped as IllegalStateException is not caught here
            // and does propagate.
            Log.e(TAG, exception.toString());
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Folds all head rows into one result: every selection_id goes into the id array, the latest
     * timestamp wins and the item counts are summed.
     */
    private RecordSelectionInfo getRecordSelectionInfoFromStmt(Stmt stmt) throws dorvoza.Exception {
        ArrayList<Long> ids = new ArrayList<>();
        RecordSelectionInfo selectionData = null;

        Date timestamp = null;
        int numOfItems = 0;
        try {
            while (stmt.step()) {
                // With two heads stamped 10:00 and 11:00 holding 3 and 2 items, the loop ends with
                // both ids, timestamp 11:00 and numOfItems 5.
                if (timestamp == null) {
                    timestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                } else if (timestamp.getTime() < DB_DATETIME_FORMAT.parse(stmt.column_string(4)).getTime()) {
                    timestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                }
                ids.add(Long.valueOf(stmt.column_long(0)));
                numOfItems += stmt.column_int(6);
            }
        } catch(ParseException exception) {
            Log.e(TAG, exception.toString());
            // One unparseable timestamp aborts the whole merge rather than skipping that row.
            throw new IllegalStateException("ParseException: " + exception.getMessage(), exception);
        }
        // No head rows means the result stays null.
        if (!ids.isEmpty()) {
            if (stmt.column_count() > 0 && stmt.step()) {
                selectionData = new RecordSelectionInfo(ids.toArray(new Long[ids.size()]),
                        stmt.column_string(1),
                        stmt.column_string(2),
                        Integer.valueOf(stmt.column_int(3)),
                        timestamp,
                        stmt.column_string(5),
                        Integer.valueOf(numOfItems),
                        stmt.column_string(7),
                        stmt.column_string(8));
            }
        }

        return selectionData;
    }

    /**
     * Builds one info per row, reading columns in the SELECT order: id, table, column, crs,
     * timestamp, description, count, search type, filters; with includeItemCount false the count
     * is left null.
     */
    private List<RecordSelectionInfo> getRecordSelectionItemInfoFromStmt(Stmt stmt, boolean includeItemCount) throws dorvoza.Exception {
        List<RecordSelectionInfo> selectedInfoList = new ArrayList<>();
        RecordSelectionInfo selectionData;

        while (stmt.step()) {
            try {
                selectionData = new RecordSelectionInfo(Long.valueOf(stmt.column_long(0)),
                        stmt.column_string(1),
                        stmt.column_string(2),
                        Integer.valueOf(stmt.column_int(3)),
                        DB_DATETIME_FORMAT.parse(stmt.column_string(4)),
                        stmt.column_string(5),
                        includeItemCount ? Integer.valueOf(stmt.column_int(6)) : null,
                        stmt.column_string(7),
                        stmt.column_string(8));
                selectedInfoList.add(selectionData);
            } catch (ParseException exception) {
                // A row whose timestamp does not parse is dropped from the list; the rest are
                // still returned.
                exception.printStackTrace();
            }
        }
        return selectedInfoList;
    }

    /**
     * Returns a collection of selection records matching the selection criteria
     * @param id selection criteria of a record
     * @return Collection populated according to the selection criteria
     */
    @Override
    public Collection<RecordSelectionInfo> getSelectionList(int id) {
        try {
            Database db = AMLDatabase.getInstance();
            Stmt stmt = db.prepare("SELECT "
                    + "head.selection_id, "
                    + "head.referenced_table, "
                    + "head.referenced_column, "
                    + "head.referenced_crs, "
                    + "head.selection_timestamp, "
                    + "head.description, "
                    + "COUNT(item.selection_id) AS items_count, "
                    + "head.search_type, "
                    + "head.search_filters "
                    + "FROM mlas_selection head "
                    + "LEFT OUTER JOIN mlas_selection_integer_item item "
                    + "ON item.selection_id = head.selection_id "
                    + "WHERE referenced_id='" + id + "'"
                    + "GROUP BY head.selection_id, head.referenced_table, head.referenced_column, "
                    + "head.selection_timestamp, head.description "
                    + "ORDER BY selection_timestamp;");
            try {
                // Passes false, so the items_count the query computes is not put into the results;
                // rows come back in ascending timestamp order.
                return getRecordSelectionItemInfoFromStmt(stmt, false);
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            exception.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    @Override
    public void removeSelection(long selectionId) {
        try {
            Database db = AMLDatabase.getInstance();
            // Items are deleted before the head, so a failure on the second delete leaves a head
            // without items rather than items whose head is gone.
            Stmt deleteItemsStmt = db.prepare("DELETE FROM mlas_selection_integer_item WHERE selection_id = ?");
            try {
                deleteItemsStmt.bind(1, selectionId);
                deleteItemsStmt.step();
            } finally {
                deleteItemsStmt.close();
            }
            Stmt deleteSelectionStmt = db.prepare("DELETE FROM mlas_selection WHERE selection_id = ?");
            try {
                deleteSelectionStmt.bind(1, selectionId);
                deleteSelectionStmt.step();
            } finally {
                deleteSelectionStmt.close();
            }

        } catch (dorvoza.Exception exception) {
            Log.e(TAG, exception.toString());
            exception.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + exception.getMessage(), exception);
        }
    }

    /**
     * One prepared statement is reused for every item; after the first row it is reset and its
     * bindings cleared before new values are bound. OR REPLACE makes a row that collides with an
     * existing one on a uniqueness constraint replace it instead of failing.
     */
    private void insertSelectionItems(Database db, Long selectionId, Collection<Long> selectionItems) throws dorvoza.Exception {
        Stmt stmt = db.prepare("INSERT OR REPLACE INTO mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");
        try {
            boolean isFirst = true;
            for (Long item : selectionItems) {
                if (!isFirst) {
                    stmt.reset();
                    stmt.clear_bindings();
                }
                stmt.bind(1, selectionId.longValue());
                stmt.bind(2, item.longValue());
                stmt.step();
                isFirst = false;
            }
        } finally {
            stmt.close();
        }
    }

    private Long insertSelectionHead(Database db, RecordSelectionInfo data, Date timestamp) throws dorvoza.Exception {
        // search_type is always the address-forest constant and search_filters is never written
        // here.
        Stmt stmt = db.prepare("INSERT INTO mlas_selection (referenced_table, referenced_column, referenced_crs, selection_timestamp, description, search_type) VALUES (?, ?, ?, ?, ?, ?);");
        try {
            stmt.bind(1, data.referencedTable);
            stmt.bind(2, data.referencedColumn);
            stmt.bind(3, data.referencedCrs);
            stmt.bind(4, DB_DATETIME_FORMAT.format(timestamp));
            stmt.bind(5, data.description);
            stmt.bind(6, ADDRESS_FOREST_SEARCH_TYPE);
            stmt.step();
        } finally {
            stmt.close();
        }

        // last_insert_rowid is tracked per connection, so it must be read on the same db right
        // after the insert; 0 means no row was inserted on this connection and, like null, is
        // treated as an error.
        Long selectionId = DorvoZaDatabaseHelper.selectLastInsertRowId(db);
        if (selectionId != null && selectionId.longValue() != 0L) {
            return selectionId;
        }
        throw new IllegalStateException("Illegal value of new selection row id=" + selectionId);
    }

    @Override
    public void clearSelection() {
        try {
            Database db = AMLDatabase.getInstance();
            // Items are cleared before heads, matching the order used in removeSelection.
            db.exec("DELETE FROM mlas_selection_integer_item", null);
            db.exec("DELETE FROM mlas_selection", null);
        } catch (dorvoza.Exception exception) {
            Log.e(TAG, "Error while cleaning selection: " + exception.getMessage());
            throw new IllegalStateException("Database error");
        }
    }

    @Override
    public Long getLastSelectionId(){
        try {
            Database db = AMLDatabase.getInstance();

            // A null instance means the database is not ready yet, reported as null instead of an
            // exception.
            if(db == null){
                Log.w(TAG, "Too early to get db access");
                return null;
            }

            Stmt stmt = null;
            try {
                // The != filter excludes every head written by addSelection, and in SQL it also
                // excludes rows whose search_type is NULL; DESC with LIMIT 1 picks the newest
                // remaining head.
                stmt = db.prepare("SELECT selection_id FROM mlas_selection WHERE search_type !='address_forest_search_form_dialog' " +
                        "ORDER BY selection_timestamp DESC LIMIT 1;");

                if(stmt.step() && stmt.column_count() > 0){
                    return stmt.column_long(0);
                } else {
                    // No matching head gives null.
                    return null;
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }

        } catch (dorvoza.Exception exception) {
            // Failures are logged only as warnings and reported as null, the same as no selection.
            Log.w(TAG, exception.toString());
            return null;
        }
    }
}
