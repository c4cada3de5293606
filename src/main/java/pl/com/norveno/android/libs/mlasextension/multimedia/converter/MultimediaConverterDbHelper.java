/*
 * Finds the multimedia columns of editable survey layers and turns each stored file list into a
 * count of files. getSurveyLayersWithMultimediaColumns reads a table-to-columns map from the layer
 * metadata database. loadObjectsToConvert then queries one survey table and emits one
 * SurveyObjectToConvert per multimedia column of each matching row, holding the row guid and the
 * split file names. updateSurveyToMultimediaFilesCount writes each object's file count back into
 * its column inside one transaction, reusing one prepared statement per table and column pair.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.converter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.list.UpdatableMapOfLists;

class MultimediaConverterDbHelper {

    /**
     * Returns objects for every row where at least one listed column holds non-blank text, with
     * one object per listed column of that row.
     */
    public List<SurveyObjectToConvert> loadObjectsToConvert(VectorDatabase vecDb, String tableName, List<String> tableColumns) throws dorvoza.Exception {

        List<SurveyObjectToConvert> result = new ArrayList<>();

        // A null or empty column list returns before any query is built, because an empty list
        // would leave a bare WHERE clause in the SQL.
        if (tableColumns == null) {
            return result;
        }
        if (tableColumns.isEmpty()) {
            return result;
        }

        Stmt stmt = null;
        try {

            stmt = vecDb.prepare(prepareQueryRetrievingObjectsToConvert(tableName, tableColumns));

            while (stmt.step()) {
                // A fresh list per row is needed because readMultimediaColumnFromStmt stamps the
                // guid on every object in the list it receives, so sharing one list would
                // overwrite the guids of earlier rows.
                List<SurveyObjectToConvert> objects = new ArrayList<>();
                readMultimediaColumnFromStmt(stmt, tableName, objects);
                result.addAll(objects);
            }

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return result;
    }

    /**
     * For a row with guid "g1", p1 "a.jpg;b.jpg" and p2 "c.jpg", this adds (g1, p1, [a.jpg,
     * b.jpg]) and (g1, p2, [c.jpg]). A column that is blank in this row still yields an object,
     * because the query's filters are joined by OR.
     */
    private void readMultimediaColumnFromStmt(Stmt stmt, String tableName, List<SurveyObjectToConvert> objectsToConvert) throws dorvoza.Exception {
        String objectGuid = null;
        int columnCount = stmt.column_count();
        for (int i = 0; i < columnCount; ++i) {
            String columnName = stmt.column_name(i);

            // The guid is applied after the loop, so it reaches every object whatever the guid's
            // position among the columns.
            if ("guid".equalsIgnoreCase(columnName)) {
                objectGuid = stmt.column_string(i);
                continue;
            }
            //not guid column
            SurveyObjectToConvert objectToConvert = new SurveyObjectToConvert();
            objectToConvert.setColumnName(columnName);
            objectToConvert.setFileNames(StringUtils.splitStringByChar(stmt.column_string(i),';'));
            objectsToConvert.add(objectToConvert);
        }

        for (SurveyObjectToConvert objectToConvert : objectsToConvert) {
            objectToConvert.setGuid(objectGuid);
            objectToConvert.setTableName(tableName);
        }
    }

    private String prepareQueryRetrievingObjectsToConvert(String tableName, List<String> tableColumns) {
        //SELECT something FROM table WHERE (col1 IS NOT NULL AND LENGTH(TRIM(col1))>0) OR (col2 IS NOT NULL AND LENGTH(TRIM(col2))>0) ...
        StringBuilder b = new StringBuilder();

        //SELECT
        b.append("SELECT guid, ");
        // column names p1,p2,p3...
        b.append(StringUtils.mergeItemsWithChar(tableColumns,',')).append(" ");
        //FROM table
        b.append("FROM ").append(tableName).append(" ");

        b.append("WHERE ");

        // Each column adds one bracketed non-blank test, and OR goes only between tests, so three
        // columns give exactly two ORs.
        for (int i=0; i<tableColumns.size(); i++) {
            String colName = tableColumns.get(i);
            b.append('(').append(colName).append(" IS NOT NULL");
            b.append(" AND LENGTH(TRIM(").append(colName).append("))>0)");
            if (i<tableColumns.size()-1) {
                b.append(" OR ");
            }
        }

        return b.toString();
    }

    /**
     * Rows come only from editable layers whose attribute type is PHOTO, MOVIE or RECORD. Each
     * row's column name is passed to addItem under its data table name, and the resulting map is
     * returned.
     */
    public Map<String, List<String>> getSurveyLayersWithMultimediaColumns(SQLiteDatabase db) throws SQLException {
        UpdatableMapOfLists<String, String> layers = new UpdatableMapOfLists<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT lv.data_table_name, lva.column_name "
                            + "FROM layer_vector lv JOIN layer_vector_attribute lva "
                            + "ON lv.id = lva.layer_vector_id "
                            + "WHERE lv.editable = 1 "
                            + "AND lva.type IN ('PHOTO','MOVIE','RECORD')"
                    , null );

            while (cursor.moveToNext()) {
                layers.addItem(
                        cursor.getString(cursor.getColumnIndex("data_table_name")),
                        cursor.getString(cursor.getColumnIndex("column_name"))
                );
            }
        } finally {
            if (cursor != null) {
               cursor.close();
            }
        }

        return layers.getMap();
    }

    public boolean updateSurveyToMultimediaFilesCount(VectorDatabase vecDb, List<SurveyObjectToConvert> objectToConverts) {
        //create statements for each pair table+column to update
        // for each the same pair we can reuse statement, we will
        // reset it and just bind new values instead of prepare it every time

        Map<String,Stmt> statements = new HashMap<>();
        // This flag is set by a failure in the updates, the commit or the closing of statements,
        // and it decides both the rollback and the return value.
        boolean somethingWentWrong = false;

        try {
            vecDb.beginTransaction();

            for (SurveyObjectToConvert objectToConvert : objectToConverts) {
                // Objects for t/p1, t/p1 and t/p2 give keys "t;p1" and "t;p2", so only two
                // statements are prepared.
                String key = objectToConvert.getTableName()+";"+objectToConvert.getColumnName();
                Stmt stmt = null;
                if (statements.containsKey(key)) {
                    stmt = statements.get(key);
                } else {
                    stmt = vecDb.prepare(
                            "UPDATE " + objectToConvert.getTableName() +
                                    " SET " + objectToConvert.getColumnName() + " = ?" +
                                    " WHERE guid = ?"
                    );
                    statements.put(key,stmt);
                }

                // A cached statement has already been stepped, so it must be reset before new
                // values are bound and it runs again.
                stmt.reset();
                // The value written is the number of file names as text. For example, [a.jpg,
                // b.jpg] stores "2".
                stmt.bind(1,String.valueOf(objectToConvert.getFileNames().size()));
                stmt.bind(2,objectToConvert.getGuid());

                stmt.step();
            }

            vecDb.commitTransaction();

        } catch (Exception e) {
            somethingWentWrong = true;
            e.printStackTrace();
        } finally {

            // All cached statements are closed whether or not the transaction committed, because
            // this map is the only reference to them.
            try { //try close all statements
                for (String key : statements.keySet()) {
                    if (statements.get(key) != null) {
                        statements.get(key).close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                somethingWentWrong = true;
            }
        }

        // A rollback is attempted whenever the flag is set, whatever step failed. An error from
        // the rollback itself is only printed, and the method still returns false.
        if (somethingWentWrong) {
            try {
                vecDb.rollbackTransaction();
            } catch (dorvoza.Exception dorvozaEx) {
                dorvozaEx.printStackTrace();
            }
        }

        return !somethingWentWrong;
    }
}
