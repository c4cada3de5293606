package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.models.InsertedNoteTime;
import pl.com.jalrovia.sync.models.NoteModel;

public class NotesDatabase {
    private static final String TAG = NotesDatabase.class.getSimpleName();

    private static final String NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP = "recommendationsForMeLastSync";
    private static final String NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP = "myRecommendationsLastSync";

    public static final String SYNC_CORRUPTED = "SYNC_CORRUPTED";

    private static final int DATABASE_VERSION = 6;

    public static final String FOREST_RANGE_CD = "forest_range_cd";
    private static final String OWNER_ME_VALUE = "nieprzypisane";

    public static final String DATABASE_TABLE = "notatki";
    public static final String DATABASE_TABLE_NOTE = "notesTable";
    private static final String DATABASE_TABLE_NOTEWITHOUTREMARKS = "notewithoutremarks";

    public static final String NOTE_ID = "note_id";
    public static final String NOTE_GUID = "note_guid";
    public static final String NOTE_ADDRESS_FOREST = "adress_forest";
    public static final String NOTE_TEXT = "note_text";
    public static final String NOTE_CHECK_DATE = "check_date";
    public static final String NOTE_TYPE = "note_type";
    public static final String NOTE_TYPE_ID = "type_id";
    /**
     * Same column name as NOTE_TYPE, so both constants address the same column.
     */
    public static final String NOTE_TYPE_TEXT = "note_type";
    public static final String NOTE_ADD_DATE = "note_add_date";
    public static final String NOTE_EDIT_DATE = "note_mod_date";
    public static final String NOTE_STATUS_ID = "note_user_type";
    public static final String NOTE_ORDER_NUMBER = "nr_zlc";
    public static final String NOTE_COMPILATION_NUMBER = "nr_zes";
    public static final String NOTE_AGENDA_NUMBER = "nr_rapt";
    public static final String NOTE_OWNER_ID = "note_owner";
    public static final String NOTE_OWNER_NAME = "note_owner_name";
    public static final String NOTE_RESPONDER_NAME = "note_responder_name";
    public static final String NOTE_ACTIVITY = "activity_cd";
    public static final String NOTE_ACTIVITY_DATE = "booking_date";
    public static final String NOTE_SAVE_DATE = "note_save_date";
    public static final String NOTE_SYNCHRO_DATE = "note_synchro_date";
    public static final String NOTE_PLAN_POZ = "plan_pos";
    public static final String NOTE_PLAN_TYPE = "plan_type_cd";
    public static final String NOTE_PLAN_GROUP = "measure_cd";
    public static final String NOTE_ESTIMATION_TYPE = "typ_szac";
    public static final String NOTE_ESTIMATION_YEAR = "rok_szac";
    public static final String NOTE_STOCK_NUMBER = "stock_nr";
    public static final String NOTE_SUBSTOCK_NUMBER = "sub_stock_nr";
    public static final String NOTE_BEGIN_QTY = "begin_qty";
    public static final String NOTE_STOCK_QTY = "stock_qty";
    public static final String NOTE_CONTR_QTY = "control_qty";
    public static final String NOTE_CONTR_LENGHT = "control_lenght";
    public static final String NOTE_CONTR_WIDTH = "control_width";
    public static final String NOTE_CONTR_HEIGHT = "control_height";

    public static final String NOTEWITHOUTREMARKS_ID = "notewithoutremarks_id";
    public static final String NOTEWITHOUTREMARKS_CONTENT = "notewithoutremarks_content";
    public static final String NOTE_ART_NR = "art_nr";
    public static final String NOTE_DOC_NR = "doc_nr";
    public static final String NOTE_ORG_DOCUMENT_NUMBER = "orig_document_nr";
    public static final String NOTE_RECOMMENDATION_ID = "note_recommendation_id";
    public static final String NOTE_RECOMMENDATION_DATE = "recommendation_date";
    public static final String NOTE_DATE_OF_TIMBER_COLLECTION = "date_of_timber_collection";
    public static final String NOTE_REALIZATION_DATE = "realization_date";
    public static final String NOTE_REALIZATION_STATUS = "realization_status";
    public static final String NOTE_REALIZATION_TEXT = "realization_note";
    public static final String NOTE_FOREST_SKETCH_ID = "forest_sketch_id";
    public static final String NOTE_SILP_STATUS = "silp_status";
    public static final String NOTE_SILP_CONTENT = "silp_content";
    public static final String NOTE_SILP_NR = "silp_nr";
    public static final String NOTE_ARODES_INT_NUM = "arodes_int_num";

    public static final String TEMPLATE_ID = "template_id";
    public static final String TEMPLATE_TYPE = "template_type";
    public static final String TEMPLATE_TEXT = "template_text";

    private static final String DATABASE_TABLE_TEMPLATES_TYPES = "templatesTypesTable";

    public static final String TEMPLATE_TYPE_ID = "templateType_id";
    public static final String TEMPLATE_TYPE_TEXT = "templateType_text";

    private static final String DATABASE_TABLE_TEMPLATES = "templatesTable";

    private static final String DATABASE_TABLE_STATUS = "statusTable";

    public static final String STATUS_ID = "status_id";
    public static final String STATUS_TEXT = "status_text";

    private static final String DATABASE_TABLE_NOTE_METADATA = "notesMetadata";

    public static final String NOTE_VERSION = "note_version";
    public static final String NOTE_DB_VERSION = "note_app_code";

    /**
     * note_type is qualified with the table name because NOTE_TYPE and NOTE_TYPE_TEXT share the
     * column name "note_type", so an unqualified name could be ambiguous in a query over several
     * tables.
     */
    private static final String GROUP_BY_NOTES_LIST = "adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type,"
            + " realization_date, realization_status, realization_note";

    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd hh:mm:ss";

    private static final String NOTES_TABLE_TYPES = "notesTypes";

    private static final String DATABASE_TABLE_RECOMMENDATION_STATUS = "recommendation_status";
    private static final String DATABASE_TABLE_RECOMMENDATION = "recommendationTable";

    public static final String RECOMMENDATION_ID = "recommendation_id";
    public static final String RECOMMENDATION_STATUS_ID = "status_id";
    public static final String RECOMMENDATION_DATE = "recommendation_date";
    public static final String RECOMMENDATION_REALIZATION_DATE = "realization_date";
    public static final String RECOMMENDATION_REALIZATION_NOTE = "realization_note";

    public static final String RECOMMENDATION_STATUS_TEXT = "status_text";

    private final Context dbContext;
    private DBHelper dbHelper;
    private SQLiteDatabase sqlDB;

    public SQLiteDatabase getSqlDB() {
        return sqlDB;
    }

    /**
     * Returns null when there is no last note or when its stored synchro date cannot be parsed.
     * getLastNote is called twice, so the row is read twice.
     */
    public Date getLastNoteSyncDate() {
        Date lastUpdateTime = null;
        try {
            if (getLastNote() != null) {
                lastUpdateTime = getLastNote().getNoteSynchroDate();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * These wrappers let a caller group several calls of this class into one transaction.
     * SQLiteDatabase nests transactions. If any inner block ends without setTransactionSuccessful,
     * the whole outer transaction is rolled back.
     */
    void beginTransaction() {
        sqlDB.beginTransaction();
    }

    void setTransactionSuccessful() {
        sqlDB.setTransactionSuccessful();
    }

    void endTransaction() {
        sqlDB.endTransaction();
    }

    /**
     * Runs two separate transactions, times first and then names. If the second one fails, the
     * time stamps are still kept.
     */
    public void setSaveDate(Collection<InsertedNoteTime> insertedNoteTimes) {
        updateNoteTimes(NOTE_SAVE_DATE, insertedNoteTimes);
        updateNoteOwnerAndResponderNames(insertedNoteTimes);
    }

    /**
     * Writes the owner id and name and the responder name for each note, all in one transaction.
     * The SET clause only holds the names that are non-null. The owner id is written only together
     * with the owner name.
     */
    private void updateNoteOwnerAndResponderNames(Collection<InsertedNoteTime> insertedNoteTimes) {
        sqlDB.beginTransaction();
        try {
            for (InsertedNoteTime insertedNoteTime : insertedNoteTimes) {
                List<String> bindArgs = new ArrayList<>();
                StringBuilder query = new StringBuilder();
                query.append("UPDATE ");
                query.append(DATABASE_TABLE_NOTE);
                query.append(" SET ");
                if (insertedNoteTime.getNoteOwnerName() != null) {
                    query.append(NOTE_OWNER_ID);
                    query.append(" = ");
                    // The owner id is concatenated into the SQL text, while the two names and the
                    // guid are bound. bindArgs therefore has to grow in the same order as the "?"
                    // marks are appended.
                    query.append(insertedNoteTime.getNoteOwnerID());
                    query.append(",");
                    query.append(NOTE_OWNER_NAME);
                    query.append(" = ?");
                    bindArgs.add(insertedNoteTime.getNoteOwnerName());
                }
                if (insertedNoteTime.getResponderName() != null) {
                    // The comma is only needed when the owner pair is already in the SET list. For
                    // example, with both names present the clause reads "note_owner =
                    // 7,note_owner_name = ?,note_responder_name = ?".
                    if (insertedNoteTime.getNoteOwnerName() != null) {
                        query.append(",");
                    }
                    query.append(NOTE_RESPONDER_NAME);
                    query.append(" = ?");
                    bindArgs.add(insertedNoteTime.getResponderName());
                }
                query.append(" WHERE ").append(NOTE_GUID).append(" = ?;");
                bindArgs.add(insertedNoteTime.getNoteUuid());
                SQLiteStatement statement = sqlDB.compileStatement(query.toString());
                // Bind indexes in SQLiteStatement start at 1, hence i + 1.
                for (int i = 0; i < bindArgs.size(); i++) {
                    statement.bindString(i + 1, bindArgs.get(i));
                }
                statement.execute();
                statement.close();
            }
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    public void setSyncDateToNow(Collection<InsertedNoteTime> insertedNoteTimes) {
        updateNoteTimes(NOTE_SYNCHRO_DATE, insertedNoteTimes);
        updateNoteOwnerAndResponderNames(insertedNoteTimes);
    }

    /**
     * Stamps the current sync or save time on each note, keyed by guid. columnName goes straight
     * into the SQL text, so callers pass only the column constants of this class.
     */
    private void updateNoteTimes(String columnName, Collection<InsertedNoteTime> insertedNoteTimes) {
        SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The statement is compiled once and reused for every row. clearBindings in the loop keeps
        // one row's values from carrying over to the next.
        SQLiteStatement statement = sqlDB.compileStatement("UPDATE notesTable SET " + columnName
                + " = ?  WHERE note_guid = ?;");
        sqlDB.beginTransaction();
        try {
            for (InsertedNoteTime insertedNoteTime : insertedNoteTimes) {
                statement.clearBindings();
                statement.bindString(1, dateFormatWithTime.format(insertedNoteTime.getSynchronizationDate()));
                statement.bindString(2, insertedNoteTime.getNoteUuid());
                statement.execute();
            }
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Merges the downloaded notes into notesTable by note_guid inside one transaction. Any
     * SQLException rolls back the whole batch, because setTransactionSuccessful is then never
     * reached. The exception is only printed and, when logEnabled is true, logged, so the caller
     * is not told.
     */
    public void addNotes(NoteModel[] noteModels, boolean logEnabled) {
        String selectQuery = "SELECT note_guid FROM notesTable WHERE note_guid = ?;";
        String insertQuery = "INSERT INTO notesTable (note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,art_nr,note_synchro_date,note_save_date,note_owner,recommendation_date,realization_date,realization_status,realization_note,note_owner_name,note_responder_name,forest_sketch_id,silp_status,silp_content,silp_nr,doc_nr,date_of_timber_collection) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        try {
            sqlDB.beginTransaction();
            for (NoteModel noteModel : noteModels) {
                Cursor cursor = sqlDB.rawQuery(selectQuery, new String[]{noteModel.getNoteUuid()});
                boolean noteExists = cursor.moveToFirst();
                cursor.close();
                // An existing note is never fully overwritten. Only the realization and
                // recommendation fields and the owner and responder names change, and only when a
                // realization date is present. The synchro date is updated on its own, whenever it
                // is non-null.
                if (noteExists) {
                    if (noteModel.getRealizationDate() != null) {
                        if (logEnabled) {
                            logIfRequired("addNotes", "trying to update note " + noteModel.getNoteUuid());
                        }
                        ContentValues values = new ContentValues();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        if (noteModel.getRecommendationDate() != null) {
                            // RECOMMENDATION_DATE and NOTE_RECOMMENDATION_DATE hold the same
                            // column name, so either one addresses the notesTable column here.
                            // Missing values are stored as an empty string rather than NULL.
                            values.put(RECOMMENDATION_DATE, dateFormat.format(noteModel.getRecommendationDate()));
                        } else {
                            values.put(RECOMMENDATION_DATE, "");
                        }
                        if (noteModel.getRealizationDate() != null) {
                            values.put(NOTE_REALIZATION_DATE, dateFormat.format(noteModel.getRealizationDate()));
                        } else {
                            values.put(NOTE_REALIZATION_DATE, "");
                        }
                        if (noteModel.getRealizationStatus() != null) {
                            values.put(NOTE_REALIZATION_STATUS, noteModel.getRealizationStatus());
                        } else {
                            values.put(NOTE_REALIZATION_STATUS, "");
                        }
                        if (noteModel.getRecommendation() != null) {
                            values.put(NOTE_REALIZATION_TEXT, noteModel.getRecommendation());
                        } else {
                            values.put(NOTE_REALIZATION_TEXT, "");
                        }
                        if (noteModel.getNoteOwnerName() != null) {
                            values.put(NOTE_OWNER_NAME, noteModel.getNoteOwnerName());
                        } else {
                            values.put(NOTE_OWNER_NAME, "");
                        }
                        if (noteModel.getNoteResponderName() != null) {
                            values.put(NOTE_RESPONDER_NAME, noteModel.getNoteResponderName());
                        } else {
                            values.put(NOTE_RESPONDER_NAME, "");
                        }
                        sqlDB.update(DATABASE_TABLE_NOTE, values, "note_guid=?",
                                new String[]{String.valueOf(noteModel.getNoteUuid())});
                    }
                    if (noteModel.getNoteSynchroDate() != null) {
                        SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String updateQuery = "UPDATE " + DATABASE_TABLE_NOTE + " SET " + NOTE_SYNCHRO_DATE
                                + " = ? WHERE " + NOTE_GUID + " = ?;";
                        if (logEnabled) {
                            logIfRequired("addNotes", "trying to update note " + noteModel.getNoteUuid());
                        }
                        sqlDB.execSQL(updateQuery, new String[]{
                                dateFormatWithTime.format(noteModel.getNoteSynchroDate()), noteModel.getNoteUuid()});
                    }
                } else {
                    // New notes use the positional insertQuery instead of ContentValues, so
                    // insertArgs must list exactly 43 values in the same order as the column list.
                    // If one entry is added or moved without the other, values land in the wrong
                    // columns.
                    new ContentValues();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if (logEnabled) {
                        logIfRequired("addNotes", "trying to insert note " + noteModel.getNoteUuid());
                    }
                    // The nullable Boolean is stored as 1, 0 or NULL. NULL keeps "unknown" apart
                    // from false.
                    Integer silpStatus;
                    if (noteModel.getNoteSilpStatus() == null) {
                        silpStatus = null;
                    } else {
                        silpStatus = noteModel.getNoteSilpStatus() ? 1 : 0;
                    }
                    // Dates are stored as text. Day-only fields use yyyy-MM-dd (e.g. 2021-03-05),
                    // and timestamps use yyyy-MM-dd HH:mm:ss with a 24-hour clock (e.g. 2021-03-05
                    // 14:07:00). The user type falls back to an empty string. Other absent dates
                    // are bound as NULL.
                    Object[] insertArgs = new Object[]{
                            noteModel.getNoteUuid(),
                            noteModel.getAddressForest(),
                            noteModel.getNoteText(),
                            dateFormat.format(noteModel.getCheckDate()),
                            dateFormatWithTime.format(noteModel.getNoteAddDate()),
                            noteModel.getNoteModDate() != null ? dateFormatWithTime.format(noteModel.getNoteModDate()) : null,
                            noteModel.getNoteUserType() != null ? noteModel.getNoteUserType() : "",
                            noteModel.getPlanPos(),
                            noteModel.getPlanTypeCd(),
                            noteModel.getMeasureCd(),
                            noteModel.getNoteType(),
                            noteModel.getActivityCd(),
                            noteModel.getBookingDate(),
                            noteModel.getTypSzac(),
                            noteModel.getRokSzac(),
                            noteModel.getNrRapt(),
                            noteModel.getNrZlc(),
                            noteModel.getNrZes(),
                            noteModel.getStockNr(),
                            noteModel.getOrigDocumentNr(),
                            noteModel.getSubStockNr(),
                            noteModel.getBeginQty(),
                            noteModel.getStockQty(),
                            noteModel.getControlQty(),
                            noteModel.getControlLenght(),
                            noteModel.getControlWidth(),
                            noteModel.getControlHeight(),
                            noteModel.getArtNr(),
                            noteModel.getNoteSynchroDate() == null ? null : dateFormatWithTime.format(noteModel.getNoteSynchroDate()),
                            noteModel.getNoteSaveDate() == null ? null : dateFormatWithTime.format(noteModel.getNoteSaveDate()),
                            noteModel.getNoteOwner(),
                            noteModel.getRecommendationDate() == null ? null : dateFormat.format(noteModel.getRecommendationDate()),
                            noteModel.getRealizationDate() == null ? null : dateFormat.format(noteModel.getRealizationDate()),
                            noteModel.getRealizationStatus(),
                            noteModel.getRecommendation(),
                            noteModel.getNoteOwnerName(),
                            noteModel.getNoteResponderName(),
                            noteModel.getForestSketchId(),
                            silpStatus,
                            noteModel.getNoteSilpContent(),
                            noteModel.getNoteSilpNr(),
                            noteModel.getNoteDocNr(),
                            noteModel.getDateOfTimberCollection() != null ? dateFormat.format(noteModel.getDateOfTimberCollection()) : null
                    };
                    sqlDB.execSQL(insertQuery, insertArgs);
                }
            }
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            if (logEnabled) {
                logIfRequired("addNotes", "SQLException occurred details below");
            }
            if (logEnabled) {
                logIfRequired("addNotes", e);
            }
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Builds one "?" per guid so that the guids are bound and never concatenated. For example,
     * three guids give "IN (?,?,?)". Rows whose guid is not stored are simply absent from the
     * result, so the list can be shorter than the input.
     */
    public List<NoteModel> getNotesForComparison(String[] noteGuids) throws ParseException {
        String queryTemplate = "SELECT note_id,note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,art_nr,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,note_synchro_date,note_save_date,forest_range_cd,note_owner,recommendation_date,realization_date,realization_status,realization_note,recommendation_date,note_recommendation_id,realization_date,realization_note,note_owner_name,note_responder_name FROM notesTable WHERE note_guid IN (%1$s);";
        // one placeholder per requested guid
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < noteGuids.length; i++) {
            placeholders.append('?');
            if (i < noteGuids.length - 1) {
                placeholders.append(',');
            }
        }
        String query = String.format(queryTemplate, placeholders.toString());
        // The cursor is closed in finally even when notesFromCursor throws ParseException.
        Cursor cursor = sqlDB.rawQuery(query, noteGuids);
        try {
            return notesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Selects notes that have neither an owner nor a save date and that also match the
     * recommendation-type condition from NoteTypesSupport.
     */
    public List<NoteModel> getNotesModel(long ownerId) throws ParseException {
        String recommendationCondition = NoteTypesSupport.prepareConditionToQueryRecommendation();
        // The column order of this SELECT differs from getNotesForComparison, so notesFromCursor
        // has to look columns up by name.
        Cursor cursor = sqlDB.rawQuery("SELECT note_id,note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,art_nr,note_synchro_date,recommendation_date,realization_date,realization_status,realization_note,note_save_date,note_owner,note_owner_name,forest_sketch_id,silp_status,silp_content,silp_nr,doc_nr,date_of_timber_collection,note_responder_name FROM notesTable WHERE note_owner IS NULL  AND note_save_date IS NULL  AND "
                + recommendationCondition + ";", null);
        try {
            return notesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * LIMIT 1 is enough here, because only the presence of one unsaved note matching the
     * recommendation condition is checked.
     */
    public boolean hasNotesToSync() {
        String recommendationCondition = NoteTypesSupport.prepareConditionToQueryRecommendation();
        Cursor cursor = sqlDB.rawQuery("SELECT note_id FROM notesTable WHERE note_save_date IS NULL  AND "
                + recommendationCondition + " LIMIT 1;", null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Same check as hasNotesToSync, but limited to the sketch type. The type id is a number taken
     * from the enum and is concatenated into the SQL.
     */
    public boolean hasSketchesToSync() {
        String sketchTypeId = String.valueOf(NoteType.SZKICE.recommendationTypeId);
        String recommendationCondition = NoteTypesSupport.prepareConditionToQueryRecommendation();
        Cursor cursor = sqlDB.rawQuery("SELECT note_id FROM notesTable WHERE note_type = " + sketchTypeId
                + " AND note_save_date IS NULL  AND " + recommendationCondition + " LIMIT 1;", null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

}
