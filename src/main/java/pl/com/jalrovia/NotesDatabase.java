/*
 * Stores notes tied to a forest address in a local SQLite file, together with recommendations
 * (rows matched by the condition NoteTypesSupport supplies), text templates, statuses and sync
 * timestamps, all reached through the nested DBHelper. open() must run first: it builds the
 * helper, which creates or upgrades the schema, and fills sqlDB, which every other method uses;
 * close() releases it. The local add methods insert rows with a fresh random GUID, note_app_code 6
 * and a version string and leave note_save_date NULL, which is what the unsent-note queries look
 * for. Sync code then stamps note_save_date or note_synchro_date by GUID and merges server notes
 * through addNotes and replaceNotes. Dates are kept as text, yyyy-MM-dd for days and yyyy-MM-dd
 * HH:mm:ss for timestamps, so plain text comparison orders them and the cursor readers parse them
 * back into Date objects.
 */
package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import android.content.pm.PackageManager;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import java.util.Calendar;
import android.util.Log;
import android.database.sqlite.SQLiteOpenHelper;
import java.io.File;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * One instance wraps one open database handle; nothing here guards against concurrent callers.
 * Ownership follows one rule across the queries: a note_owner that is NULL, equal to the user's
 * id, or negative marks the user's own notes, while any other positive id marks someone else's
 * notes.
 */
public class NotesDatabase {
    private static final String TAG = NotesDatabase.class.getSimpleName();

    /**
     * Names the notesMetadata column that holds, as epoch milliseconds, the last sync time of
     * recommendations addressed to this user; the methods below spell the same text inline.
     */
    private static final String NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP = "recommendationsForMeLastSync";
    /**
     * Names the notesMetadata column for the last sync time of this user's own recommendations,
     * stored as epoch milliseconds.
     */
    private static final String NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP = "myRecommendationsLastSync";

    /**
     * A note_synchro_date holding this text, in any letter case, is read by parseSimpleDateFormat
     * as Date(Long.MAX_VALUE) rather than as a failed parse.
     */
    public static final String SYNC_CORRUPTED = "SYNC_CORRUPTED";

    /**
     * Same number that DBHelper passes to SQLiteOpenHelper and that every local insert writes into
     * note_app_code.
     */
    private static final int DATABASE_VERSION = 6;

    public static final String FOREST_RANGE_CD = "forest_range_cd";
    /**
     * Same text that heads the owner and responder lists and that getFilteredNotes, compared
     * ignoring case, turns into an IS NULL test on the name column.
     */
    private static final String OWNER_ME_VALUE = "nieprzypisane";

    /**
     * Same base name DBHelper uses for the database file, to which it appends ".sqlite".
     */
    public static final String DATABASE_TABLE = "notatki";
    public static final String DATABASE_TABLE_NOTE = "notesTable";
    private static final String DATABASE_TABLE_NOTEWITHOUTREMARKS = "notewithoutremarks";

    public static final String NOTE_ID = "note_id";
    public static final String NOTE_GUID = "note_guid";
    public static final String NOTE_ADDRESS_FOREST = "adress_forest";
    public static final String NOTE_TEXT = "note_text";
    public static final String NOTE_CHECK_DATE = "check_date";
    /**
     * NOTE_TYPE and NOTE_TYPE_TEXT share the name note_type: in notesTable it holds an integer
     * type id, in notesTypes the type's display text.
     */
    public static final String NOTE_TYPE = "note_type";
    public static final String NOTE_TYPE_ID = "type_id";
    public static final String NOTE_TYPE_TEXT = "note_type";
    public static final String NOTE_ADD_DATE = "note_add_date";
    public static final String NOTE_EDIT_DATE = "note_mod_date";
    /**
     * Maps to note_user_type, the free-text column the add and edit methods fill from their
     * userType argument and that filters match exactly.
     */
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
    /**
     * The spelling "lenght" is the real column name in the schema and in every query, so it must
     * stay as written.
     */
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
     * The same column list appears inline in getNotes, getAllNotes, getRecommendationNotes and
     * getFilteredNotes; rows equal in all these columns collapse into one list entry whose
     * COUNT(*) tells how many copies exist.
     */
    private static final String GROUP_BY_NOTES_LIST = "adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type,"
            + " realization_date, realization_status, realization_note";

    /**
     * Date-only pattern of check_date, recommendation_date, realization_date and
     * date_of_timber_collection; it sorts the same as text and as dates.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd hh:mm:ss";

    /**
     * Lookup table of note type texts, joined in getFilteredNotes when a note type filter is set.
     */
    private static final String NOTES_TABLE_TYPES = "notesTypes";

    private static final String DATABASE_TABLE_RECOMMENDATION_STATUS = "recommendation_status";
    /**
     * Only the upgrade from a version 3 or older schema still reads this table, copies its fields
     * into notesTable and then drops it.
     */
    private static final String DATABASE_TABLE_RECOMMENDATION = "recommendationTable";

    public static final String RECOMMENDATION_ID = "recommendation_id";
    public static final String RECOMMENDATION_STATUS_ID = "status_id";
    public static final String RECOMMENDATION_DATE = "recommendation_date";
    public static final String RECOMMENDATION_REALIZATION_DATE = "realization_date";
    public static final String RECOMMENDATION_REALIZATION_NOTE = "realization_note";

    public static final String RECOMMENDATION_STATUS_TEXT = "status_text";

    /**
     * Used for string resources, package info in getNotesVersion and to build DBHelper; it is the
     * only state set by the constructor.
     */
    private final Context dbContext;
    /**
     * Set by open(); close() calls through it, so close() before open() throws
     * NullPointerException.
     */
    private DBHelper dbHelper;
    /**
     * The writable handle every query uses; it stays null until open() has run.
     */
    private SQLiteDatabase sqlDB;

    /**
     * Returns null before open(), and a closed handle after close().
     */
    public SQLiteDatabase getSqlDB() {
        return sqlDB;
    }

    /**
     * Runs getLastNote twice, once to test for null and once to read the date, so two queries hit
     * the table. A ParseException from the stored date text is printed and turned into a null
     * result, same as an empty table.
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
     * Package-level wrappers so callers in this package can group several of these methods in one
     * transaction; every beginTransaction needs a matching endTransaction, and only a
     * setTransactionSuccessful before it keeps the changes.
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
     * Two steps, each in its own transaction: first note_save_date gets each item's date, then
     * owner and responder names are written for the items that carry them. A failure in the second
     * step does not undo the first.
     */
    public void setSaveDate(Collection<InsertedNoteTime> insertedNoteTimes) {
        updateNoteTimes(NOTE_SAVE_DATE, insertedNoteTimes);
        updateNoteOwnerAndResponderNames(insertedNoteTimes);
    }

    /**
     * Builds one UPDATE per item that sets only the name fields the item carries. For owner "A",
     * owner id 7 and no responder the text is "UPDATE notesTable SET note_owner =
     * 7,note_owner_name = ? WHERE note_guid = ?;" with bind values ["A", guid]. The owner id is
     * written only together with the owner name.
     */
    private void updateNoteOwnerAndResponderNames(Collection<InsertedNoteTime> insertedNoteTimes) {
        sqlDB.beginTransaction();
        try {
            for (InsertedNoteTime insertedNoteTime : insertedNoteTimes) {
                // With both names null the SET clause would be empty and the statement invalid, so
                // such items are passed over.
                if (insertedNoteTime.getNoteOwnerName() == null && insertedNoteTime.getResponderName() == null) {
                    continue;
                }
                List<String> bindArgs = new ArrayList<>();
                StringBuilder query = new StringBuilder();
                query.append("UPDATE ");
                query.append(DATABASE_TABLE_NOTE);
                query.append(" SET ");
                if (insertedNoteTime.getNoteOwnerName() != null) {
                    query.append(NOTE_OWNER_ID);
                    query.append(" = ");
                    // The owner id is concatenated as a number; only the text values go through
                    // bind parameters.
                    query.append(insertedNoteTime.getNoteOwnerID());
                    query.append(",");
                    query.append(NOTE_OWNER_NAME);
                    query.append(" = ?");
                    bindArgs.add(insertedNoteTime.getNoteOwnerName());
                }
                if (insertedNoteTime.getResponderName() != null) {
                    // The comma is added only when the owner part came first, keeping the SET list
                    // well formed in each of the three combinations.
                    if (insertedNoteTime.getNoteOwnerName() != null) {
                        query.append(",");
                    }
                    query.append(NOTE_RESPONDER_NAME);
                    query.append(" = ?");
                    bindArgs.add(insertedNoteTime.getResponderName());
                }
                query.append(" WHERE ").append(NOTE_GUID).append(" = ?;");
                bindArgs.add(insertedNoteTime.getNoteUuid());
                // The SQL text differs per item, so the statement is compiled inside the loop and
                // closed after each run.
                SQLiteStatement statement = sqlDB.compileStatement(query.toString());
                // bindArgs holds the values in the same order as the "?" marks were appended, and
                // bind positions start at 1.
                for (int i = 0; i < bindArgs.size(); i++) {
                    statement.bindString(i + 1, bindArgs.get(i));
                }
                statement.execute();
                statement.close();
            }
            // Reached only if every item ran; an SQLException skips it, so endTransaction rolls
            // back every update of the batch, and the error is only printed.
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Writes into note_synchro_date the date each InsertedNoteTime carries, not the current clock,
     * then updates the names the same way setSaveDate does.
     */
    public void setSyncDateToNow(Collection<InsertedNoteTime> insertedNoteTimes) {
        updateNoteTimes(NOTE_SYNCHRO_DATE, insertedNoteTimes);
        updateNoteOwnerAndResponderNames(insertedNoteTimes);
    }

    /**
     * columnName goes straight into the SQL text; the two callers pass note_save_date or
     * note_synchro_date. One statement is compiled and rebound for each item, with the time in
     * 24-hour form, e.g. 14:05:09 for five past two in the afternoon.
     */
    private void updateNoteTimes(String columnName, Collection<InsertedNoteTime> insertedNoteTimes) {
        SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SQLiteStatement statement = sqlDB.compileStatement("UPDATE notesTable SET " + columnName
                + " = ?  WHERE note_guid = ?;");
        sqlDB.beginTransaction();
        try {
            for (InsertedNoteTime insertedNoteTime : insertedNoteTimes) {
                // Clearing the bindings keeps values of the previous item from carrying over.
                statement.clearBindings();
                statement.bindString(1, dateFormatWithTime.format(insertedNoteTime.getSynchronizationDate()));
                statement.bindString(2, insertedNoteTime.getNoteUuid());
                statement.execute();
            }
            // All rows change together or, after an SQLException, none do.
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Merges notes from the server by GUID inside one transaction. Rows that already exist only
     * get their recommendation fields, names and sync date refreshed; unknown GUIDs are inserted
     * with all 43 mapped columns. logEnabled only switches logging through XlogInitialisator.
     */
    public void addNotes(NoteModel[] noteModels, boolean logEnabled) {
        // Used per note only to learn whether the GUID is already stored.
        String selectQuery = "SELECT note_guid FROM notesTable WHERE note_guid = ?;";
        // The column list and the 43 placeholders must stay in the same order as the insertArgs
        // array built below.
        String insertQuery = "INSERT INTO notesTable (note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,art_nr,note_synchro_date,note_save_date,note_owner,recommendation_date,realization_date,realization_status,realization_note,note_owner_name,note_responder_name,forest_sketch_id,silp_status,silp_content,silp_nr,doc_nr,date_of_timber_collection) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        try {
            sqlDB.beginTransaction();
            for (NoteModel noteModel : noteModels) {
                Cursor cursor = sqlDB.rawQuery(selectQuery, new String[]{noteModel.getNoteUuid()});
                // moveToFirst is true only if at least one row has this GUID; the cursor is closed
                // before any write.
                boolean noteExists = cursor.moveToFirst();
                cursor.close();
                if (noteExists) {
                    // Existing rows keep their local text and fields; the recommendation fields
                    // and names are overwritten only when the incoming model has a realization
                    // date.
                    if (noteModel.getRealizationDate() != null) {
                        if (logEnabled) {
                            logIfRequired("addNotes", "trying to update note " + noteModel.getNoteUuid());
                        }
                        ContentValues values = new ContentValues();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        if (noteModel.getRecommendationDate() != null) {
                            values.put(RECOMMENDATION_DATE, dateFormat.format(noteModel.getRecommendationDate()));
                        } else {
                            // Missing values are stored as empty strings here, which the readers
                            // treat like NULL because they test with isNullOrEmpty.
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
                        // Updates every row with this GUID; GUIDs come from UUID.randomUUID
                        // locally, so normally one row matches.
                        sqlDB.update(DATABASE_TABLE_NOTE, values, "note_guid=?",
                                new String[]{String.valueOf(noteModel.getNoteUuid())});
                    }
                    // Runs independently of the block above, so a note without realization date
                    // can still get its sync time refreshed.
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
                    new ContentValues();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if (logEnabled) {
                        logIfRequired("addNotes", "trying to insert note " + noteModel.getNoteUuid());
                    }
                    // The nullable Boolean becomes 1, 0 or NULL in the integer silp_status column,
                    // so "unknown" stays distinct from false.
                    Integer silpStatus;
                    if (noteModel.getNoteSilpStatus() == null) {
                        silpStatus = null;
                    } else {
                        silpStatus = noteModel.getNoteSilpStatus() ? 1 : 0;
                    }
                    // Check date and add date are formatted without a null test, so both must be
                    // set on every incoming new note; the other dates fall back to NULL.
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
                    // execSQL binds the Object array in order, so Integer, Float and String values
                    // keep their types.
                    sqlDB.execSQL(insertQuery, insertArgs);
                }
            }
            // Only a loop that ran to the end commits; one SQLException rolls back all inserts and
            // updates made earlier in this call.
            sqlDB.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            if (logEnabled) {
                logIfRequired("addNotes", "SQLException occurred details below");
            }
            // The exception goes to the log only when logging is enabled; printStackTrace always
            // runs.
            if (logEnabled) {
                logIfRequired("addNotes", e);
            }
        } finally {
            sqlDB.endTransaction();
        }
    }

    /**
     * Fetches full note models for a set of GUIDs, e.g. three GUIDs turn the template's IN (%1$s)
     * into IN (?,?,?) with the GUIDs as bind values. Rows come back through notesFromCursor, so
     * every column it reads must be in this select list.
     */
    public List<NoteModel> getNotesForComparison(String[] noteGuids) throws ParseException {
        String queryTemplate = "SELECT note_id,note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,art_nr,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,note_synchro_date,note_save_date,forest_range_cd,note_owner,recommendation_date,realization_date,realization_status,realization_note,recommendation_date,note_recommendation_id,realization_date,realization_note,note_owner_name,note_responder_name,forest_sketch_id,silp_status,silp_content,silp_nr,doc_nr,date_of_timber_collection FROM notesTable WHERE note_guid IN (%1$s);";
        // one placeholder per requested guid
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < noteGuids.length; i++) {
            placeholders.append('?');
            if (i < noteGuids.length - 1) {
                placeholders.append(',');
            }
        }
        // Only the placeholders are formatted into the text; the GUIDs themselves are passed as
        // bind arguments.
        String query = String.format(queryTemplate, placeholders.toString());
        Cursor cursor = sqlDB.rawQuery(query, noteGuids);
        try {
            return notesFromCursor(cursor);
        } finally {
            // The cursor is closed even when notesFromCursor throws ParseException on a malformed
            // date.
            cursor.close();
        }
    }

    /**
     * Returns the notes not yet sent: no owner, no save date, and matching the recommendation
     * condition built by NoteTypesSupport; the ownerId argument plays no part in the query.
     */
    public List<NoteModel> getNotesModel(long ownerId) throws ParseException {
        String recommendationCondition = NoteTypesSupport.prepareConditionToQueryRecommendation();
        Cursor cursor = sqlDB.rawQuery("SELECT note_id,note_guid,adress_forest,note_text,check_date,note_add_date,note_mod_date,note_user_type,plan_pos,plan_type_cd,measure_cd,note_type,activity_cd,booking_date,typ_szac,rok_szac,nr_rapt,nr_zlc,nr_zes,stock_nr,orig_document_nr,sub_stock_nr,begin_qty,stock_qty,control_qty,control_lenght,control_width,control_height,art_nr,note_synchro_date,recommendation_date,realization_date,realization_status,realization_note,note_save_date,note_owner,note_owner_name,forest_sketch_id,silp_status,silp_content,silp_nr,doc_nr,date_of_timber_collection,note_responder_name FROM notesTable WHERE note_owner IS NULL  AND note_save_date IS NULL  AND "
                + recommendationCondition + ";", null);
        try {
            return notesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * True as soon as one row with no save date matches the recommendation condition; LIMIT 1
     * stops the scan at the first hit.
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
     * Like hasNotesToSync but only for rows whose note_type equals the recommendation type id of
     * the SZKICE note type.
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

    /**
     * Each call builds a new helper; getWritableDatabase creates the file or runs onCreate or
     * onUpgrade as needed, and throws SQLException if the database cannot be opened.
     */
    public NotesDatabase open() throws SQLException {
        dbHelper = new DBHelper(dbContext);
        sqlDB = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and with it the database; sqlDB keeps pointing at the closed handle, so
     * open() must run again before any other call.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * When saved recommendations exist but none belong to ownerId, every row owned by ownerRole is
     * handed to ownerId. Example: ownerId 12, ownerRole 5, saved recommendations only under 5:
     * updateNotesOwner(5, 12) rewrites note_owner 5 to 12 in all rows, not only in
     * recommendations.
     */
    public void updateNotesOwnerWhenHasRole(long ownerId, long ownerRole) {
        if (notesContainsRecommendations()) {
            if (notesContainsRecommendationsOfUser(ownerId)) {
                return;
            } else {
                // recommendations saved under the role are moved to the user
                if (notesContainsRecommendationsOfUser(ownerRole))
                    updateNotesOwner(ownerRole, ownerId);
            }
        }
    }

    /**
     * Counts saved recommendations of one owner. Both placeholders receive the same userId, so the
     * OR reduces to note_owner equal to that id.
     */
    private boolean notesContainsRecommendationsOfUser(long userId) {
        boolean contain = false;
        Cursor cur = null;
        try {
            String menuQuery = "SELECT COUNT(*) FROM " +
                    "notesTable" +
                    " WHERE " +
                    "note_save_date" + " IS NOT NULL AND " +
                    NoteTypesSupport.prepareConditionToQueryRecommendation() +
                    " AND ( " +
                    "note_owner" + " =? OR " +
                    "note_owner" + " =?" +
                    " );";

            String[] queryParams = new String[]{String.valueOf(userId),
                    String.valueOf(userId)};
            cur = sqlDB.rawQuery(menuQuery,
                    queryParams);
            // COUNT(*) always yields one row, so the real test is count greater than zero.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                long count = cur.getLong(0);
                if (count > 0) {
                    contain = true;
                }
            }
        } finally {
            cur.close();
        }

        return contain;
    }

    /**
     * True when at least one saved row (note_save_date set) matches the recommendation condition,
     * whatever its owner.
     */
    private boolean notesContainsRecommendations() {
        boolean contain = false;
        Cursor cur = null;
        try {
            String menuQuery = "SELECT COUNT(*) FROM " +
                    "notesTable" +
                    " WHERE " +
                    "note_save_date" + " IS NOT NULL AND " +
                    NoteTypesSupport.prepareConditionToQueryRecommendation()
                    + ";";

            cur = sqlDB.rawQuery(menuQuery, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                long count = cur.getLong(0);
                if (count > 0) {
                    contain = true;
                }
            }
        } finally {
            cur.close();
        }

        return contain;
    }


    /**
     * Loads the fields the note items need for the listed ids, in cursor order, each carrying the
     * same docNr. The list must hold at least one id: with none, setLength(-1) on the empty
     * builder throws.
     */
    public List<NoteItemToSilp> getNoteItemsToSilp(List<Integer> noteIds, String docNr) {
        List<NoteItemToSilp> notes = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] ids = new String[noteIds.size()];
            StringBuilder questionMarks = new StringBuilder();
            for (int i = 0; i < noteIds.size(); i++) {
                ids[i] = String.valueOf(noteIds.get(i));
                questionMarks.append("?,");
            }
            // Drops the trailing comma, e.g. "?,?,?," for three ids becomes "?,?,?".
            questionMarks.setLength(questionMarks.length() - 1);

            cursor = sqlDB.query("notesTable",
                    new String[]{
                            "note_id",
                            "check_date",
                            "plan_pos",
                            "silp_content"},
                    "note_id" + " in (" + questionMarks.toString() + ")",
                    ids,
                    null, null, null);

            while (cursor.moveToNext()) {
                // plan_pos is a text column read with getInt, so SQLite converts it to a number;
                // text that is not numeric reads as 0.
                notes.add(new NoteItemToSilp(
                        cursor.getInt(cursor.getColumnIndex("note_id")),
                        cursor.getInt(cursor.getColumnIndex("plan_pos")),
                        cursor.getString(cursor.getColumnIndex("check_date")),
                        cursor.getString(cursor.getColumnIndex("silp_content")),
                        docNr));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Stamps doc_nr and silp_nr on each listed note, one update per note and without a
     * transaction, so a failure midway leaves the earlier notes stamped.
     */
    public void setNotesSentToSilp(List<NoteItemToSilp> noteItems, Integer silpId, String docNr) {
        for (NoteItemToSilp noteItem : noteItems) {
            ContentValues values = new ContentValues();
            values.put("doc_nr", docNr);
            // A null silpId is stored as NULL, which isNoteSentToSilp reads as not sent.
            values.put("silp_nr", silpId);
            sqlDB.update("notesTable", values, "note_id" + "= ?", new String[]{String.valueOf(noteItem.noteId)});
        }
    }

    /**
     * Returns the distinct unit codes of the given notes, made from characters 1-2 and 4-5 of the
     * forest address; e.g. "12-34-056" gives "1234". The list must not be empty: the trim would
     * then remove "(" and leave the SQL as "IN )".
     */
    public List<String> getUnitIdOfNotes(List<NoteItemToSilp> noteItems) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT DISTINCT SUBSTR(" + "adress_forest" + ", 1, 2) || SUBSTR(" + "adress_forest" + ", 4, 2) FROM " + "notesTable");
        query.append(" WHERE " + "note_id" + " IN (");

        String[] args = new String[noteItems.size()];

        for (int i = 0; i < noteItems.size(); i++) {
            args[i] = String.valueOf(noteItems.get(i).noteId);
            query.append("?,");
        }
        // Removes the trailing comma after the last "?", before the closing bracket is appended.
        query.setLength(query.length() - 1);
        query.append(")");

        List<String> units = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = sqlDB.rawQuery(query.toString(), args);

            while (cursor.moveToNext()) {
                units.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return units;
    }

    /**
     * Only stores the context; open() must be called before any query.
     */
    public NotesDatabase(Context dbContext) {
        this.dbContext = dbContext;
    }

    public void addStatus(String statusText) {
        ContentValues values = new ContentValues();
        values.put("status_text", statusText);
        sqlDB.insert("statusTable", null, values);
    }

    /**
     * Reads the first row of notewithoutremarks, which onCreate seeds with one row. On an empty
     * table getString runs on an invalid position and throws.
     */
    public String getNoteWithoutRemarks() {
        String[] columns = {"notewithoutremarks_content"};
        Cursor cursor = sqlDB.query("notewithoutremarks", columns, null, null, null, null, null);
        cursor.moveToFirst();
        String content = cursor.getString(cursor.getColumnIndex("notewithoutremarks_content"));
        cursor.close();
        return content;
    }

    /**
     * Updates the row with id 1, the row onCreate inserts first, so the text read by
     * getNoteWithoutRemarks changes with it.
     */
    public void setNoteWithoutRemarks(String content) {
        ContentValues values = new ContentValues();
        values.put("notewithoutremarks_content", content);
        sqlDB.update("notewithoutremarks", values, "notewithoutremarks_id=1", null);
    }

    /**
     * Inserts one locally created note. isNote picks the type id from the OPIS_TAKSACYJNY entry;
     * only recommendations store recommendationDate. note_add_date is left to its column default,
     * local current time, and note_owner and note_save_date stay NULL, which makes the row count
     * as own and unsent.
     */
    public void addNoteToOpisTaksacyjny(String forestAddress, String noteText, String checkDate, String userType,
            boolean isNote, String recommendationDate) {
        ContentValues values = new ContentValues();
        values.put("adress_forest", forestAddress);
        values.put("note_text", noteText);
        values.put("check_date", checkDate);
        values.put("note_user_type", userType);
        if (isNote) {
            values.put("note_type", NoteType.OPIS_TAKSACYJNY.noteTypeId);
        } else {
            values.put("note_type", NoteType.OPIS_TAKSACYJNY.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("note_guid", UUID.randomUUID().toString());
        // The literal 6 is the same number as the schema version passed to DBHelper.
        values.put("note_app_code", 6);
        // getNotesVersion queries the package manager on each insert; it yields an empty string
        // when no version name is found.
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    /**
     * Like addNoteToOpisTaksacyjny but with SZKICE type ids and a link to the forest sketch id,
     * stored in a text column.
     */
    public void addNoteToSketch(String forestAddress, String noteText, String checkDate, String userType,
            Long sketchId, boolean isNote, String recommendationDate) {
        ContentValues values = new ContentValues();
        values.put("adress_forest", forestAddress);
        values.put("note_text", noteText);
        values.put("check_date", checkDate);
        values.put("note_user_type", userType);
        values.put("forest_sketch_id", sketchId);
        if (isNote) {
            values.put("note_type", NoteType.SZKICE.noteTypeId);
        } else {
            values.put("note_type", NoteType.SZKICE.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("note_guid", UUID.randomUUID().toString());
        values.put("note_app_code", 6);
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    /**
     * Inserts a plan note; besides the shared fields it stores the plan position, plan type and
     * measure codes, and the silp flag as 1 or 0 with its description.
     */
    public void addNoteToPlan(String forestAddress, String noteText, String checkDate, String userType,
            String planPos, String planTypeCd, String measureCd, boolean isNote,
            String recommendationDate, boolean silpStatus, String silpContent) {
        ContentValues values = new ContentValues();
        values.put("adress_forest", forestAddress);
        values.put("note_text", noteText);
        values.put("check_date", checkDate);
        values.put("note_user_type", userType);
        if (isNote) {
            values.put("note_type", NoteType.PLANY.noteTypeId);
        } else {
            values.put("note_type", NoteType.PLANY.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("silp_status", silpStatus ? 1 : 0);
        values.put("silp_content", silpContent);
        values.put("plan_pos", planPos);
        values.put("plan_type_cd", planTypeCd);
        values.put("measure_cd", measureCd);
        values.put("note_guid", UUID.randomUUID().toString());
        values.put("note_app_code", 6);
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    /**
     * The type is stored as given; no check is made that it exists in templatesTypesTable.
     */
    public void addTemplate(String templateText, int templateType) {
        ContentValues values = new ContentValues();
        values.put("template_text", templateText);
        values.put("template_type", templateType);
        sqlDB.insert("templatesTable", null, values);
    }

    /**
     * Returns note_id of the first row with this stock and sub-stock number; the other selected
     * columns are not read. With no match the cursor has no current row and getInt throws.
     */
    public int getNoteId(String stockNr, String subStockNr) {
        String[] columns = {"note_id", "adress_forest", "note_text", "check_date", "note_user_type"};
        Cursor cursor = sqlDB.query("notesTable", columns, "stock_nr=? AND sub_stock_nr=?",
                new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)}, null, null, null);
        cursor.moveToFirst();
        int noteId = cursor.getInt(cursor.getColumnIndex("note_id"));
        cursor.close();
        return noteId;
    }

    /**
     * Lists all statuses in table order. On an empty table moveToFirst leaves the cursor after the
     * last row, so the loop adds nothing and an empty list is returned; the same holds for every
     * loop of this shape below.
     */
    public ArrayList<StatusItem> getStatus() {
        String[] columns = {"status_id", "status_text"};
        Cursor cursor = sqlDB.query("statusTable", columns, null, null, null, null, null);
        ArrayList<StatusItem> statuses = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("status_id");
        int textIndex = cursor.getColumnIndex("status_text");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            statuses.add(new StatusItem(cursor.getInt(idIndex), cursor.getString(textIndex)));
            cursor.moveToNext();
        }
        cursor.close();
        return statuses;
    }

    /**
     * Same as getStatus but over the recommendation_status table that onCreate and the version 3
     * upgrade seed.
     */
    public ArrayList<StatusItem> getRecommendationStatus() {
        String[] columns = {"status_id", "status_text"};
        Cursor cursor = sqlDB.query("recommendation_status", columns, null, null, null, null, null);
        ArrayList<StatusItem> statuses = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("status_id");
        int textIndex = cursor.getColumnIndex("status_text");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            statuses.add(new StatusItem(cursor.getInt(idIndex), cursor.getString(textIndex)));
            cursor.moveToNext();
        }
        cursor.close();
        return statuses;
    }

    /**
     * Lists distinct owner names of recommendations. otherUsers true keeps positive owners other
     * than userId; false keeps NULL, userId and negative owners, the user's own rows. The userId
     * is concatenated into the SQL as a number.
     */
    public ArrayList<String> getNoteRecommendationOwners(boolean otherUsers, long userId) {
        String[] columns = {"note_owner_name"};
        String condition = NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner_name IS NOT NULL ";
        String selection = otherUsers ? condition + " AND note_owner != " + userId + " AND note_owner > 0"
                : condition + " AND (note_owner IS NULL OR note_owner = " + userId + " OR note_owner < 0)";
        // The first argument true asks for DISTINCT, so each name appears once.
        Cursor cursor = sqlDB.query(true, "notesTable", columns, selection, null, null, null, null, null);
        ArrayList<String> owners = new ArrayList<>();
        // the own list starts with the "unassigned" entry
        if (!otherUsers) {
            owners.add("nieprzypisane");
        }
        int nameIndex = cursor.getColumnIndex("note_owner_name");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            owners.add(cursor.getString(nameIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return owners;
    }

    /**
     * Same selection as getNoteRecommendationOwners, on responder names; here the "nieprzypisane"
     * entry heads both lists, not only the own one.
     */
    public ArrayList<String> getNoteRecommendationResponders(boolean otherUsers, long userId) {
        String[] columns = {"note_responder_name"};
        String condition = NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_responder_name IS NOT NULL ";
        String selection = otherUsers ? condition + " AND note_owner != " + userId + " AND note_owner > 0"
                : condition + " AND (note_owner IS NULL OR note_owner = " + userId + " OR note_owner < 0)";
        Cursor cursor = sqlDB.query(true, "notesTable", columns, selection, null, null, null, null, null);
        ArrayList<String> responders = new ArrayList<>();
        responders.add("nieprzypisane");
        int nameIndex = cursor.getColumnIndex("note_responder_name");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            responders.add(cursor.getString(nameIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return responders;
    }

    /**
     * Looks up a status id by its exact text.
     */
    public int getStatus(String statusText) {
        String[] columns = {"status_id", "status_text"};
        Cursor cursor = sqlDB.query("statusTable", columns, "status_text=?",
                new String[]{String.valueOf(statusText)}, null, null, null);
        // -1 when no status has this text
        int statusId = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status_id")) : -1;
        cursor.close();
        return statusId;
    }

    /**
     * Returns only the type texts, in table order, so callers get no ids from it.
     */
    public ArrayList<String> getTemplatesTypes() {
        String[] columns = {"templateType_id", "templateType_text"};
        Cursor cursor = sqlDB.query("templatesTypesTable", columns, null, null, null, null, null);
        ArrayList<String> types = new ArrayList<>();
        int textIndex = cursor.getColumnIndex("templateType_text");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            types.add(cursor.getString(textIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * Maps type id to text for the asked ids plus id 1. For typeIds {3, 5} the selection reads
     * templateType_id="1" OR templateType_id="3" OR templateType_id="5"; quoted numbers still
     * match because the id column has integer affinity. A HashMap gives no order.
     */
    public HashMap<Integer, String> getTemplatesTypes(int... typeIds) {
        String[] columns = {"templateType_id", "templateType_text"};
        int length = typeIds.length;
        // type 1 is always included
        String selection = " templateType_id=\"1\" ";
        for (int i = 0; i < length; i++) {
            selection = selection + " OR templateType_id=\"" + typeIds[i] + "\" ";
        }
        Cursor cursor = sqlDB.query("templatesTypesTable", columns, selection, null, null, null, null);
        HashMap<Integer, String> types = new HashMap<>();
        int idIndex = cursor.getColumnIndex("templateType_id");
        int textIndex = cursor.getColumnIndex("templateType_text");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            types.put(cursor.getInt(idIndex), cursor.getString(textIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * A LinkedHashMap keeps the cursor order, so the map iterates in the order the table returns
     * its rows.
     */
    public LinkedHashMap<Integer, String> getAllTemplatesTypes() {
        String[] columns = {"templateType_id", "templateType_text"};
        Cursor cursor = sqlDB.query("templatesTypesTable", columns, null, null, null, null, null);
        LinkedHashMap<Integer, String> types = new LinkedHashMap<>();
        int idIndex = cursor.getColumnIndex("templateType_id");
        int textIndex = cursor.getColumnIndex("templateType_text");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            types.put(cursor.getInt(idIndex), cursor.getString(textIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    public ArrayList<String> getNotesTypes() {
        String[] columns = {"type_id", "note_type"};
        Cursor cursor = sqlDB.query("notesTypes", columns, null, null, null, null, null);
        ArrayList<String> types = new ArrayList<>();
        int typeIndex = cursor.getColumnIndex("note_type");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            types.add(cursor.getString(typeIndex));
            cursor.moveToNext();
        }
        cursor.close();
        return types;
    }

    /**
     * Returns the text of one template type; an unknown id leaves the cursor with no row and
     * getString throws.
     */
    public String getTemplateType(int typeId) {
        String[] columns = {"templateType_id", "templateType_text"};
        Cursor cursor = sqlDB.query("templatesTypesTable", columns, "templateType_id=\"" + typeId + "\"", null, null, null, null);
        int textIndex = cursor.getColumnIndex("templateType_text");
        cursor.moveToFirst();
        String typeText = cursor.getString(textIndex);
        cursor.close();
        return typeText;
    }

    /**
     * Reverse lookup by exact text; an unknown text makes getInt throw on the empty cursor.
     */
    public int getTemplateType(String typeText) {
        String[] columns = {"templateType_id", "templateType_text"};
        Cursor cursor = sqlDB.query("templatesTypesTable", columns, "templateType_text=?",
                new String[]{String.valueOf(typeText)}, null, null, null);
        int idIndex = cursor.getColumnIndex("templateType_id");
        cursor.moveToFirst();
        int typeId = cursor.getInt(idIndex);
        cursor.close();
        return typeId;
    }

    /**
     * Looks up the id of a note type text in notesTypes.
     */
    public int getNoteType(String noteType) {
        String[] columns = {"type_id", "note_type"};
        Cursor cursor = sqlDB.query("notesTypes", columns, "note_type=?",
                new String[]{String.valueOf(noteType)}, null, null, null);
        int idIndex = cursor.getColumnIndex("type_id");
        cursor.moveToFirst();
        // 0 when the type is unknown
        int typeId = !cursor.isAfterLast() ? cursor.getInt(idIndex) : 0;
        cursor.close();
        return typeId;
    }

    /**
     * Lists notes for one forest address, grouped by GROUP_BY_NOTES_LIST, newest check date first,
     * with COUNT(*) as the number of copies per group. The other columns, note_id included, come
     * from one row of each group as SQLite picks it.
     */
    public ArrayList<NoteItemExtended> getNotes(String forestAddress, long userId) {
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "note_save_date", "note_synchro_date", "COUNT(*)", "note_owner", "realization_date",
                "silp_nr", "doc_nr", "silp_status"};
        // The group-by string is the same list as GROUP_BY_NOTES_LIST, written out.
        Cursor cursor = sqlDB.query("notesTable", columns, "adress_forest=?",
                new String[]{String.valueOf(forestAddress)},
                "adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type, realization_date, realization_status, realization_note",
                null, "check_date DESC");
        ArrayList<NoteItemExtended> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int addressIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        int countIndex = cursor.getColumnIndex("COUNT(*)");
        int saveDateIndex = cursor.getColumnIndex("note_save_date");
        int synchroDateIndex = cursor.getColumnIndex("note_synchro_date");
        int ownerIndex = cursor.getColumnIndex("note_owner");
        int realizationDateIndex = cursor.getColumnIndex("realization_date");
        int silpNrIndex = cursor.getColumnIndex("silp_nr");
        int docNrIndex = cursor.getColumnIndex("doc_nr");
        int silpStatusIndex = cursor.getColumnIndex("silp_status");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The editable flag is true when the owner equals userId or is zero or negative; a
            // NULL owner reads as 0 through getInt and so counts as editable.
            notes.add(new NoteItemExtended(cursor.getInt(idIndex), cursor.getString(addressIndex),
                    cursor.getString(textIndex), cursor.getString(addDateIndex), cursor.getString(checkDateIndex),
                    cursor.getString(userTypeIndex), cursor.getInt(typeIndex), cursor.getInt(countIndex),
                    cursor.getString(saveDateIndex), cursor.getString(synchroDateIndex),
                    cursor.getInt(ownerIndex) == userId || cursor.getInt(ownerIndex) <= 0,
                    cursor.getString(realizationDateIndex),
                    NoteModel.getNoteSilpSendStatus(cursor.isNull(silpNrIndex) ? null
                    : Integer.valueOf(cursor.getInt(silpNrIndex)), cursor.getString(docNrIndex),
                    Boolean.valueOf(cursor.getInt(silpStatusIndex) == 1))));
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    /**
     * Lists every note of one stock and sub-stock pair without grouping, so each entry has count 1
     * and the fixed silp status NOT_TO_SEND.
     */
    public ArrayList<NoteItemExtended> getNotes(String stockNr, String subStockNr, long userId) {
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "note_save_date", "note_synchro_date", "note_owner", "realization_date"};
        Cursor cursor = sqlDB.query("notesTable", columns, "stock_nr=? AND sub_stock_nr=?",
                new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)}, null, null, null);
        ArrayList<NoteItemExtended> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int addressIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        int saveDateIndex = cursor.getColumnIndex("note_save_date");
        int synchroDateIndex = cursor.getColumnIndex("note_synchro_date");
        int ownerIndex = cursor.getColumnIndex("note_owner");
        int realizationDateIndex = cursor.getColumnIndex("realization_date");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NoteItemExtended note = new NoteItemExtended(cursor.getInt(idIndex), cursor.getString(addressIndex),
                    cursor.getString(textIndex), cursor.getString(addDateIndex), cursor.getString(checkDateIndex),
                    cursor.getString(userTypeIndex), cursor.getInt(typeIndex), 1, cursor.getString(saveDateIndex),
                    cursor.getString(synchroDateIndex),
                    cursor.getInt(ownerIndex) == userId || cursor.getInt(ownerIndex) <= 0,
                    cursor.getString(realizationDateIndex), NoteModel.SilpSendStatus.NOT_TO_SEND);
            notes.add(note);
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }


	/**
	 * Turns each cursor row into a NoteModel, looking columns up by name so several select lists
	 * can share it. Each caller's select must include every column read here, since a missing one
	 * gives index -1. Empty or NULL date text becomes null; unparsable text throws ParseException
	 * out of the method.
	 */
	private List<NoteModel> notesFromCursor(Cursor cursor) throws ParseException { 
		int nrKey = cursor.getColumnIndex("note_id");
		int nrAddres = cursor.getColumnIndex("adress_forest");
		int nrNote = cursor.getColumnIndex("note_text");
		int nrCheckDate = cursor.getColumnIndex("check_date");

		int nrNoteUserType = cursor.getColumnIndex("note_user_type");
		int nrNoteType = cursor.getColumnIndex("note_type");

		int nrNoteUuid = cursor.getColumnIndex("note_guid");
		int nrNoteAddDate = cursor.getColumnIndex("note_add_date");
		int nrNoteModDate = cursor.getColumnIndex("note_mod_date");
		int nrPlanPos = cursor.getColumnIndex("plan_pos");
		int nrPlanTypeCd = cursor.getColumnIndex("plan_type_cd");
		int nrMeasureCd = cursor.getColumnIndex("measure_cd");
		int nrActivityCd = cursor.getColumnIndex("activity_cd");
		int nrBookingDate = cursor.getColumnIndex("booking_date");
		int nrTypSzac = cursor.getColumnIndex("typ_szac");
		int nrRokSzac = cursor.getColumnIndex("rok_szac");
		int nrNrRapt = cursor.getColumnIndex("nr_rapt");
		int nrNrZlc = cursor.getColumnIndex("nr_zlc");
		int nrNrZes = cursor.getColumnIndex("nr_zes");
		int nrStockNr = cursor.getColumnIndex("stock_nr");
		int nrOrigDocNr = cursor.getColumnIndex("orig_document_nr");
		int nrSubStockNr = cursor.getColumnIndex("sub_stock_nr");
		int nrBeginQty = cursor.getColumnIndex("begin_qty");
		int nrStockQty = cursor.getColumnIndex("stock_qty");
		int nrControlQty = cursor.getColumnIndex("control_qty");
		int nrControlLenght = cursor.getColumnIndex("control_lenght");
		int nrControlWidth = cursor.getColumnIndex("control_width");
		int nrControlHeight = cursor.getColumnIndex("control_height");
		int nrArtNr = cursor.getColumnIndex("art_nr");
		int nrSynchroDate = cursor.getColumnIndex("note_synchro_date");
		int nrSaveDate = cursor.getColumnIndex("note_save_date");
		int nrRecommendationDate = cursor.getColumnIndex("recommendation_date");
		int nrRealizationDate = cursor.getColumnIndex("realization_date"); 
		int nrRealizationstatus = cursor.getColumnIndex("realization_status");
		int nrRealizationNote = cursor.getColumnIndex("realization_note");
		int nrNoteOwner = cursor.getColumnIndex("note_owner");
		int nrOwnerName = cursor.getColumnIndex("note_owner_name");
		int nrRespondersName = cursor.getColumnIndex("note_responder_name");
                int forestSketchId = cursor.getColumnIndex("forest_sketch_id");
                int silpStatus = cursor.getColumnIndex("silp_status");
                int silpContent = cursor.getColumnIndex("silp_content");
                int silpNr = cursor.getColumnIndex("silp_nr");
                int docNr = cursor.getColumnIndex("doc_nr");
                int dateOfTimberCollection = cursor.getColumnIndex("date_of_timber_collection");

                List<NoteModel> notes = new ArrayList<NoteModel>();

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                NoteModel note = new NoteModel();
                note.setNoteID(cursor.getInt(nrKey));
                note.setAddressForest(cursor.getString(nrAddres));
                note.setNoteText(cursor.getString(nrNote));

                // check_date holds only a day; the day and timestamp columns below each use their
                // matching pattern.
                if (!StringUtils.isNullOrEmpty(cursor.getString(nrCheckDate))) {

                    Date checkdate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrCheckDate));
                    note.setCheckDate(checkdate);

                } else {
                    note.setCheckDate(null);
                }

                note.setNoteUserType(cursor.getString(nrNoteUserType));
                note.setNoteType(cursor.getInt(nrNoteType));
                note.setNoteUuid(cursor.getString(nrNoteUuid));

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrNoteAddDate))) {

                    Date noteAddDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrNoteAddDate));
                    note.setNoteAddDate(noteAddDate);

                } else {
                    note.setNoteAddDate(null);
                }
                if (!StringUtils.isNullOrEmpty(cursor.getString(nrNoteModDate))) {

                    Date notemodDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrNoteModDate));
                    note.setNoteModDate(notemodDate);

                } else {
                    note.setNoteModDate(null);
                }

                note.setPlanPos(cursor.getString(nrPlanPos));
                note.setPlanTypeCd(cursor.getString(nrPlanTypeCd));
                note.setMeasureCd(cursor.getString(nrMeasureCd));
                note.setActivityCd(cursor.getString(nrActivityCd));
                note.setBookingDate(cursor.getString(nrBookingDate));
                note.setTypSzac(cursor.getString(nrTypSzac));
                note.setRokSzac(cursor.getString(nrRokSzac));
                // Numeric columns are read with getInt, getLong or getFloat, so NULL arrives as 0
                // rather than null.
                note.setNrRapt(cursor.getInt(nrNrRapt));
                note.setNrZlc(cursor.getInt(nrNrZlc));
                note.setNrZes(cursor.getLong(nrNrZes));
                note.setStockNr(cursor.getString(nrStockNr));
                note.setOrigDocumentNr(cursor.getString(nrOrigDocNr));
                note.setSubStockNr(cursor.getString(nrSubStockNr));
                note.setBeginQty(cursor.getFloat(nrBeginQty));
                note.setStockQty(cursor.getFloat(nrStockQty));
                note.setControlQty(cursor.getFloat(nrControlQty));
                note.setControlLenght(cursor.getFloat(nrControlLenght));
                note.setControlWidth(cursor.getFloat(nrControlWidth));
                note.setControlHeight(cursor.getFloat(nrControlHeight));
                note.setArtNr(cursor.getString(nrArtNr));
                // A NULL owner becomes 0 in the model.
                note.setNoteOwner(cursor.getLong(nrNoteOwner));

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrSynchroDate))) {

                    Date noteSynchroDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrSynchroDate));
                    note.setNoteSynchroDate(noteSynchroDate);
                } else {
                    note.setNoteSynchroDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrSaveDate))) {

                    Date noteSaveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(nrSaveDate));
                    note.setNoteSaveDate(noteSaveDate);

                } else {
                    note.setNoteSaveDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRecommendationDate))) {
                    Date recommandationDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrRecommendationDate));
                    note.setRecommendationDate(recommandationDate);

                } else {
                    note.setRecommendationDate(null);
                }

                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationDate))) {
                    Date realizationDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(nrRealizationDate));
                    note.setRealizationDate(realizationDate);

                } else {
                    note.setRealizationDate(null);
                }

                // Empty text is normalised to null so the model does not carry the "" that
                // addNotes writes for missing values.
                if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationstatus))) {
                    String realizationStatus = cursor.getString(nrRealizationstatus);
                    note.setRealizationStatus(realizationStatus);
                } else {
                    note.setRealizationStatus(null);
                }

                note.setRecommendation(cursor.getString(nrRealizationNote));
                note.setNoteUuid(cursor.getString(nrNoteUuid));
                note.setNoteOwnerName(cursor.getString(nrOwnerName));
                note.setNoteResponderName(cursor.getString(nrRespondersName));
                
                // forest_sketch_id is a text column; getLong converts its content, and NULL stays
                // null instead of becoming 0.
                if (cursor.isNull(forestSketchId)) {                    
                    note.setForestSketchId(null);
                } else {
                    Long fsId = cursor.getLong(forestSketchId);
                    note.setForestSketchId(Long.valueOf(fsId));
                }
                
                if (cursor.isNull(silpStatus)) {                    
                    note.setNoteSilpStatus(null);
                } else {
                    Integer noteSilpStatus = cursor.getInt(silpStatus);
                    // 1 becomes true, any other stored number false; NULL was handled above as
                    // null.
                    note.setNoteSilpStatus(Boolean.valueOf(noteSilpStatus == 1 ? true :false));
                }
                if (cursor.isNull(silpContent)) {
                    note.setNoteSilpContent(null);
                } else {
                    note.setNoteSilpContent(cursor.getString(silpContent));
                }
                
                if (cursor.isNull(silpNr)) {
                    note.setNoteSilpNr(null);
                } else {
                    int silpNumber = cursor.getInt(silpNr);
                    note.setNoteSilpNr(Integer.valueOf(silpNumber));
                }

                if (cursor.isNull(docNr)) {
                    note.setNoteDocNr(null);
                } else {
                    String document = cursor.getString(docNr);
                    note.setNoteDocNr(document);
                }

                // Only NULL counts as absent here; any text is handed to the day parser.
                if (cursor.isNull(dateOfTimberCollection)) {
                    note.setDateOfTimberCollection(null);
                } else {

                    Date mDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(dateOfTimberCollection));
                    note.setDateOfTimberCollection(mDate);
                }
                notes.add(note);
                cursor.moveToNext();
                }

                return notes;
        } 
        
        /**
         * Overwrites 36 columns of each existing note, found by GUID, in one transaction. Returns
         * false after an SQLException, with every update of the call rolled back, and true
         * otherwise. GUIDs with no row are not inserted.
         */
        public boolean replaceNotes(List<NoteModel> notes, boolean developerMode) {
		String LOG_TAG = "replaceNotes";
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
		// Compiled once and rebound per note; positions 1 to 36 follow the SET list and 37 is the
		// GUID in the WHERE clause.
		final SQLiteStatement statement = sqlDB
				.compileStatement("UPDATE notesTable SET "
						+ "adress_forest = ?, "
						+ "note_text = ?, "
						+ "check_date = ?, " 
						+ "note_add_date = ?, "
						+ "note_mod_date = ?, "
						+ "note_user_type = ?, "
						+ "plan_pos = ?, "
						+ "plan_type_cd = ?, "
						+ "measure_cd = ?, "
						+ "note_type = ?, "

						+ "activity_cd = ?, "
						+ "booking_date = ?, "
						+ "typ_szac = ?, "
						+ "rok_szac = ?, "
						+ "nr_rapt = ?, "
						+ "nr_zlc = ?, "
						+ "nr_zes = ?, "
						+ "stock_nr = ?, "
						+ "orig_document_nr = ?, "
						+ "sub_stock_nr = ?, "
						+ "begin_qty = ?, "
						+ "stock_qty = ?, "
						+ "control_qty = ?, "
						+ "control_lenght = ?, "
						+ "control_width = ?, "
						+ "control_height = ?, "
						+ "note_synchro_date = ?, "
						+ "note_save_date = ?, "
						 + "note_owner = ?, "
						 + "recommendation_date = ?, "
						 + "realization_date = ?, "
						 + "realization_note = ?, "
						 + "note_responder_name = ?, "
						 + "note_owner_name = ?, "
						 + "realization_status = ?, "
						 + "art_nr = ? "
						 
						+ " WHERE note_guid = ?;");
		try {
			
			sqlDB.beginTransaction();
			for (NoteModel note : notes) {
				
				if (developerMode) {
					logIfRequired(LOG_TAG, "replacing note " + note.getNoteUuid());					
				}
				
				// Bindings are cleared so no value from the previous note survives.
				statement.clearBindings();
				// bindString rejects null with IllegalArgumentException, so the forest address
				// must be set; that exception is not an SQLException and escapes the catch below,
				// though the finally still ends the transaction.
				statement.bindString(1, note.getAddressForest()); 
				bindStringOrNull(statement, 2, note.getNoteText());
				// The check date is formatted unconditionally, so it must be non-null.
				statement.bindString(3, sdf.format(note.getCheckDate()));
				bindDateTimeOrNull(statement, 4, note.getNoteAddDate());
				bindDateTimeOrNull(statement, 5, note.getNoteModDate());
				bindStringOrNull(statement, 6, note.getNoteUserType());
				bindStringOrNull(statement, 7, note.getPlanPos());
				bindStringOrNull(statement, 8, note.getPlanTypeCd());
				bindStringOrNull(statement, 9, note.getMeasureCd());
                // Integer and long fields are bound with bindLong, the float quantities with
                // bindDouble.
                statement.bindLong(10, note.getNoteType());
				bindStringOrNull(statement, 11, note.getActivityCd());
				bindStringOrNull(statement, 12, note.getBookingDate());
				bindStringOrNull(statement, 13, note.getTypSzac());
				bindStringOrNull(statement, 14, note.getRokSzac());
                statement.bindLong(15, note.getNrRapt());
                statement.bindLong(16, note.getNrZlc());
                statement.bindLong(17, note.getNrZes());
				bindStringOrNull(statement, 18, note.getStockNr());
				bindStringOrNull(statement, 19, note.getOrigDocumentNr());
				bindStringOrNull(statement, 20, note.getSubStockNr());
				statement.bindDouble(21, note.getBeginQty());
				statement.bindDouble(22, note.getStockQty());
				statement.bindDouble(23, note.getControlQty());
				statement.bindDouble(24, note.getControlLenght());
				statement.bindDouble(25, note.getControlWidth());
				statement.bindDouble(26, note.getControlHeight());
				bindDateTimeOrNull(statement, 27, note.getNoteSynchroDate());
				bindDateTimeOrNull(statement, 28, note.getNoteSaveDate());
                statement.bindLong(29, note.getNoteOwner());
				
				if (note.getRecommendationDate() == null) {
					
					// A missing recommendation date becomes NULL, while a missing realization date
					// below becomes an empty string; readers accept both.
					statement.bindNull(30);					
					
				} else {
					statement.bindString(30,
							sdf.format(note.getRecommendationDate()));
				}
				
				if (note.getRealizationDate() == null) {
					
					statement.bindString(31, "");					
					
				} else {
					statement.bindString(31,
							sdf.format(note.getRealizationDate()));
				}
				
				if (note.getRecommendation() == null) {
					
					statement.bindNull(32);					
					
				} else {
					statement.bindString(32, note.getRecommendation());
				}
				
				if (note.getNoteResponderName() == null) {
					
					statement.bindNull(33);					
					
				} else {					
					statement.bindString(33, note.getNoteResponderName());
				}

				// Bound without a null test, so the owner name must be present on every note
				// passed here.
				statement.bindString(34, note.getNoteOwnerName());
				
				if (note.getRealizationStatus() == null) {
					
					statement.bindString(35, "");					
					
				} else {					
					statement.bindString(35, note.getRealizationStatus());
				}
				if (note.getArtNr() == null) {
					
					statement.bindString(36, "");					
					
				} else {					
					statement.bindString(36, note.getArtNr());
				}
				
				// The GUID selects the row and is never changed by this update.
				statement.bindString(37, note.getNoteUuid());

				statement.execute();
			}
			
			sqlDB.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			
			if (developerMode) {
				logIfRequired(LOG_TAG, "SQLException details below");
			}
			
			if (developerMode) {
				logIfRequired(LOG_TAG, e);
			}
			// Returning from the catch still runs finally, which ends the transaction without
			// success and so rolls it back.
			return false;
		} finally {
			
			sqlDB.endTransaction();
			
		}
		
		return true;

	}
        
        /**
         * Binds NULL for a null value because bindString itself refuses null.
         */
        private void bindStringOrNull(SQLiteStatement statement, int index,
			String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	/**
	 * Formats a day-only value; null becomes an SQL NULL.
	 */
	private void bindDateOrNull(SQLiteStatement statement, int index, Date date) {
		if (date == null) {
			statement.bindNull(index);
		} else {
			String dateString = new SimpleDateFormat("yyyy-MM-dd").format(date);
			statement.bindString(index, dateString);
		}
	}

	/**
	 * Timestamp counterpart with the 24-hour pattern the readers parse.
	 */
	private void bindDateTimeOrNull(SQLiteStatement statement, int index,
			Date date) {
		if (date == null) {
			statement.bindNull(index);
		} else {
			String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(date);
			statement.bindString(index, dateString);
		}
	}
        
        /**
         * Finds the note with the latest sync time. For each row the CASE takes note_synchro_date,
         * or note_save_date when that is empty or NULL, and max picks the largest text, which is
         * the latest time because the format sorts as text. SQLite fills note_guid from the same
         * row that holds the max.
         */
        public NoteModel getLastNote() throws ParseException {
		
		// Latest of synchro date, falling back to save date when synchro date is empty
		final String query = "SELECT note_guid, max ("
				+ "(CASE WHEN length(trim(note_synchro_date))==0 OR note_synchro_date IS NULL THEN note_save_date ELSE note_synchro_date END)"
				+ ") as last_date FROM notesTable;";

		// Only the GUID and that latest date are set on the returned model.
		NoteModel model = new NoteModel();

		String check_date1 = null;
		String check_date2 = null;

		Cursor cursor = sqlDB.rawQuery(query, null);

		try {
			// An aggregate query always returns one row, so on an empty table this passes and the
			// NULL checks below return null.
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			check_date1 = cursor.getString(cursor.getColumnIndex("note_guid"));
			check_date2 = cursor.getString(cursor.getColumnIndex("last_date"));
			
			if (StringUtils.isNullOrEmpty(check_date1)
					|| StringUtils.isNullOrEmpty(check_date2)) {
				return null;
			}
			
			model.setNoteUuid(check_date1);
			// The value may come from note_save_date, but it is stored as the synchro date of the
			// model.
			model.setNoteSynchroDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(check_date2));
			
		} finally {
                    if(cursor != null){
                        cursor.close();
                    }
		}

		return model;
	}
        
        /**
         * Records the realization of a note by its id: recommendationDate goes into
         * realization_date, along with status and text. The id is concatenated into the WHERE
         * clause.
         */
        public void addRecommendation(int id, String recommendationDate, String recommendationStatus, String desc)  {
                ContentValues cv = new ContentValues();
                cv.put("realization_date", recommendationDate);
                cv.put("realization_status", recommendationStatus);
                cv.put("realization_note", desc);
                sqlDB.update("notesTable", cv, "note_id = " + id, null);
        }
        
        /**
         * Lists realized but not yet synced recommendations of owners other than userId.
         * note_owner IS NOT 5 is true for NULL too, so unowned rows are included, e.g. owners
         * NULL, 3 and 5 with userId 5 give the rows with NULL and 3.
         */
        public List<RecommendationModel> getRecommendations(long userId) throws ParseException {
		String source = NoteTypesSupport.prepareConditionToQueryRecommendation();
                
		final String query = 
                                "SELECT note_owner,note_id,note_guid,recommendation_date,realization_date,realization_status,realization_note "
				+ "FROM notesTable WHERE note_owner IS NOT " + userId + " AND note_synchro_date IS NULL  AND realization_date IS NOT NULL  AND " + source +";";

		Cursor cursor = sqlDB.rawQuery(query, null);
		
		try {			
		   return recommendationFromCursor(cursor);
		} finally {
		 cursor.close();
		}
	}
        
        /**
         * Same filter as getRecommendations with a save date also required; true when at least one
         * such row exists.
         */
        public boolean hasRecommendationsToSync(long userId) {
		String source = NoteTypesSupport.prepareConditionToQueryRecommendation();		
		final String query = "SELECT note_id FROM notesTable WHERE note_owner IS NOT " + userId + " AND note_save_date IS NOT NULL  AND note_synchro_date IS NULL  AND realization_date IS NOT NULL  AND " + source + ";";
                
		Cursor cursor = sqlDB.rawQuery(query, null);
				
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
        
        /**
         * Reports whether any of the given disabled recommendations still matches a saved but
         * unsynced row. Owner 7 binds "7" and "-7", so the note matches under either sign; owner 0
         * drops the owner test. The first hit returns true; an empty collection gives false.
         */
        public boolean shouldHandleDisabledRecommendations(Collection<DisabledRecommendation> disabledRecommendations) {
		
		StringBuilder query = new StringBuilder();
		
		Cursor cursor = null;
                
		try {
			for (final DisabledRecommendation disabledRecommendation : disabledRecommendations) {
				// The builder is reset so each item starts from an empty query.
				query.setLength(0);
				query.append("SELECT ");
				query.append("note_id");
				query.append(" FROM ");
				query.append("notesTable");
				query.append(" WHERE ");
				query.append("note_guid"); 
				query.append(" = ");
				query.append("? AND (");
				query.append("note_save_date"); 
				query.append(" IS NOT NULL AND ");
				query.append("note_synchro_date");
				query.append(" IS NULL )");
				
				// owner id 0 matches any owner; otherwise match the id and its negated form
				if (disabledRecommendation.getOwnerId() == 0) {
					query.append(';');												
				} else {
					
					query.append(" AND (");
					query.append("note_owner");
					query.append(" = ");
					query.append("? OR ");
					query.append("note_owner");
					query.append(" = ");
					query.append("? );");				
				}
				
				if (disabledRecommendation.getOwnerId() == 0) {
					cursor = sqlDB.rawQuery(query.toString(), new String[] {disabledRecommendation.getNoteUuid()});					
				} else {
					cursor = sqlDB.rawQuery(query.toString(), new String[] {disabledRecommendation.getNoteUuid(), String.valueOf(disabledRecommendation.getOwnerId()), String.valueOf(-1 * disabledRecommendation.getOwnerId())});
				}
				
				// On a hit the method returns at once; finally then closes this last cursor.
				final boolean result = cursor.moveToFirst();
				
				if (result) {
					return true;
				}
				
				// Misses are closed here, so at most one cursor is open at a time.
				cursor.close();
			}
		} finally {
			if (cursor != null) {
			  cursor.close();
			}
		}
		
		return false;		
	}
        
        /**
         * Maps rows to RecommendationModel the same way notesFromCursor does for dates: empty or
         * NULL becomes null, bad text throws ParseException.
         */
        private List<RecommendationModel> recommendationFromCursor(Cursor cursor) throws ParseException { 
		
		int nrNoteuuid = cursor.getColumnIndex("note_guid");
		int nrRecommendationDate = cursor.getColumnIndex("recommendation_date");
		int nrRealizationDate = cursor.getColumnIndex("realization_date");
		int nrRealizationStatus = cursor.getColumnIndex("realization_status");
		int nrRealizationNote = cursor.getColumnIndex("realization_note");
		int nrNoteOwner = cursor.getColumnIndex("note_owner");
		
		List<RecommendationModel> notes = new ArrayList<RecommendationModel>();

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			RecommendationModel note = new RecommendationModel();

			if (!StringUtils
					.isNullOrEmpty(cursor.getString(nrRecommendationDate))) {
				Date recommandationDate;
				recommandationDate = new SimpleDateFormat("yyyy-MM-dd")
						.parse(cursor.getString(nrRecommendationDate));
				note.setRecommendationDate(recommandationDate);

			} else {
				note.setRecommendationDate(null);
			}

			if (!StringUtils.isNullOrEmpty(cursor.getString(nrRealizationDate))) {
				Date realizationDate;
				realizationDate = new SimpleDateFormat("yyyy-MM-dd")
						.parse(cursor.getString(nrRealizationDate));
				note.setRealizationDate(realizationDate);

			} else {
				note.setRealizationDate(null);
			}
			if (!StringUtils
					.isNullOrEmpty(cursor.getString(nrRealizationStatus))) {

				String realizationStatus = cursor
						.getString(nrRealizationStatus);
				note.setRealizationStatus(realizationStatus);

			} else {
				note.setRealizationStatus(null);
			}
			
			note.setRealizationNote(cursor.getString(nrRealizationNote));
			note.setNoteUuid(cursor.getString(nrNoteuuid));
			// A NULL owner is read as 0.
			note.setNoteOwnerId(cursor.getLong(nrNoteOwner));

			notes.add(note);
			cursor.moveToNext();
		}

		return notes;
	}
        
        /**
         * Builds a text of the form "app_ver X app_code  N" (two spaces before N) from the
         * package's version name and code, querying the package manager three times. If the
         * version name is empty or the package is not found, the result is an empty string.
         */
        public String getNotesVersion() {
		
		String version ="";
		try {
			if (!StringUtils.isNullOrEmpty(dbContext
					.getPackageManager().getPackageInfo(
							dbContext.getPackageName(), 0).versionName)) {
				version = "app_ver " + (dbContext
						.getPackageManager().getPackageInfo(
								dbContext.getPackageName(), 0).versionName + " app_code  "+
						(dbContext.getPackageManager()
						.getPackageInfo(dbContext.getPackageName(), 0).versionCode));

	 
		  }
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		return version;
	}
        
        /**
         * Rewrites note_owner in every row with the old owner, whatever the note type. The ids are
         * bound as text; note_owner has numeric affinity, so the comparison and the stored value
         * still act as numbers.
         */
        public void updateNotesOwner(long oldOwnerId, long newOwnerId) {
		
		final SQLiteStatement statement = sqlDB.compileStatement("UPDATE notesTable SET note_owner =? WHERE note_owner =?;");

		statement.bindString(1, String.valueOf(newOwnerId));
		statement.bindString(2, String.valueOf(oldOwnerId));
		statement.execute();
		
		statement.close();
	}

    // OBSŁUGA MAGAZYNU notatek

    // Pobiera wszystkie notatki z tej samej grupy (te same dane) co notatka o podanym id
    public ArrayList<NoteItemExtended> getNotes(int noteId, long userId) {
        // First reads the six content fields of the given note, then selects every row with the
        // same values, so the result is the whole group of copies.
        String[] columns = {"adress_forest", "note_text", "note_add_date", "check_date", "note_user_type", "note_type"};
        Cursor cursor = sqlDB.query("notesTable", columns, "note_id=\"" + noteId + "\"", null, null, null, null);
        int forestIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        String forest;
        String text;
        String addDate;
        String checkDate;
        String userType;
        int noteType;
        // With no such note the fields become empty strings and type -1; the group query then
        // matches only rows with those values.
        if (cursor.moveToFirst()) {
            forest = cursor.getString(forestIndex);
            text = cursor.getString(textIndex);
            addDate = cursor.getString(addDateIndex);
            checkDate = cursor.getString(checkDateIndex);
            userType = cursor.getString(userTypeIndex);
            noteType = cursor.getInt(typeIndex);
        } else {
            forest = "";
            noteType = -1;
            text = "";
            addDate = "";
            checkDate = "";
            userType = "";
        }
        cursor.close();
        // The type is concatenated as a number; the five text fields go through bind arguments in
        // the same order as the "?" marks.
        String selection = "adress_forest=? AND note_text=? AND note_add_date=?"
                + " AND check_date=? AND note_user_type=? AND note_type=" + noteType;
        String[] selectionArgs = {String.valueOf(forest), String.valueOf(text), String.valueOf(addDate),
                String.valueOf(checkDate), String.valueOf(userType)};
        String[] groupColumns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "note_save_date", "note_synchro_date", "note_owner", "realization_date"};
        Cursor groupCursor = sqlDB.query("notesTable", groupColumns, selection, selectionArgs, null, null, null);
        ArrayList<NoteItemExtended> notes = new ArrayList<>();
        int groupIdIndex = groupCursor.getColumnIndex("note_id");
        int groupForestIndex = groupCursor.getColumnIndex("adress_forest");
        int groupTextIndex = groupCursor.getColumnIndex("note_text");
        int groupAddDateIndex = groupCursor.getColumnIndex("note_add_date");
        int groupCheckDateIndex = groupCursor.getColumnIndex("check_date");
        int groupUserTypeIndex = groupCursor.getColumnIndex("note_user_type");
        int groupTypeIndex = groupCursor.getColumnIndex("note_type");
        int groupSaveDateIndex = groupCursor.getColumnIndex("note_save_date");
        int groupSynchroDateIndex = groupCursor.getColumnIndex("note_synchro_date");
        int groupOwnerIndex = groupCursor.getColumnIndex("note_owner");
        int groupRealizationDateIndex = groupCursor.getColumnIndex("realization_date");
        groupCursor.moveToFirst();
        while (!groupCursor.isAfterLast()) {
            NoteItemExtended extended;
            // notatka jest edytowalna, gdy należy do użytkownika lub nie ma właściciela
            extended = new NoteItemExtended(groupCursor.getInt(groupIdIndex), groupCursor.getString(groupForestIndex),
                    groupCursor.getString(groupTextIndex), groupCursor.getString(groupAddDateIndex),
                    groupCursor.getString(groupCheckDateIndex), groupCursor.getString(groupUserTypeIndex),
                    groupCursor.getInt(groupTypeIndex), 1,
                    groupCursor.getString(groupSaveDateIndex), groupCursor.getString(groupSynchroDateIndex),
                    groupCursor.getInt(groupOwnerIndex) == userId || groupCursor.getInt(groupOwnerIndex) <= 0,
                    groupCursor.getString(groupRealizationDateIndex), NoteModel.SilpSendStatus.NOT_TO_SEND);
            notes.add(extended);
            groupCursor.moveToNext();
        }
        groupCursor.close();
        return notes;
    }

    // Pobiera notatki użytkownika z ostatnich 90 dni
    public ArrayList<NoteItem> getAllNotes(long userId) {
        // The window runs from 90 days before now, exclusive, up to today, inclusive: for today D,
        // a check_date of D-90 is left out and D is kept. The text comparison works because
        // check_date is stored as yyyy-MM-dd.
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DAY_OF_MONTH, -90);
        Calendar toDate = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "COUNT(*)", "note_save_date", "note_synchro_date", "realization_date", "silp_nr", "doc_nr",
                "silp_status"};
        // Only the user's own notes (NULL, equal or negative owner) are listed, grouped into
        // copies and ordered by add date, newest first.
        String selection = "check_date>\"" + format.format(fromDate.getTime()) + "\" AND check_date<=\""
                + format.format(toDate.getTime()) + "\" AND (note_owner IS NULL OR note_owner = " + userId
                + " OR note_owner < 0)";
        Cursor cursor = sqlDB.query("notesTable", columns, selection, null,
                "adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type, realization_date, realization_status, realization_note",
                null, "note_add_date DESC");
        ArrayList<NoteItem> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int forestIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        int realizationDateIndex = cursor.getColumnIndex("realization_date");
        int countIndex = cursor.getColumnIndex("COUNT(*)");
        int saveDateIndex = cursor.getColumnIndex("note_save_date");
        int synchroDateIndex = cursor.getColumnIndex("note_synchro_date");
        int silpNrIndex = cursor.getColumnIndex("silp_nr");
        int docNrIndex = cursor.getColumnIndex("doc_nr");
        int silpStatusIndex = cursor.getColumnIndex("silp_status");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NoteItem item;
            item = new NoteItem(cursor.getInt(idIndex), cursor.getString(forestIndex),
                    cursor.getString(textIndex), cursor.getString(addDateIndex), cursor.getString(checkDateIndex),
                    cursor.getString(userTypeIndex), cursor.getInt(typeIndex), cursor.getInt(countIndex),
                    cursor.getString(saveDateIndex), cursor.getString(synchroDateIndex),
                    NoteModel.getNoteSilpSendStatus(cursor.isNull(silpNrIndex) ? null
                    : Integer.valueOf(cursor.getInt(silpNrIndex)), cursor.getString(docNrIndex),
                    Boolean.valueOf(cursor.getInt(silpStatusIndex) == 1)));
            item.setRealizationDateText(cursor.getString(realizationDateIndex));
            notes.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    // Pobiera zalecenia innych użytkowników z ostatnich 90 dni
    public ArrayList<NoteItem> getRecommendationNotes(long userId) {
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DAY_OF_MONTH, -90);
        Calendar toDate = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "note_save_date", "note_synchro_date", "realization_date", "silp_nr", "doc_nr",
                "silp_status", "COUNT(*)"};
        // Same 90-day window, restricted to recommendations of positive owners other than userId,
        // newest check date first.
        String selection = "check_date>\"" + format.format(fromDate.getTime()) + "\" AND check_date<=\""
                + format.format(toDate.getTime()) + "\" AND "
                + NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner != " + userId
                + " AND note_owner > 0";
        Cursor cursor = sqlDB.query("notesTable", columns, selection, null,
                "adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type, realization_date, realization_status, realization_note",
                null, "check_date DESC");
        ArrayList<NoteItem> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int forestIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        int saveDateIndex = cursor.getColumnIndex("note_save_date");
        int synchroDateIndex = cursor.getColumnIndex("note_synchro_date");
        int realizationDateIndex = cursor.getColumnIndex("realization_date");
        int countIndex = cursor.getColumnIndex("COUNT(*)");
        int silpNrIndex = cursor.getColumnIndex("silp_nr");
        int docNrIndex = cursor.getColumnIndex("doc_nr");
        int silpStatusIndex = cursor.getColumnIndex("silp_status");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NoteItem item;
            item = new NoteItem(cursor.getInt(idIndex), cursor.getString(forestIndex),
                    cursor.getString(textIndex), cursor.getString(addDateIndex), cursor.getString(checkDateIndex),
                    cursor.getString(userTypeIndex), cursor.getInt(typeIndex), cursor.getInt(countIndex),
                    cursor.getString(saveDateIndex), cursor.getString(synchroDateIndex),
                    NoteModel.getNoteSilpSendStatus(cursor.isNull(silpNrIndex) ? null
                    : Integer.valueOf(cursor.getInt(silpNrIndex)), cursor.getString(docNrIndex),
                    Boolean.valueOf(cursor.getInt(silpStatusIndex) == 1)));
            item.setRealizationDateText(cursor.getString(realizationDateIndex));
            notes.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    // Pobiera przefiltrowane elementy z magazynu
    public ArrayList<NoteItem> getFilteredNotes(String dateFrom, String dateTo, String addressPart1, String addressPart2,
            String addressPart3, String noteType, String userType, String recommendationOption, String planYear,
            String planTypeCd, String planPos, NoteModel.SilpSendStatus status, String origDocumentNr,
            String stockNr, String subStockPrefix, String subStockNr, String recommendationDate, String realizationDate,
            String sentFilter, String ownerName, String responderName, int sortOrder,
            boolean onlyRecommendations, long userId, boolean recommendationMode) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String forestPattern;
        // Later parts replace the pattern: parts "12", "34", "" give "%12-34%", and a third part
        // without a second gives "%12--5%" for "5".
        if (addressPart1.length() != 0) {
            forestPattern = "%" + addressPart1 + "%";
        } else {
            forestPattern = "";
        }
        if (addressPart2.length() != 0) {
            forestPattern = "%" + addressPart1 + "-" + addressPart2 + "%";
        }
        if (addressPart3.length() != 0) {
            forestPattern = "%" + addressPart1 + "-" + addressPart2 + "-" + addressPart3 + "%";
        }
        // przy filtrze typu notatki potrzebne jest złączenie z tabelą typów
        String query = (!noteType.isEmpty()
                ? " SELECT note_id,adress_forest,note_text,note_add_date,check_date,note_user_type,realization_date,notesTable.note_type,COUNT(*),note_save_date,silp_nr,doc_nr,silp_status,note_synchro_date FROM notesTable JOIN notesTypes ON (notesTable.note_type=notesTypes.type_id OR notesTable.note_type=(notesTypes.type_id+"
                + NoteTypesSupport.getNumberOfNotesTypes() + "))"
                : " SELECT note_id,adress_forest,note_text,note_add_date,check_date,note_user_type,realization_date,notesTable.note_type,COUNT(*),note_save_date,silp_nr,doc_nr,silp_status,note_synchro_date FROM notesTable")
                + " where ";
        // NOT_TO_SEND means silp_status 0 or NULL, TO_SEND means flagged with neither silp_nr nor
        // doc_nr set, and any other status means flagged with both set.
        if (status != null) {
            if (status.equals(NoteModel.SilpSendStatus.NOT_TO_SEND)) {
                query = query + " (notesTable.silp_status = 0 OR notesTable.silp_status IS NULL) AND ";
            } else if (status.equals(NoteModel.SilpSendStatus.TO_SEND)) {
                query = query
                        + " (notesTable.silp_status = 1 AND (notesTable.silp_nr IS NULL AND notesTable.doc_nr IS NULL)) AND ";
            } else {
                query = query
                        + " (notesTable.silp_status = 1 AND (notesTable.silp_nr IS NOT NULL AND notesTable.doc_nr IS NOT NULL)) AND ";
            }
        }
        if (onlyRecommendations) {
            query = query + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.") + " AND ";
        }
        ArrayList<String> queryArgs = new ArrayList<>();
        String filteredQuery;
        // Recommendation mode lists recommendations of other positive owners; otherwise the user's
        // own rows are listed, and with userId 0 or less only rows without an owner.
        if (recommendationMode) {
            filteredQuery = query + "adress_forest like ? AND "
                    + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.") + " AND note_owner != " + userId
                    + " AND note_owner>0";
        } else {
            String ownerQuery = query + "adress_forest like ? AND (note_owner IS NULL ";
            if (userId > 0L) {
                filteredQuery = ownerQuery + " OR note_owner = " + userId + " OR note_owner < 0)";
            } else {
                filteredQuery = ownerQuery + ")";
            }
        }
        // The pattern gets another pair of "%", e.g. "%12-34%" becomes "%%12-34%%", and with no
        // address parts "%%" matches every non-NULL address.
        queryArgs.add("%" + forestPattern + "%");
        if (!dateFrom.isEmpty()) {
            try {
                // The date is parsed and formatted again to bring it to the stored yyyy-MM-dd
                // form; text that does not parse is printed and the filter is left out.
                filteredQuery = filteredQuery + " and check_date>=\"" + format.format(format.parse(dateFrom)) + "\"";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!dateTo.isEmpty()) {
            try {
                filteredQuery = filteredQuery + " and check_date<=\"" + format.format(format.parse(dateTo)) + "\"";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!noteType.isEmpty()) {
            filteredQuery = filteredQuery + " and notesTypes.note_type=?";
            queryArgs.add(noteType);
        }
        if (!userType.isEmpty()) {
            filteredQuery = filteredQuery + " and note_user_type=?";
            queryArgs.add(userType);
        }
        if (!recommendationOption.isEmpty()) {
            // The option strings are compared with resource texts, so the filter depends on the
            // device language resources matching what the caller passes.
            if (recommendationOption.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption1))) {
                filteredQuery = filteredQuery + " and " + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.");
            }
            if (recommendationOption.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption2))) {
                filteredQuery = filteredQuery + " and (notesTable.note_type IS NULL OR "
                        + NoteTypesSupport.prepareConditionToQueryNote("notesTable.") + ")";
            }
        }
        if (!planYear.isEmpty()) {
            // Compares the first four characters of plan_pos with planYear.
            filteredQuery = filteredQuery + " and substr(plan_pos, 1, 4) =?";
            queryArgs.add(planYear);
        }
        if (!planTypeCd.isEmpty()) {
            filteredQuery = filteredQuery + " and plan_type_cd=?";
            queryArgs.add(planTypeCd);
        }
        if (!planPos.isEmpty()) {
            filteredQuery = filteredQuery + " and plan_pos=?";
            queryArgs.add(planPos);
        }
        if (!stockNr.isEmpty()) {
            filteredQuery = filteredQuery + " and stock_nr=?";
            queryArgs.add(stockNr);
        }
        if (!origDocumentNr.isEmpty()) {
            filteredQuery = filteredQuery + " and orig_document_nr=?";
            queryArgs.add(origDocumentNr);
        }
        if (!subStockPrefix.isEmpty()) {
            filteredQuery = filteredQuery + " and substr(sub_stock_nr, 1, 2) =?";
            queryArgs.add(subStockPrefix);
        }
        if (!subStockNr.isEmpty()) {
            // Characters 3 to 8 of sub_stock_nr must start with subStockNr, e.g. "45" matches
            // "2045xx"; characters 1 and 2 are the prefix filtered just above.
            filteredQuery = filteredQuery + " and substr(sub_stock_nr, 3, 6) LIKE ?";
            queryArgs.add(subStockNr + "%");
        }
        if (!recommendationDate.isEmpty()) {
            filteredQuery = filteredQuery + " and recommendation_date=?";
            queryArgs.add(recommendationDate);
        }
        if (!realizationDate.isEmpty()) {
            filteredQuery = filteredQuery + " and realization_date=?";
            queryArgs.add(realizationDate);
        }
        // "Sent" tests the sync date in recommendation mode and the save date otherwise; "unsent"
        // tests the same column for NULL and keeps recommendations only; any other non-empty value
        // only keeps recommendations.
        if (!sentFilter.isEmpty()) {
            if (sentFilter.equals(dbContext.getResources().getString(R.string.filtr_recommendation_sended))) {
                if (recommendationMode) {
                    filteredQuery = filteredQuery + " and note_synchro_date IS NOT NULL ";
                } else {
                    filteredQuery = filteredQuery + " and note_save_date IS NOT NULL ";
                }
            } else if (sentFilter.equals(dbContext.getResources().getString(R.string.filtr_recommendation_unsended))) {
                if (recommendationMode) {
                    filteredQuery = filteredQuery + " and note_synchro_date IS NULL AND "
                            + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.");
                } else {
                    filteredQuery = filteredQuery + " and note_save_date IS NULL AND "
                            + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.");
                }
            } else {
                filteredQuery = filteredQuery + " and " + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.");
            }
        }
        if (!ownerName.isEmpty()) {
            // The "nieprzypisane" choice means a name was never set, so it becomes an IS NULL test
            // instead of a bound value.
            if (ownerName.equalsIgnoreCase("nieprzypisane")) {
                filteredQuery = filteredQuery + " and note_owner_name IS NULL";
            } else {
                filteredQuery = filteredQuery + " and note_owner_name=?";
                queryArgs.add(ownerName);
            }
        }
        if (!responderName.isEmpty()) {
            if (responderName.equalsIgnoreCase("nieprzypisane")) {
                filteredQuery = filteredQuery + " and note_responder_name IS NULL";
            } else {
                filteredQuery = filteredQuery + " and note_responder_name=?";
                queryArgs.add(responderName);
            }
        }
        // Grouping collapses identical copies into one entry; non-aggregated columns such as
        // note_id come from one row of each group.
        String sortedQuery = filteredQuery
                + " GROUP BY adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type, realization_date, realization_status, realization_note";
        // Orders 0 to 3 sort by check date or address; any other value leaves the order to SQLite.
        if (sortOrder == 0) {
            sortedQuery = sortedQuery + " ORDER BY check_date ASC";
        } else if (sortOrder == 1) {
            sortedQuery = sortedQuery + " ORDER BY check_date DESC";
        } else if (sortOrder == 2) {
            sortedQuery = sortedQuery + " ORDER BY adress_forest ASC";
        } else if (sortOrder == 3) {
            sortedQuery = sortedQuery + " ORDER BY adress_forest DESC";
        }
        // queryArgs already holds the values in placeholder order, from the address pattern first
        // to the responder name last.
        Cursor cursor = sqlDB.rawQuery(sortedQuery, queryArgs.toArray(new String[0]));
        ArrayList<NoteItem> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int forestIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        int typeIndex = cursor.getColumnIndex("note_type");
        int realizationDateIndex = cursor.getColumnIndex("realization_date");
        int countIndex = cursor.getColumnIndex("COUNT(*)");
        int saveDateIndex = cursor.getColumnIndex("note_save_date");
        int synchroDateIndex = cursor.getColumnIndex("note_synchro_date");
        int silpNrIndex = cursor.getColumnIndex("silp_nr");
        int docNrIndex = cursor.getColumnIndex("doc_nr");
        int silpStatusIndex = cursor.getColumnIndex("silp_status");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(idIndex);
            String forest = cursor.getString(forestIndex);
            String text = cursor.getString(textIndex);
            String addDate = cursor.getString(addDateIndex);
            String checkDate = cursor.getString(checkDateIndex);
            String userTypeText = cursor.getString(userTypeIndex);
            int type = cursor.getInt(typeIndex);
            int count = cursor.getInt(countIndex);
            String saveDate = cursor.getString(saveDateIndex);
            String synchroDate = cursor.getString(synchroDateIndex);
            Integer silpNr;
            // A NULL silp_nr stays null so NoteModel can tell unsent notes from those with a
            // number.
            if (cursor.isNull(silpNrIndex)) {
                silpNr = null;
            } else {
                silpNr = cursor.getInt(silpNrIndex);
            }
            NoteModel.SilpSendStatus noteSilpSendStatus = NoteModel.getNoteSilpSendStatus(silpNr,
                    cursor.getString(docNrIndex), Boolean.valueOf(cursor.getInt(silpStatusIndex) == 1));
            NoteItem item = new NoteItem(id, forest, text, addDate, checkDate, userTypeText, type, count, saveDate,
                    synchroDate, noteSilpSendStatus);
            item.setRealizationDateText(cursor.getString(realizationDateIndex));
            notes.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    public ArrayList<NoteItem> getFilteredNotes(String dateFrom, String dateTo, String addressPart1, String addressPart2,
            String addressPart3, String noteType, String userType, String recommendationOption, String planYear,
            String planTypeCd, String planPos, NoteModel.SilpSendStatus status, String origDocumentNr,
            String stockNr, String subStockPrefix, String subStockNr, String recommendationDate, String realizationDate,
            String sentFilter, String ownerName, String responderName, int sortOrder,
            boolean onlyRecommendations, long userId) {
        // Delegates with recommendationMode false, i.e. the user's own notes.
        return getFilteredNotes(dateFrom, dateTo, addressPart1, addressPart2, addressPart3, noteType, userType,
                recommendationOption, planYear, planTypeCd, planPos, status, origDocumentNr, stockNr, subStockPrefix,
                subStockNr, recommendationDate, realizationDate, sentFilter, ownerName, responderName, sortOrder,
                onlyRecommendations, userId, false);
    }

    // Pobiera przefiltrowane zalecenia innych użytkowników
    public ArrayList<NoteItem> getFilteredRecommendation(String dateFrom, String dateTo, String addressPart1,
            String addressPart2, String addressPart3, String noteType, String userType, String recommendationOption,
            String planYear, String planTypeCd, String planPos, NoteModel.SilpSendStatus status,
            String origDocumentNr, String stockNr, String subStockPrefix, String subStockNr, String recommendationDate,
            String realizationDate, String sentFilter, String ownerName, String responderName,
            int sortOrder, boolean onlyRecommendations, long userId) {
        // Delegates with recommendationMode true, i.e. recommendations of other positive owners.
        return getFilteredNotes(dateFrom, dateTo, addressPart1, addressPart2, addressPart3, noteType, userType,
                recommendationOption, planYear, planTypeCd, planPos, status, origDocumentNr, stockNr, subStockPrefix,
                subStockNr, recommendationDate, realizationDate, sentFilter, ownerName, responderName, sortOrder,
                onlyRecommendations, userId, true);
    }

    // OBSŁUGA MAGAZYNU wzorów notatek

    /**
     * Get templates from database.
     *
     * @return array list containing notes templates.
     */
    // Pobiera przykładowe notatki
    public ArrayList<TemplateItem> getTemplates() {
        // задаём столбцы выборки
        String[] columns = new String[]{"template_id", "template_type", "template_text"};

        // делаем запрос к таблице и получаем объект курсор на строчку из выборки
        Cursor cursor = sqlDB.query("templatesTable", columns, null, null, null, null, null);

        ArrayList<TemplateItem> notes = new ArrayList<>();

        int idIndex = cursor.getColumnIndex("template_id");
        int typeIndex = cursor.getColumnIndex("template_type");
        int textIndex = cursor.getColumnIndex("template_text");

        // TemplateItem takes id, text and type in that order, which differs from the column order
        // of the select.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            TemplateItem si = new TemplateItem(
                    cursor.getInt(idIndex),
                    cursor.getString(textIndex),
                    cursor.getInt(typeIndex));

            notes.add(si);
        }

        cursor.close();     // закрыть курсор по завершении работы

        return notes;
    }

    /**
     * Returns templates of the listed types, e.g. [1, 4] gives "template_type = 1 OR template_type
     * = 4". An empty list leaves the selection empty, and the query then has no WHERE clause and
     * returns every template.
     */
    public ArrayList<TemplateItem> getTemplates(ArrayList<Integer> userTypes) {
        String[] fieldsToRead = { "template_id", "template_type" ,"template_text" };
        String whereClause = "";
        int szukane = userTypes.size();
        for (Integer type : userTypes) {
            // The counter reaches zero on the last element, which therefore gets no trailing OR.
            if (--szukane==0)
                whereClause += "template_type = " + type;
            else
                whereClause += "template_type = " + type + " OR ";
        }
        Cursor templatesCursor = sqlDB.query("templatesTable", fieldsToRead, whereClause, null, null, null, null);
        ArrayList<TemplateItem> listToReturn = new ArrayList<TemplateItem>();

        int templateIdIndex = templatesCursor.getColumnIndex("template_id");
        int templateTypeIndex = templatesCursor.getColumnIndex("template_type");
        int templateTextIndex = templatesCursor.getColumnIndex("template_text");

        templatesCursor.moveToFirst();

        while (!templatesCursor.isAfterLast()) {
            listToReturn.add(new TemplateItem(templatesCursor.getInt(templateIdIndex),
                    templatesCursor.getString(templateTextIndex),
                    templatesCursor.getInt(templateTypeIndex)));
            templatesCursor.moveToNext();
        }
        templatesCursor.close();
        return listToReturn;
    }

    /**
     * Searches template texts containing searchTerm, limited to the listed types when any are
     * given. Types [1, 4] give "(template_type = 1 OR template_type = 4) AND  template_text LIKE
     * ?"; SQLite's LIKE ignores case for ASCII letters.
     */
    public Collection<? extends TemplateItem> getTemplates(String searchTerm, ArrayList<Integer> userTypes) {
        String[] fieldsToRead = { "template_id", "template_type" ,"template_text" };
        String whereClause = "";
        // The bracket keeps the OR list together so the AND applies to all listed types.
        if (userTypes.size() > 0 ) {
            whereClause += "(";
        }
        int szukane = userTypes.size();
        for (Integer type : userTypes) {
            if (--szukane==0)
                whereClause += "template_type = " + type + ")";
            else
                whereClause += "template_type = " + type + " OR ";
        }
        if (userTypes.size() > 0 ) {
            whereClause += " AND ";
        }
        whereClause += " template_text LIKE ?";
        // The term goes through a bind value; any % or _ inside it still acts as a LIKE wildcard.
        String[] whereArgs = { "%" + searchTerm + "%" };
        Cursor templatesCursor = sqlDB.query("templatesTable", fieldsToRead, whereClause, whereArgs, null, null, null);
        ArrayList<TemplateItem> listToReturn = new ArrayList<TemplateItem>();

        int templateIdIndex = templatesCursor.getColumnIndex("template_id");
        int templateTypeIndex = templatesCursor.getColumnIndex("template_type");
        int templateTextIndex = templatesCursor.getColumnIndex("template_text");

        templatesCursor.moveToFirst();

        while (!templatesCursor.isAfterLast()) {
            listToReturn.add(new TemplateItem(templatesCursor.getInt(templateIdIndex),
                    templatesCursor.getString(templateTextIndex),
                    templatesCursor.getInt(templateTypeIndex)));
            templatesCursor.moveToNext();
        }
        templatesCursor.close();
        return listToReturn;
    }

    /**
     * Returns templates of type 0 together with those of the given note type id.
     */
    public ArrayList<TemplateItem> getTemplatesToPosition(int notesTypeId) {
        String[] fieldsToRead = { "template_id", "template_type" ,"template_text" };
        String whereClause = "template_type=\"0\" OR template_type=\"" + notesTypeId + "\"";
        Cursor templatesCursor = sqlDB.query("templatesTable", fieldsToRead, whereClause, null, null, null, null);
        ArrayList<TemplateItem> listToReturn = new ArrayList<TemplateItem>();

        int templateIdIndex = templatesCursor.getColumnIndex("template_id");
        int templateTypeIndex = templatesCursor.getColumnIndex("template_type");
        int templateTextIndex = templatesCursor.getColumnIndex("template_text");

        templatesCursor.moveToFirst();

        while (!templatesCursor.isAfterLast()) {
            listToReturn.add(new TemplateItem(templatesCursor.getInt(templateIdIndex),
                    templatesCursor.getString(templateTextIndex),
                    templatesCursor.getInt(templateTypeIndex)));
            templatesCursor.moveToNext();
        }
        templatesCursor.close();
        return listToReturn;
    }

    /**
     * The id is concatenated into the WHERE clause; an unknown id updates nothing.
     */
    public void editTemplate(int templateId, String templateText, int templateType) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("template_text", templateText);
        updateValues.put("template_type", templateType);

        String whereClause = "template_id=" + templateId;
        sqlDB.update("templatesTable", updateValues, whereClause, null);
    }

    /**
     * Deletes only the template; notes written from it are not touched.
     */
    public void deleteTemplate(int templateId) {
        String whereClause = "template_id=\"" + templateId + "\"";
        sqlDB.delete("templatesTable", whereClause, null);
    }

    public void editStatus(int statusId, String statusText) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("status_text", statusText);

        String whereClause = "status_id=" + statusId;
        sqlDB.update("statusTable", updateValues, whereClause, null);
    }

    /**
     * Deletes the status row; any note text that used it stays as stored.
     */
    public void deleteStatus(int statusId) {
        String whereClause = "status_id=\"" + statusId + "\"";
        sqlDB.delete("statusTable", whereClause, null);
    }

    /**
     * Inserts an execution note; besides the shared fields it stores plan codes, the activity code
     * and booking date, and uses the WYKONANIE type ids.
     */
    public void addNoteToExecution(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                             String notePlanPos, String planTypeCd, String measureCd, String activityCd, String bookingDate,
                             boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.WYKONANIE.noteTypeId);
        else {
            noteData.put("note_type", NoteType.WYKONANIE.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("plan_pos", notePlanPos);
        noteData.put("plan_type_cd", planTypeCd);
        noteData.put("measure_cd", measureCd);
        noteData.put("activity_cd", activityCd);
        noteData.put("booking_date", bookingDate);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Inserts a plan project note with plan position, type and measure codes under the
     * PROJEKTY_PLANOW type ids.
     */
    public void addNoteToProject(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                                 String notePlanPos, String planTypeCd, String measureCd,
                                 boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.PROJEKTY_PLANOW.noteTypeId);
        else {
            noteData.put("note_type", NoteType.PROJEKTY_PLANOW.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("plan_pos", notePlanPos);
        noteData.put("plan_type_cd", planTypeCd);
        noteData.put("measure_cd", measureCd);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Inserts an estimate note; rokSzac and nrRapt are integers, and rok_szac, a text column,
     * stores the year as text.
     */
    public void addNoteToEstimation(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                                    String typSzac, String measureCd, int rokSzac, int nrRapt,
                                    boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.SZACUNKI.noteTypeId);
        else {
            noteData.put("note_type", NoteType.SZACUNKI.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("typ_szac", typSzac);
        noteData.put("rok_szac", rokSzac);
        noteData.put("measure_cd", measureCd);
        noteData.put("nr_rapt", nrRapt);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Inserts an order note with plan codes, activity code and nr_zlc, under the ZLECENIA type
     * ids.
     */
    public void addNoteToOrder(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                               String notePlanPos, String planTypeCd, String measureCd, String activityCd,
                               long nrZlc, boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.ZLECENIA.noteTypeId);
        else {
            noteData.put("note_type", NoteType.ZLECENIA.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("plan_pos", notePlanPos);
        noteData.put("plan_type_cd", planTypeCd);
        noteData.put("measure_cd", measureCd);
        noteData.put("activity_cd", activityCd);
        noteData.put("nr_zlc", nrZlc);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Like addNoteToOrder, also storing nr_zes, under the ZESTAWIENIA type ids.
     */
    public void addNoteToCompilation(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                               String notePlanPos, String planTypeCd, String measureCd, String activityCd,
                               long nrZlc, long nrZes, boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.ZESTAWIENIA.noteTypeId);
        else {
            noteData.put("note_type", NoteType.ZESTAWIENIA.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("plan_pos", notePlanPos);
        noteData.put("plan_type_cd", planTypeCd);
        noteData.put("measure_cd", measureCd);
        noteData.put("activity_cd", activityCd);
        noteData.put("nr_zlc", nrZlc);
        noteData.put("nr_zes", nrZes);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Inserts a plain note for a sketch, dated today: check date as yyyy-MM-dd and add date with
     * time. note_user_type is NOT NULL in the schema, so an empty string is written instead of
     * leaving it out.
     */
    public void addNoteToSketchWithoutRemarks(String noteAdress, String noteText, Long dbSketchId) {
        Date todayDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("forest_sketch_id", dbSketchId);
        noteData.put("check_date", dateFormat.format(todayDate));
        noteData.put("note_user_type", "");
        noteData.put("note_type", NoteType.SZKICE.noteTypeId);
        noteData.put("note_add_date", timestampFormat.format(todayDate));
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Stamps the add date with the current time in 24-hour form and delegates to the overload that
     * takes it.
     */
    public void addNoteToStorage(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                                 String notePlanPos, String planTypeCd, String measureCd, String stockNr,
                                 String origDocumentNr, String subStockNr, float beginQty, float stockQty,
                                 String artNr, boolean isNote, String recommendationDate, String timberCollectionDate) {
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        addNoteToStorage(noteAdress, noteText, noteCheckDate, noteUserType, sdformat.format(todayDate),
                notePlanPos, planTypeCd, measureCd, stockNr, origDocumentNr, subStockNr, beginQty, stockQty,
                artNr, isNote, recommendationDate, timberCollectionDate);
    }

    /**
     * Inserts a timber storage note with stock numbers, quantities and the article number, under
     * the MAGAZYN_DREWNA type ids.
     */
    public void addNoteToStorage(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                                 String noteAddDate, String notePlanPos, String planTypeCd, String measureCd,
                                 String stockNr, String origDocumentNr, String subStockNr, float beginQty,
                                 float stockQty, String artNr, boolean isNote, String recommendationDate, String timberCollectionDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        if (isNote)
            noteData.put("note_type", NoteType.MAGAZYN_DREWNA.noteTypeId);
        else {
            noteData.put("note_type", NoteType.MAGAZYN_DREWNA.recommendationTypeId);
            noteData.put("recommendation_date", recommendationDate);
        }
        noteData.put("note_add_date", noteAddDate);
        noteData.put("plan_pos", notePlanPos);
        noteData.put("plan_type_cd", planTypeCd);
        noteData.put("measure_cd", measureCd);
        noteData.put("stock_nr", stockNr);
        noteData.put("orig_document_nr", origDocumentNr);
        noteData.put("sub_stock_nr", subStockNr);
        noteData.put("begin_qty", beginQty);
        noteData.put("stock_qty", stockQty);
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());
        noteData.put("art_nr", artNr);
        // A null date is written as an explicit NULL.
        if (timberCollectionDate == null) {
            noteData.putNull("date_of_timber_collection");
        }
        else {
            noteData.put("date_of_timber_collection", timberCollectionDate);
        }
        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Overwrites the editable fields of one note by id and stamps note_mod_date with milliseconds.
     * The readers parse that column with "yyyy-MM-dd HH:mm:ss" and ignore the trailing ".SSS", so
     * the milliseconds are lost on reading.
     */
    public void editNoteToOpisTaksacyjny(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                                         int nType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);

        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Like editNoteToOpisTaksacyjny but without changing the forest address.
     */
    public void editNoteToSketch(int nId, String nText, String nCheckDate, String nUserType,
                                         int nType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);

        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Applies the edit only when the note has no silp_nr yet; once a number is stored the whole
     * edit, text included, is skipped without notice.
     */
    public void editNoteToPlan(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                               String nPlanPos, String planTypeCd, String measureCd, int nType,
                               String recommendationDate, boolean addToSilpImmediately, String silpDescription) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        int addToSilpInt = 0;
        if (addToSilpImmediately)
            addToSilpInt = 1;
        updateValues.put("silp_status", addToSilpInt);
        updateValues.put("silp_content", silpDescription);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("plan_type_cd", planTypeCd);
        updateValues.put("measure_cd", measureCd);
        if (!isNoteSentToSilp(nId)) {
            String whereClause = "note_id=\"" + nId + "\"";
            sqlDB.update("notesTable", updateValues, whereClause, null);
        }
    }

    /**
     * True when the row's silp_nr is non-NULL; a missing row gives false.
     */
    private boolean isNoteSentToSilp(int nId) {
        Cursor readingCursor = null;
        String result = null;
        try {
            readingCursor = sqlDB.query("notesTable", new String[]{"silp_nr"}, "note_id=\"" + nId + "\"",
                    null, null, null, null);
            if(readingCursor.moveToNext()) {
                result = readingCursor.getString(0);
            }
        } finally {
            if(readingCursor != null) {
                readingCursor.close();
            }
        }
        return result != null;
    }

    /**
     * Same as the other edits for storage notes, except that note_mod_date is written without
     * milliseconds.
     */
    public void editNoteToStorage(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                                  String nPlanPos, String planTypeCd, String measureCd, String stockNr,
                                  String origDocumentNr, String subStockNr, float beginQty, float stockQty,
                                  int noteType, String recommendationDate, String timberCollectionDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", noteType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("plan_type_cd", planTypeCd);
        updateValues.put("measure_cd", measureCd);
        updateValues.put("stock_nr", stockNr);
        updateValues.put("orig_document_nr", origDocumentNr);
        updateValues.put("sub_stock_nr", subStockNr);
        updateValues.put("begin_qty", beginQty);
        updateValues.put("stock_qty", stockQty);
        if (timberCollectionDate == null) {
            updateValues.putNull("date_of_timber_collection");
        }
        else {
            updateValues.put("date_of_timber_collection", timberCollectionDate);
        }
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Edits an execution note, including activity code and booking date.
     */
    public void editNoteToExecution(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                              String nPlanPos, String planTypeCd, String measureCd, String activityCd,
                              String bookingDate, int noteType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", noteType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("plan_type_cd", planTypeCd);
        updateValues.put("measure_cd", measureCd);
        updateValues.put("activity_cd", activityCd);
        updateValues.put("booking_date", bookingDate);
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Edits a plan project note's shared and plan fields.
     */
    public void editNoteToProject(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                                  String nPlanPos, String planTypeCd, String measureCd, int nType,
                                  String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("plan_type_cd", planTypeCd);
        updateValues.put("measure_cd", measureCd);
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Edits an order note; unlike addNoteToOrder it does not touch plan_type_cd or activity_cd.
     */
    public void editNoteToOrder(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                                String nPlanPos, String measureCd, long nrZlc, int nType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("measure_cd", measureCd);
        updateValues.put("nr_zlc", nrZlc);
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Edits a compilation note, including nr_zlc and nr_zes; plan_type_cd is left as stored.
     */
    public void editNoteToCompilation(int nId, String nAdress, String nText, String nCheckDate, String nUserType,
                                String nPlanPos, String measureCd, String activityCd, long nrZlc, long nrZes,
                                      int nType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("plan_pos", nPlanPos);
        updateValues.put("measure_cd", measureCd);
        updateValues.put("activity_cd", activityCd);
        updateValues.put("nr_zlc", nrZlc);
        updateValues.put("nr_zes", nrZes);
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Edits an estimate note, storing the year and report number.
     */
    public void editNoteToEstimation(int nId, String nAdress, String nText, String nCheckDate, String nUserType, String nTypSzac,
                                  String measureCd, int nRokSzac, int nrRapt, int nType, String recommendationDate) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("adress_forest", nAdress);
        updateValues.put("note_text", nText);
        updateValues.put("check_date", nCheckDate);
        Date todayDate = new Date();
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        updateValues.put("note_mod_date", sdformat.format(todayDate));
        updateValues.put("note_user_type", nUserType);
        updateValues.put("note_type", nType);
        updateValues.put("recommendation_date", recommendationDate);
        updateValues.put("typ_szac", nTypSzac);
        updateValues.put("rok_szac", nRokSzac);
        updateValues.put("measure_cd", measureCd);
        updateValues.put("nr_rapt", nrRapt);
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

    /**
     * Loads one note by id with all 44 listed columns into a full NoteModel. A date that fails to
     * parse is printed and the method returns null. An id with no row makes the first getInt
     * throw, since only ParseException is caught.
     */
    public NoteModel getNoteDetails(int p_index) {
        int FIELDS_NUM = 44;

        String[] columns = new String[FIELDS_NUM];

        columns[0] = "note_id";
        columns[1] = "adress_forest";
        columns[2] = "note_text";
        columns[3] = "check_date";
        columns[4] = "note_add_date";
        columns[5] = "note_mod_date";
        columns[6] = "note_user_type";
        columns[7] = "note_type";
        columns[8] = "plan_pos";
        columns[9] = "plan_type_cd";
        columns[10] = "measure_cd";

        columns[11] = "stock_nr";
        columns[12] = "orig_document_nr";
        columns[13] = "sub_stock_nr";
        columns[14] = "begin_qty";
        columns[15] = "stock_qty";
        columns[16] = "control_qty";
        columns[17] = "control_lenght";
        columns[18] = "control_width";
        columns[19] = "control_height";
        columns[20] = "activity_cd";
        columns[21] = "booking_date";

        columns[22] = "typ_szac";
        columns[23] = "rok_szac";
        columns[24] = "nr_rapt";
        columns[25] = "nr_zlc";
        columns[26] = "nr_zes";

        columns[27] = "art_nr";

        columns[28] = "note_save_date";
        columns[29] = "note_synchro_date";

        columns[30] = "note_guid";
        columns[31] = "recommendation_date";
        columns[32] = "realization_date";
        columns[33] = "realization_status";
        columns[34] = "realization_note";
        columns[35] = "forest_sketch_id";
        columns[36] = "note_owner";
        columns[37] = "note_owner_name";
        columns[38] = "note_responder_name";
        columns[39] = "silp_content";
        columns[40] = "date_of_timber_collection";
        columns[41] = "silp_nr";
        columns[42] = "doc_nr";
        columns[43] = "silp_status";

        Cursor cursor = null;

        int id;
        String forest_address;
        String note_text;
        Date check_date, note_add_date, note_mod_date;
        Date recommendation_date, realization_date;
        int note_type;
        String note_user_type;
        String plan_pos, plan_type_cd, measure_cd;
        String stock_nr, orig_document_nr, sub_stock_nr;
        float begin_qty;
        float stock_qty;
        float control_qty;
        float control_lenght, control_width, control_height;
        String activity_cd, booking_date, typ_szac;
        String rok_szac;
        int nr_rapt;
        long nr_zlc, nr_zes;
        String art_nr;
        Date note_save_date, note_synchro_date;
        String note_guid;
        Long forest_sketch_id;
        String realization_status, realization_note;
        String silp_content;
        Date date_of_timber_collection;
        String doc_nr;
        Integer silp_nr;

        try {
            // The id is concatenated in quotes; SQLite still compares it as a number because
            // note_id is an integer key.
            cursor = sqlDB.query("notesTable", columns, "note_id" + "=\"" + p_index + "\"", null, null, null, null);

            cursor.moveToFirst();

            int colId_id = cursor.getColumnIndex("note_id");
            int colId_forest_address = cursor.getColumnIndex("adress_forest");
            int colId_note_text = cursor.getColumnIndex("note_text");
            int colId_check_date = cursor.getColumnIndex("check_date");
            int colId_note_add_date = cursor.getColumnIndex("note_add_date");
            int colId_note_mod_date = cursor.getColumnIndex("note_mod_date");
            int colId_note_user_type = cursor.getColumnIndex("note_user_type");
            int colId_note_type = cursor.getColumnIndex("note_type");
            int colId_plan_pos = cursor.getColumnIndex("plan_pos");
            int colId_plan_type_cd = cursor.getColumnIndex("plan_type_cd");
            int colId_measure_cd = cursor.getColumnIndex("measure_cd");

            int colId_stock_nr = cursor.getColumnIndex("stock_nr");
            int colId_orig_document_nr = cursor.getColumnIndex("orig_document_nr");
            int colId_sub_stock_nr = cursor.getColumnIndex("sub_stock_nr");
            int colId_begin_qty = cursor.getColumnIndex("begin_qty");
            int colId_stock_qty = cursor.getColumnIndex("stock_qty");
            int colId_control_qty = cursor.getColumnIndex("control_qty");
            int colId_control_lenght = cursor.getColumnIndex("control_lenght");
            int colId_control_width = cursor.getColumnIndex("control_width");
            int colId_control_height = cursor.getColumnIndex("control_height");
            int colId_activity_cd = cursor.getColumnIndex("activity_cd");
            int colId_booking_date = cursor.getColumnIndex("booking_date");

            int colId_typ_szac = cursor.getColumnIndex("typ_szac");
            int colId_rok_szac = cursor.getColumnIndex("rok_szac");
            int colId_nr_rapt = cursor.getColumnIndex("nr_rapt");
            int colId_nr_zlc = cursor.getColumnIndex("nr_zlc");
            int colId_nr_zes = cursor.getColumnIndex("nr_zes");

            int colId_art_nr = cursor.getColumnIndex("art_nr");

            int colId_note_save_date = cursor.getColumnIndex("note_save_date");
            int colId_note_synchro_date = cursor.getColumnIndex("note_synchro_date");
            int colId_note_guid = cursor.getColumnIndex("note_guid");
            int colId_recommendation_date = cursor.getColumnIndex("recommendation_date");
            int colId_realization_date = cursor.getColumnIndex("realization_date");
            int colId_realization_status = cursor.getColumnIndex("realization_status");
            int colId_realization_note = cursor.getColumnIndex("realization_note");

            int colId_note_owner = cursor.getColumnIndex("note_owner");
            int colId_note_owner_name = cursor.getColumnIndex("note_owner_name");
            int colId_note_responder_name = cursor.getColumnIndex("note_responder_name");

            int colId_forest_sketch_id = cursor.getColumnIndex("forest_sketch_id");
            int colId_date_of_timber_collection = cursor.getColumnIndex("date_of_timber_collection");
            int colId_silp_content = cursor.getColumnIndex("silp_content");
            int colId_silp_nr = cursor.getColumnIndex("silp_nr");
            int colId_doc_nr = cursor.getColumnIndex("doc_nr");
            int colId_silp_status = cursor.getColumnIndex("silp_status");


            id = cursor.getInt(colId_id);
            forest_address = cursor.getString(colId_forest_address);
            note_text = cursor.getString(colId_note_text);
            // check_date is tested for NULL only, while the recommendation and realization dates
            // below also treat an empty string as absent.
            check_date = cursor.getString(colId_check_date) != null ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_check_date)) : null;
            // "HH" is the 0-23 hour field, matching the 24-hour text stored in these columns.
            note_add_date = cursor.getString(colId_note_add_date) != null ?

                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                            .parse(cursor.getString(colId_note_add_date)) : null;
            note_mod_date = cursor.getString(colId_note_mod_date) != null ?

                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

                            .parse(cursor.getString(colId_note_mod_date)) : null;

            note_type = cursor.getInt(colId_note_type);
            note_user_type = cursor.getString(colId_note_user_type);
            plan_pos = cursor.getString(colId_plan_pos);
            plan_type_cd = cursor.getString(colId_plan_type_cd);
            measure_cd = cursor.getString(colId_measure_cd);

            stock_nr = cursor.getString(colId_stock_nr);
            orig_document_nr = cursor.getString(colId_orig_document_nr);
            sub_stock_nr = cursor.getString(colId_sub_stock_nr);
            begin_qty = cursor.getFloat(colId_begin_qty);
            stock_qty = cursor.getFloat(colId_stock_qty);
            control_qty = cursor.getFloat(colId_control_qty);
            control_lenght = cursor.getFloat(colId_control_lenght);
            control_width = cursor.getFloat(colId_control_width);
            control_height = cursor.getFloat(colId_control_height);
            activity_cd = cursor.getString(colId_activity_cd);
            booking_date = cursor.getString(colId_booking_date);

            typ_szac = cursor.getString(colId_typ_szac);
            rok_szac = cursor.getString(colId_rok_szac);
            nr_rapt = cursor.getInt(colId_nr_rapt);
            nr_zlc = cursor.getLong(colId_nr_zlc);
            nr_zes = cursor.getLong(colId_nr_zes);

            art_nr = cursor.getString(colId_art_nr);

            note_save_date = cursor.getString(colId_note_save_date) != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(colId_note_save_date)) : null;
            // Goes through parseSimpleDateFormat, so empty text gives null and SYNC_CORRUPTED
            // gives the largest possible date.
            note_synchro_date = parseSimpleDateFormat(cursor.getString(colId_note_synchro_date));
            note_guid = cursor.getString(colId_note_guid);
            recommendation_date = cursor.getString(colId_recommendation_date) != null && !cursor.getString(colId_recommendation_date).isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_recommendation_date)) : null;
            realization_date = cursor.getString(colId_realization_date) != null && !cursor.getString(colId_realization_date).isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_realization_date)) : null;
            realization_status = cursor.getString(colId_realization_status);
            realization_note = cursor.getString(colId_realization_note);

            // NULL and 0 both read as false; only 1 is true.
            Boolean is_silp = cursor.getInt(colId_silp_status) == 1;
            silp_content = cursor.getString(colId_silp_content);
            silp_nr = cursor.isNull(colId_silp_nr) ? null : cursor.getInt(colId_silp_nr);
            doc_nr = cursor.getString(colId_doc_nr);

            // getLong turns a NULL sketch id into 0, whereas notesFromCursor keeps it null.
            forest_sketch_id = cursor.getLong(colId_forest_sketch_id);

            long owner = cursor.getLong(colId_note_owner);
            String owner_name = cursor.getString(colId_note_owner_name);
            String responder_name = cursor.getString(colId_note_responder_name);
            date_of_timber_collection = cursor.getString(colId_date_of_timber_collection) != null ?

                    new SimpleDateFormat("yyyy-MM-dd")

                            .parse(cursor.getString(colId_date_of_timber_collection)) : null;


            // The constructor's order differs from the columns array, e.g. silp status comes
            // before silp content and the sketch id after doc_nr, so changes must follow the
            // constructor signature.
            return new NoteModel(id, forest_address, note_text, check_date, note_add_date, note_mod_date, note_type, note_user_type, plan_pos, plan_type_cd, measure_cd, stock_nr, orig_document_nr, sub_stock_nr, begin_qty, stock_qty, control_qty, control_lenght, control_width, control_height, activity_cd, booking_date, typ_szac, rok_szac, nr_rapt, nr_zlc, nr_zes, art_nr, note_save_date, note_synchro_date, note_guid, recommendation_date, realization_date, realization_status, realization_note, is_silp, silp_content, silp_nr, doc_nr, forest_sketch_id, owner, owner_name, responder_name, date_of_timber_collection);


        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return null;

    }


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp. Null and empty input give null without attempting
     * a parse.
     */
    private Date parseSimpleDateFormat(String valueToParse) {
        try {
            if (StringUtils.isNullOrEmpty(valueToParse)) return null;

            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(valueToParse);
        } catch (ParseException e) {
            // A sync date marked as corrupted maps to the latest possible date
            if (!StringUtils.isNullOrEmpty(valueToParse) && valueToParse.equalsIgnoreCase("SYNC_CORRUPTED"))
                return new Date(Long.MAX_VALUE);
            return null;
        }
    }

    /**
     * Exports the given note ids together with every note that matches them; no type filter.
     */
    public ArrayList<NoteModel> getNotesForExport(ArrayList<Integer> p_ids, int exportSelectedMode) {
        return getNotesForExport(p_ids, null, exportSelectedMode);
    }

    /**
     * The int is passed as the noteType argument, so this overload selects by note_type, not by
     * note_id.
     */
    public ArrayList<NoteModel> getNotesForExport(int noteId, int exportSelectedMode) {
        return getNotesForExport(null, Integer.valueOf(noteId), exportSelectedMode);
    }

    
    // ZWRACA TRES DO EKSPORTU NA PODSTAWIE KONKRETNYCH PARAMETROW
    public ArrayList<NoteModel> getNotesForExport(
        final ArrayList<Integer> idLists,
        final Integer noteType,
        final int baseShift)
    {
        String rawOrCondition = "";
        if (idLists != null)
        {
            // For example, ids [3, 7] give "note_id IN (3,7)", and no ids give "note_id IN ()".
            String third = "note_id IN (" + TextUtils.join(",", idLists) + ")";
            // Finds every row whose six fields each occur among the listed rows' values; each
            // field is tested on its own, so values from different listed rows can combine.
            final String noteprepar = "SELECT DISTINCT F.note_id FROM notesTable AS F WHERE F.adress_forest IN ( SELECT adress_forest FROM notesTable WHERE "
                + third + ") AND F.note_text IN ( SELECT note_text FROM notesTable WHERE " + third
                + ") AND F.note_add_date IN ( SELECT note_add_date FROM notesTable WHERE " + third
                + ") AND F.check_date IN ( SELECT check_date FROM notesTable WHERE " + third
                + ") AND F.note_user_type IN ( SELECT note_user_type FROM notesTable WHERE " + third
                + ") AND F.note_type IN ( SELECT note_type FROM notesTable WHERE " + third + ")";
            Log.d(TAG, noteprepar);
            final Cursor cur = this.sqlDB.rawQuery(noteprepar, null);
            final List<Integer> foundIds = new ArrayList<>();
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
            {
                foundIds.add(cur.getInt(0));
            }
            // The ids are numbers written directly into the IN list.
            rawOrCondition = "note_id IN (" + TextUtils.join(",", foundIds) + ")";
        }
        // formowanie warunku type_note
        if (noteType != null)
        {
            // When a type is given the condition replaces the id condition built above rather than
            // joining it.
            if (!rawOrCondition.isEmpty())
            {}
            if (baseShift == 0)
            {
                rawOrCondition = "note_type=\"" + noteType + "\"";
            }
            else
            {
                // baseShift 1 shifts the type by the number of note types NoteTypesSupport
                // reports; any other non-zero shift accepts either the shifted or the plain value,
                // e.g. type 3 matches "3+count" or "3".
                if (baseShift == 1)
                {
                    rawOrCondition = "note_type=\"" + String.valueOf(noteType + NoteTypesSupport.getNumberOfNotesTypes()) + "\"";
                }
                else
                {
                    rawOrCondition = "note_type=\""
                        + String.valueOf(noteType + NoteTypesSupport.getNumberOfNotesTypes()) + "\" OR " + "note_type=\"" + noteType + "\"";
                }
            }
        }
        // The extra condition is joined with AND only if something came before, so the clause
        // never starts with AND.
        if (baseShift == 0)
        {
            if (!rawOrCondition.isEmpty())
            {
                rawOrCondition = rawOrCondition + " AND ";
            }
            rawOrCondition = rawOrCondition + NoteTypesSupport.prepareConditionToQueryNote();
        }
        else if (baseShift == 1)
        {
            if (!rawOrCondition.isEmpty())
            {
                rawOrCondition = rawOrCondition + " AND ";
            }
            rawOrCondition = rawOrCondition + NoteTypesSupport.prepareConditionToQueryRecommendation();
        }
        // definicja kursora
        final String[] columnNames = {
            "note_id",
            "adress_forest",
            "note_text",
            "check_date",
            "note_add_date",
            "note_mod_date",
            "note_user_type",
            "note_type",
            "plan_pos",
            "plan_type_cd",
            "measure_cd",
            "stock_nr",
            "orig_document_nr",
            "sub_stock_nr",
            "begin_qty",
            "stock_qty",
            "control_qty",
            "control_lenght",
            "control_width",
            "control_height",
            "activity_cd",
            "booking_date",
            "typ_szac",
            "rok_szac",
            "nr_rapt",
            "nr_zlc",
            "nr_zes",
            "art_nr",
            "note_save_date",
            "note_synchro_date",
            "note_guid",
            "recommendation_date",
            "realization_date",
            "realization_status",
            "realization_note",
            "forest_sketch_id",
            "note_owner",
            "note_owner_name",
            "note_responder_name",
            "silp_content",
            "silp_nr",
            "doc_nr",
            "silp_status",
            "date_of_timber_collection"
        };
        final String whereClause = rawOrCondition;
        Log.d(TAG, rawOrCondition);
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, null, null, null, null);
        final int iNoteID = cursor.getColumnIndex("note_id");
        final int iAddres = cursor.getColumnIndex("adress_forest");
        final int iNoteText = cursor.getColumnIndex("note_text");
        final int iCheckdate = cursor.getColumnIndex("check_date");
        final int iNoteAdddate = cursor.getColumnIndex("note_add_date");
        final int iNoteModdate = cursor.getColumnIndex("note_mod_date");
        final int iNoteUsertype = cursor.getColumnIndex("note_user_type");
        final int iNoteType = cursor.getColumnIndex("note_type");
        final int iPozPlanu = cursor.getColumnIndex("plan_pos");
        final int iPlanType = cursor.getColumnIndex("plan_type_cd");
        final int iMeasure = cursor.getColumnIndex("measure_cd");
        final int iStocknr = cursor.getColumnIndex("stock_nr");
        final int iOriginalDoc = cursor.getColumnIndex("orig_document_nr");
        final int iSubStock = cursor.getColumnIndex("sub_stock_nr");
        final int iStartVol = cursor.getColumnIndex("begin_qty");
        final int iStartQty = cursor.getColumnIndex("stock_qty");
        final int iControlQty = cursor.getColumnIndex("control_qty");
        final int iControlLenght = cursor.getColumnIndex("control_lenght");
        final int iControlWidth = cursor.getColumnIndex("control_width");
        final int iControlHeight = cursor.getColumnIndex("control_height");
        final int iActivityCode = cursor.getColumnIndex("activity_cd");
        final int iBookingDate = cursor.getColumnIndex("booking_date");
        final int iTypSzac = cursor.getColumnIndex("typ_szac");
        final int iRokSzac = cursor.getColumnIndex("rok_szac");
        final int iNrRapt = cursor.getColumnIndex("nr_rapt");
        final int iNrZlc = cursor.getColumnIndex("nr_zlc");
        final int iNrZes = cursor.getColumnIndex("nr_zes");
        final int iArtNr = cursor.getColumnIndex("art_nr");
        final int iNoteSaveDate = cursor.getColumnIndex("note_save_date");
        final int iNoteSynchroDate = cursor.getColumnIndex("note_synchro_date");
        final int iNoteGUID = cursor.getColumnIndex("note_guid");
        final int iRecommendationDate = cursor.getColumnIndex("recommendation_date");
        final int iRealizationDate = cursor.getColumnIndex("realization_date");
        final int iRealizationStatus = cursor.getColumnIndex("realization_status");
        final int iRealizationNote = cursor.getColumnIndex("realization_note");
        final int iNoteOwner = cursor.getColumnIndex("note_owner");
        final int iNoteOwnerName = cursor.getColumnIndex("note_owner_name");
        final int iNoteResponderName = cursor.getColumnIndex("note_responder_name");
        final int iForestSketch = cursor.getColumnIndex("forest_sketch_id");
        final int iSilpContent = cursor.getColumnIndex("silp_content");
        final int iSilpNr = cursor.getColumnIndex("silp_nr");
        final int iDocNr = cursor.getColumnIndex("doc_nr");
        final int iSilpStatus = cursor.getColumnIndex("silp_status");
        final int iDateOfTimberCollection = cursor.getColumnIndex("date_of_timber_collection");
        final ArrayList<NoteModel> arrSND = new ArrayList<NoteModel>();
        // A ParseException ends the loop; the notes read so far are still returned.
        try
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                final int iddnote = cursor.getInt(iNoteID);
                final String adres = cursor.getString(iAddres);
                final String notetxt = cursor.getString(iNoteText);
                final Date checkdate = (!StringUtils.isNullOrEmpty(cursor.getString(iCheckdate)))
                    ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iCheckdate)) : null;
                final Date notedate = (!StringUtils.isNullOrEmpty(cursor.getString(iNoteAdddate)))
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(iNoteAdddate)) : null;
                final Date noteModdate = (!StringUtils.isNullOrEmpty(cursor.getString(iNoteModdate)))
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(iNoteModdate)) : null;
                final int typenote = cursor.getInt(iNoteType);
                final String note_type2 = cursor.getString(iNoteUsertype);
                final String planpos = cursor.getString(iPozPlanu);
                final String planType = cursor.getString(iPlanType);
                final String measureCD = cursor.getString(iMeasure);
                final String stockNR = cursor.getString(iStocknr);
                final String orignDocNR = cursor.getString(iOriginalDoc);
                final String substockNR = cursor.getString(iSubStock);
                final float iB_qTY = cursor.getFloat(iStartVol);
                final float epMBeginINV = cursor.getFloat(iStartQty);
                final float epMControlQTY = cursor.getFloat(iControlQty);
                final float iControllenght = cursor.getFloat(iControlLenght);
                final float controlWidth = cursor.getFloat(iControlWidth);
                final float controlHeight = cursor.getFloat(iControlHeight);
                final String iActivityCD = cursor.getString(iActivityCode);
                final String bookingDate = cursor.getString(iBookingDate);
                final String typSzac = cursor.getString(iTypSzac);
                final String rokSzacS = cursor.getString(iRokSzac);
                final int iNrRaptInt = cursor.getInt(iNrRapt);
                final long iNrZlcInt = cursor.getLong(iNrZlc);
                final long iNrZescInt = cursor.getLong(iNrZes);
                final String artNR = cursor.getString(iArtNr);
                final Date noteSaveDate = (!StringUtils.isNullOrEmpty(cursor.getString(iNoteSaveDate)))
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cursor.getString(iNoteSaveDate)) : null;
                // Uses parseSimpleDateFormat, so a corrupted sync marker becomes the largest
                // possible date instead of failing the export.
                final Date noteSynchroDate = parseSimpleDateFormat(cursor.getString(iNoteSynchroDate));
                final String notGUID = cursor.getString(iNoteGUID);
                final Date recommendationDate = (!StringUtils.isNullOrEmpty(cursor.getString(iRecommendationDate)))
                        ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iRecommendationDate)) : null;
                final Date realizationDate = (!StringUtils.isNullOrEmpty(cursor.getString(iRealizationDate)))
                        ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iRealizationDate)) : null;
                final String realizationStatus = cursor.getString(iRealizationStatus);
                final String realizationNote = cursor.getString(iRealizationNote);
                final Boolean silpStatus = cursor.getInt(iSilpStatus) == 1;
                final String silpContent = cursor.getString(iSilpContent);
                final Integer silpNr = cursor.isNull(iSilpNr) ? null : cursor.getInt(iSilpNr);
                final String docNr = cursor.getString(iDocNr);
                // A NULL sketch id becomes 0 through getLong.
                final Long forestSketch = cursor.getLong(iForestSketch);
                final long noteOwner = cursor.getLong(iNoteOwner);
                final String noteOwnerName = cursor.getString(iNoteOwnerName);
                final String noteResponderName = cursor.getString(iNoteResponderName);
                final Date dateOfTimberCollection = (!StringUtils.isNullOrEmpty(cursor.getString(iDateOfTimberCollection)))
                        ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iDateOfTimberCollection)) : null;
                arrSND.add(new NoteModel(iddnote, adres, notetxt, checkdate, notedate, noteModdate, typenote, note_type2,
                    planpos, planType, measureCD, stockNR, orignDocNR, substockNR, iB_qTY, epMBeginINV,
                    epMControlQTY, iControllenght, controlWidth, controlHeight, iActivityCD, bookingDate, typSzac,
                    rokSzacS, iNrRaptInt, iNrZlcInt, iNrZescInt, artNR, noteSaveDate, noteSynchroDate, notGUID,
                    recommendationDate, realizationDate, realizationStatus, realizationNote, silpStatus, silpContent,
                    silpNr, docNr, forestSketch, noteOwner, noteOwnerName, noteResponderName, dateOfTimberCollection));
                cursor.moveToNext();
            }
        }
        catch (ParseException pex)
        {
            pex.printStackTrace();
        }
        cursor.close();
        return arrSND;
    }


    // ZWRACA TRES ADRESY
    public ArrayList<String> getAddress(final boolean viewForeignNotes, final long ownerID)
    {
        final String whereClause;
        if (viewForeignNotes)
        {
            whereClause = "note_owner != " + ownerID + " AND note_owner > 0";
        }
        else
        {
            whereClause = "note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final String[] columnNames = { "adress_forest" };
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, null, null, null, null);
        final ArrayList<String> adresList = new ArrayList<String>();
        final int iAddress = cursor.getColumnIndex("adress_forest");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            adresList.add(cursor.getString(iAddress));
            cursor.moveToNext();
        }
        cursor.close();
        return adresList;
    }
    
    // ZWRACA LATA PLANOW
    public ArrayList<String> getPlanYear(final boolean viewForeignNotes, final long ownerID)
    {
        final String whereClause;
        if (viewForeignNotes)
        {
            whereClause = "note_owner != " + ownerID + " AND note_owner > 0";
        }
        else
        {
            whereClause = "note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final String[] columnNames = { "plan_pos" };
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, null, null, null, null);
        final ArrayList<String> adresList = new ArrayList<String>();
        final int iAddress = cursor.getColumnIndex("plan_pos");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            if (cursor.getString(iAddress) != null && !adresList.contains(cursor.getString(iAddress).substring(0, 4)))
            {
                adresList.add(cursor.getString(iAddress).substring(0, 4));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return adresList;
    }

    // ZWRACA TYPY PLANOW
    public ArrayList<String> getPlanType(final boolean viewForeignNotes, final long ownerID)
    {
        final String whereClause;
        if (viewForeignNotes)
        {
            whereClause = "note_owner != " + ownerID + " AND note_owner > 0";
        }
        else
        {
            whereClause = "note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final String[] columnNames = { "plan_type_cd" };
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, null, null, null, null);
        final ArrayList<String> adresList = new ArrayList<String>();
        final int iAddress = cursor.getColumnIndex("plan_type_cd");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            if (cursor.getString(iAddress) != null && !adresList.contains(cursor.getString(iAddress)))
            {
                adresList.add(cursor.getString(iAddress));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return adresList;
    }
    
    // ZWRACA POZYCJE PLAN
    public ArrayList<String> getPlanPoz(final String year, final boolean viewForeignNotes, final long ownerID)
    {
        final ArrayList<String> posList = new ArrayList<String>();
        String pozsql;
        String[] args = null;
        if (year.length() != 0)
        {
            pozsql = " SELECT DISTINCT plan_pos from notesTable where substr(plan_pos, 1, 4) like ? AND";
            args = new String[]{ year };
        }
        else
        {
            pozsql = " SELECT DISTINCT plan_pos from notesTable WHERE";
        }
        // The owner test is bracketed because it follows an AND when a year is given.
        if (viewForeignNotes)
        {
            pozsql = pozsql + " (note_owner != " + ownerID + " AND note_owner > 0)";
        }
        else
        {
            pozsql = pozsql + " (note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0)";
        }
        final Cursor cursor = this.sqlDB.rawQuery(pozsql, args);
        final int iPoz = cursor.getColumnIndex("plan_pos");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            if (cursor.getString(iPoz) != null)
            {
                posList.add(cursor.getString(iPoz));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return posList;
    }
    
    // ZWRACA SREDNICE DRZEW
    public ArrayList<String> getWoodDiameters(final boolean viewForeignNotes, final long ownerID)
    {
        final ArrayList<String> diamList = new ArrayList<String>();
        String diamsql = " SELECT DISTINCT substr(sub_stock_nr, 1, 2) from notesTable";
        if (viewForeignNotes)
        {
            diamsql = diamsql + " WHERE note_owner != " + ownerID + " AND note_owner > 0";
        }
        else
        {
            diamsql = diamsql + " WHERE note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final Cursor cursor = this.sqlDB.rawQuery(diamsql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            if (cursor.getString(0) != null)
            {
                diamList.add(cursor.getString(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return diamList;
    }

    //ZWRACA STEMPELY DRZEW
    public ArrayList<String> getWoodNumbers(final String diam)
    {
        final ArrayList<String> woodList = new ArrayList<String>();
        String diamsql;
        String[] args = null;
        if (diam.length() != 0)
        {
            diamsql = " SELECT DISTINCT substr(sub_stock_nr, 3, 6) from notesTable where substr(sub_stock_nr, 1, 2) = ?";
            args = new String[]{ diam };
        }
        else
        {
            diamsql = " SELECT DISTINCT substr(sub_stock_nr, 3, 6) from notesTable";
        }
        final Cursor cursor = this.sqlDB.rawQuery(diamsql, args);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            if (cursor.getString(0) != null)
            {
                woodList.add(cursor.getString(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return woodList;
    }
    
    // Usuwanie notatki przekazaj id notatki
    public void deleteNote(final int _id)
    {
        final String where = "note_id=\"" + _id + "\"";
        this.sqlDB.delete("notesTable", where, null);
    }

    /**
     * Deletes every copy of a note: all rows sharing the address, text, type, add date, check date
     * and user type. The type is concatenated; the other values are bound in the order of the "?"
     * marks.
     */
    public void deleteNotes(String forestAddress, String text, int type, String addDate, String checkDate,
        String noteUserType)
    {
        StringBuilder query = new StringBuilder();
        query.append("adress_forest = ? AND ");
        query.append("note_text = ? AND ");
        query.append("note_type = " + type + " AND ");
        query.append("note_add_date = ? AND ");
        query.append("check_date = ? AND ");
        query.append("note_user_type = ?");

        sqlDB.delete("notesTable", query.toString(), new String[]{ String.valueOf(forestAddress), String.valueOf(text),
            String.valueOf(addDate), String.valueOf(checkDate), String.valueOf(noteUserType) });
    }

    /**
     * Deletes, in one transaction, each disabled recommendation that is saved but not synced.
     * Owner 7 matches note_owner 7 or -7; owner 0 matches any owner. An SQLException rolls back
     * all deletes of the call.
     */
    public void deleteDisabledRecommendations(List<DisabledRecommendation> disabledRecommendations, boolean showingLogs)
    {
        beginTransaction();
        try
        {
            for (DisabledRecommendation disabledRecommendation : disabledRecommendations)
            {
                if (showingLogs)
                {
                    logIfRequired("deleteDisabledRecommendations", "trying to delete note " + disabledRecommendation.getNoteUuid());
                }
                if (disabledRecommendation.getOwnerId() == 0)
                {
                    // owner 0: the note is matched regardless of its owner
                    sqlDB.delete("notesTable", "note_guid = ? AND ("
                            + "note_save_date IS NOT NULL AND note_synchro_date IS NULL )",
                        new String[]{disabledRecommendation.getNoteUuid()});
                }
                else
                {
                    sqlDB.delete("notesTable", "note_guid = ? AND ("
                            + "note_owner = ? OR note_owner =?) "
                            + "AND (note_save_date IS NOT NULL AND note_synchro_date IS NULL )",
                        new String[]{disabledRecommendation.getNoteUuid(), String.valueOf(disabledRecommendation.getOwnerId()),
                            String.valueOf(disabledRecommendation.getOwnerId() * (-1L))});
                }
            }
            setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            if (showingLogs)
            {
                logIfRequired("deleteDisabledRecommendations", "SQLException details below");
            }
            if (showingLogs)
            {
                logIfRequired("deleteDisabledRecommendations", e);
            }
        }
        finally{
            endTransaction();
        }
    }

    // Sprawdza liczbe notatek
    public int numberOfNotes(final String note_stock_nr, final String note_sub_stock_nr)
    {
        final Cursor cursor = this.sqlDB.rawQuery("SELECT count(*) FROM notesTable WHERE stock_nr=? AND sub_stock_nr=?",
            new String[]{ String.valueOf(note_stock_nr), String.valueOf(note_sub_stock_nr) });
        int cursor_int = 0;
        cursor.moveToFirst();
        cursor_int = cursor.getInt(0);
        cursor.close();
        return cursor_int;
    }
    
    // update template types
    public void updateTempletTypes()
    {
        final ContentValues initialValuesForGeneralTempType = new ContentValues();
        this.sqlDB.delete("templatesTypesTable", null, null);
        initialValuesForGeneralTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_general));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForGeneralTempType);
        final ContentValues initialValuesForDescriptionTempType = new ContentValues();
        initialValuesForDescriptionTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_description));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForDescriptionTempType);
        final ContentValues initialValuesForPlansTempType = new ContentValues();
        initialValuesForPlansTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_plans));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForPlansTempType);
        final ContentValues initialValuesForWoodTempType = new ContentValues();
        initialValuesForWoodTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_wood));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForWoodTempType);
        final ContentValues initialValuesForExecutionTempType = new ContentValues();
        initialValuesForExecutionTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_execution));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForExecutionTempType);
        final ContentValues initialValuesForProjectTempType = new ContentValues();
        initialValuesForProjectTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_project));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForProjectTempType);
        final ContentValues initialValuesForTheOrderTempType = new ContentValues();
        initialValuesForTheOrderTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_order));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForTheOrderTempType);
        final ContentValues initialValuesForPartListTempType = new ContentValues();
        initialValuesForPartListTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_compilation));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForPartListTempType);
        final ContentValues initialValuesForEstimationTempType = new ContentValues();
        initialValuesForEstimationTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_estimation));
        this.sqlDB.insert("templatesTypesTable", null, initialValuesForEstimationTempType);
    }
    
    // SPRAWDZIC CZY JEST PODANA NOTATKA
    public boolean isNoteExist(final String forrest_unit, final String silva_sub_unit)
    {
        final Cursor cursor = this.sqlDB.rawQuery("SELECT count(*) FROM notesTable WHERE stock_nr=? AND sub_stock_nr=?",
            new String[]{ String.valueOf(forrest_unit), String.valueOf(silva_sub_unit) });
        int cursor_int = 0;
        cursor.moveToFirst();
        cursor_int = cursor.getInt(0);
        cursor.close();
        return cursor_int > 0;
    }

    /**
     * forest_sketch_id is a text column, so the id is compared as quoted text, e.g. 42 becomes
     * forest_sketch_id="42".
     */
    public boolean isNoteExist(final Long forestSketchId)
    {
        final Cursor cursor = this.sqlDB.rawQuery("SELECT count(*) FROM notesTable WHERE forest_sketch_id=\"" + forestSketchId
                + "\" ", null);
        int cursor_int = 0;
        cursor.moveToFirst();
        cursor_int = cursor.getInt(0);
        cursor.close();
        return cursor_int > 0;
    }
    
    /**
     * Stores the time as epoch milliseconds. Date(1) from the getter means the table is empty, so
     * a row is inserted; otherwise every row is updated, since there is no WHERE. Both timestamps
     * share this single row: after one setter inserts it, the other reads 0 from its NULL column
     * and updates.
     */
    public void setMyRecommendationsLastSyncTimestamp(Date timestamp)
    {
        ContentValues cv = new ContentValues();
        cv.put("myRecommendationsLastSync", timestamp.getTime());

        if (getMyRecommendationsLastSyncTimestamp().compareTo(new Date(1L)) == 0)
        {
            sqlDB.insert("notesMetadata", null, cv);
        }
        else
        {
            sqlDB.update("notesMetadata", cv, null, null);
        }
    }

    /**
     * Returns Date(1) only when notesMetadata has no row; a row whose column is NULL yields 0 from
     * getLong and so Date(0). getLong never returns null, so the null test always passes.
     */
    public Date getMyRecommendationsLastSyncTimestamp() {
        final Cursor cursor = sqlDB.query("notesMetadata", new String[]{"myRecommendationsLastSync"}, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final Long timestamp = cursor.getLong(cursor.getColumnIndex("myRecommendationsLastSync"));
                if (timestamp != null) {
                    return new Date(timestamp);
                }
            }
        } finally {
            cursor.close();
        }
        return new Date(1L);
    }

    /**
     * GUIDs of saved but unsynced recommendations of one owner, leaving out NULL GUIDs.
     */
    public Collection<String> getMyWaitingRecommendationsUUIDS(long notesOwnerId) {
        ArrayList<String> notesUUIDS = new ArrayList<String>();

        final String selectQuery = "SELECT note_guid FROM notesTable WHERE note_save_date IS NOT NULL AND note_synchro_date IS NULL AND "
                + NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner =?";

        final Cursor cursor = sqlDB.rawQuery(selectQuery, new String[]{String.valueOf(notesOwnerId)});


        int columnWithNoteId = cursor.getColumnIndex("note_guid");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(columnWithNoteId) != null) {
                notesUUIDS.add(cursor.getString(columnWithNoteId));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return notesUUIDS;
    }

    /**
     * Same as getMyWaitingRecommendationsUUIDS for all owners.
     */
    public Collection<String> getWaitingRecommendationsUUIDS() {
        ArrayList<String> notesUUIDS = new ArrayList<String>();

        final String selectQuery = "SELECT note_guid FROM notesTable WHERE note_save_date IS NOT NULL AND note_synchro_date IS NULL AND "
                + NoteTypesSupport.prepareConditionToQueryRecommendation() + ";";

        final Cursor cursor = sqlDB.rawQuery(selectQuery, new String[]{});


        int columnWithNoteId = cursor.getColumnIndex("note_guid");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(columnWithNoteId) != null) {
                notesUUIDS.add(cursor.getString(columnWithNoteId));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return notesUUIDS;
    }

    /**
     * Same insert-or-update logic as setMyRecommendationsLastSyncTimestamp, on the other column of
     * the shared row.
     */
    public void setRecommendationsForMeLastSyncTimestamp(Date timestamp) {
        final ContentValues values = new ContentValues();
        values.put("recommendationsForMeLastSync", timestamp.getTime());

        if (getRecommendationsForMeLastSyncTimestamp().compareTo(new Date(1L)) == 0) {
            sqlDB.insert("notesMetadata", null, values);
        } else {
            sqlDB.update("notesMetadata", values, null, null);
        }
    }

    /**
     * Returns Date(1) for an empty table and Date(0) when the row exists but this column is NULL.
     */
    public Date getRecommendationsForMeLastSyncTimestamp() {
        final Cursor cursor = sqlDB.query("notesMetadata", new String[] { "recommendationsForMeLastSync" }, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final Long timestamp = cursor.getLong(cursor.getColumnIndex("recommendationsForMeLastSync"));
                if (timestamp != null) {
                    return new Date(timestamp);
                }
            }
        } finally {
            cursor.close();
        }

        return new Date(1L);
    }

    /**
     * Tests whether any note has the first element's stock number and one of the listed sub-stock
     * numbers; the list must not be empty, as get(0) would throw. Two elements give " IN(?,?)"
     * with args [stock, sub1, sub2].
     */
    public boolean isNotesExists(ArrayList<SubStock> noteSubstocks)
    {
        String pozSubstocks =" IN(";
        boolean exists = false;
        // first argument is the stock number, the rest are sub-stock numbers
        String[] queryArgs = new String[noteSubstocks.size() + 1];

        for (int i=0; i<noteSubstocks.size();i++)
        {
            // Sub-stock numbers start at index 1 because index 0 is kept for the stock number.
            queryArgs[i + 1] = String.valueOf(noteSubstocks.get(i).subStockNr);
            if(i==noteSubstocks.size() - 1)//last element - finish with )
                pozSubstocks = pozSubstocks + "?)";
            else
                pozSubstocks = pozSubstocks + "?,";

        }
        queryArgs[0] = String.valueOf(noteSubstocks.get(0).stockNr);
        Cursor c = sqlDB.rawQuery("SELECT count(*) FROM " + "notesTable WHERE stock_nr=? AND sub_stock_nr" + pozSubstocks, queryArgs);
        c.moveToFirst();
        int count= c.getInt(0);
        c.close();
        if(count > 0)
            exists = true;

        return exists;
    }

    /**
     * Always forwards to XlogInitialisator; the callers decide with their own flags whether to
     * log.
     */
    private void logIfRequired(String tag, Object message) {
        XlogInitialisator.getInstance().log(tag, message);
    }

    /**
     * Opens the notes database file and creates or upgrades its schema. The file lies next to the
     * metadata database reported by AppProperties and is named "notatki.sqlite"; version 6 drives
     * onUpgrade.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private final Context dbHelperContext;

        public DBHelper(Context context) {
            super(context, new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki")
                            .getAbsolutePath() + ".sqlite",
                    null,
                    6);
            this.dbHelperContext = context;

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the latest schema in one go, then seeds statuses, the note-without-remarks
            // text, template types and note types. In a fresh table AUTOINCREMENT gives ids in
            // insertion order starting at 1, and later code such as the type-1 lookup relies on
            // that order.
            db.execSQL("CREATE TABLE statusTable " + "(status_id INTEGER PRIMARY KEY AUTOINCREMENT, status_text TEXT NOT NULL);");
            db.execSQL("CREATE TABLE recommendation_status " +"(status_id INTEGER PRIMARY KEY AUTOINCREMENT, status_text TEXT NOT NULL);");
            // note_add_date defaults to local current time, which the add methods that omit it
            // depend on.
            db.execSQL("CREATE TABLE notesTable " + "(note_id INTEGER PRIMARY KEY AUTOINCREMENT, adress_forest TEXT NOT NULL, "
                    + "note_text TEXT NOT NULL, "
                    + "check_date TEXT, "
                    + "note_add_date DATETIME DEFAULT (datetime('now','localtime')), "
                    + "note_mod_date DATETIME, "
                    + "note_user_type TEXT NOT NULL, "
                    + "note_recommendation_id INTEGER, "
                    + "note_type INTEGER, "
                    + "plan_pos TEXT, "
                    + "plan_type_cd TEXT, "
                    + "measure_cd TEXT, "
                    + "stock_nr TEXT, "
                    + "orig_document_nr TEXT, "
                    + "sub_stock_nr TEXT, "
                    + "begin_qty REAL, "
                    + "stock_qty REAL, "
                    + "control_qty REAL, "
                    + "control_lenght REAL, "
                    + "control_width REAL, "
                    + "control_height REAL, "
                    + "activity_cd TEXT, "
                    + "booking_date TEXT, "
                    + "typ_szac TEXT, "
                    + "rok_szac TEXT, "
                    + "nr_rapt INTEGER, "
                    + "nr_zlc LONG, "
                    + "nr_zes LONG, "
                    + "note_synchro_date TEXT, "
                    + "note_save_date TEXT, "
                    + "forest_range_cd TEXT, "
                    + "note_owner LONG,"+
                    "note_owner_name TEXT, "+
                    "note_responder_name TEXT, "+
                    "recommendation_date TEXT, "+
                    "realization_date TEXT, "+
                    "realization_status TEXT, "+
                    "realization_note TEXT, "+
                    "forest_sketch_id TEXT DEFAULT NULL, " +
                    "silp_status INTEGER DEFAULT NULL, " +
                    "silp_content TEXT DEFAULT NULL, "+
                    "silp_nr INTEGER DEFAULT NULL, "+
                    "doc_nr TEXT DEFAULT NULL, "+
                    "date_of_timber_collection TEXT DEFAULT NULL, "+
                    "note_guid TEXT, "
                    + "art_nr TEXT, "
                    + "note_app_code TEXT, "
                    + "note_version TEXT);");

            db.execSQL("CREATE TABLE notewithoutremarks "
                    + "(notewithoutremarks_id INTEGER PRIMARY KEY AUTOINCREMENT, notewithoutremarks_content TEXT NOT NULL);");

            db.execSQL("CREATE TABLE templatesTable "
                    + "(template_id INTEGER PRIMARY KEY AUTOINCREMENT, template_type INTEGER REFERENCES templatesTypesTable(templateType_id), template_text TEXT NOT NULL);");

            db.execSQL("CREATE TABLE templatesTypesTable "
                    + "(templateType_id INTEGER PRIMARY KEY AUTOINCREMENT, templateType_text TEXT NOT NULL);");

            db.execSQL("CREATE TABLE notesTypes "
                    + "(type_id INTEGER PRIMARY KEY AUTOINCREMENT, note_type TEXT NOT NULL);");

            // The timestamps are stored as numbers in TEXT columns, which SQLite keeps as text and
            // getLong turns back into numbers.
            db.execSQL("CREATE TABLE notesMetadata "
                    + "(myRecommendationsLastSync TEXT, recommendationsForMeLastSync TEXT);");

            // domyslne statusy
            ContentValues defaultValues = new ContentValues();

            // One ContentValues is reused: each put replaces status_text, so every insert carries
            // exactly one new text.
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_note_status_positive));
            db.insert("statusTable", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_note_status_negative));
            db.insert("statusTable", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_note_status_to_explain));
            db.insert("statusTable", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_note_status_to_control));
            db.insert("statusTable", null, defaultValues);

            // recommendation_status
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_done));
            db.insert("recommendation_status", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_familiar));
            db.insert("recommendation_status", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_out_of_date));
            db.insert("recommendation_status", null, defaultValues);
            defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_checked));
            db.insert("recommendation_status", null, defaultValues);

            // id 1
            ContentValues defaultNoteWithoutRemarks = new ContentValues();

            defaultNoteWithoutRemarks.put("notewithoutremarks_content", dbHelperContext.getString(R.string.database_note_without_comments));
            db.insert("notewithoutremarks", null, defaultNoteWithoutRemarks);

            // <---------- domyslne zestawy szablonow --------->
            ContentValues defaultTemplateType = new ContentValues();
            //id 1
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_general));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_description));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_plans));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_wood));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_execution));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_project));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_order));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_compilation));
            db.insert("templatesTypesTable", null, defaultTemplateType);
            defaultTemplateType.put("templateType_text", dbHelperContext.getString(R.string.database_type_estimation));
            db.insert("templatesTypesTable", null, defaultTemplateType);

            //<-------------------- TYPES ------------------------>
            ContentValues defaultType = new ContentValues();
            //id 1
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_description));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_plans));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_wood));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_execution));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_project));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_order));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_compilation));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_estimation));
            db.insert("notesTypes", null, defaultType);
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_sketches));
            db.insert("notesTypes", null, defaultType);
        }

        /**
         * Upgrades step by step: each block runs for every older version, so a version 1 database
         * passes through all of them in order. Later blocks expect the columns and tables that
         * earlier ones add.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, final int oldVersion, int newVersion) {

            boolean oldNotesTableHasPlanPozColumn = false;

            // sprawdz czy tabela w starej bazie jest w starej formie
            if (oldVersion == 1) {
                Cursor cursor = null;

                try {
                    cursor = db.rawQuery("PRAGMA table_info(\"notesTable\")",
                            null);

                    if (cursor != null) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            String columnName = cursor.getString(cursor
                                    .getColumnIndex("name"));
                            if (columnName.equals("plan_poz")) {
                                oldNotesTableHasPlanPozColumn = true;
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // SQLite cannot rename a column in this form, so the table is renamed, recreated,
                // filled from the old one with plan_poz copied into plan_pos, and the old one
                // dropped.
                if (oldNotesTableHasPlanPozColumn) {
                    db.execSQL("ALTER TABLE notesTable RENAME TO tmp_notesTable");

                    db.execSQL("CREATE TABLE notesTable "
                            + "(note_id INTEGER PRIMARY KEY AUTOINCREMENT, adress_forest TEXT NOT NULL, "
                            + "note_text TEXT NOT NULL, "
                            + "check_date TEXT, "
                            + "note_add_date DATETIME DEFAULT (datetime('now','localtime')), "
                            + "note_mod_date DATETIME, "
                            + "note_user_type TEXT NOT NULL, "
                            + "note_recommendation_id INTEGER REFERENCES recommendationTable(recommendation_id), "
                            + "note_type INTEGER, " + "plan_pos TEXT, "
                            + "plan_type_cd TEXT, " + "measure_cd TEXT, "
                            + "stock_nr TEXT, "
                            + "orig_document_nr TEXT, "
                            + "sub_stock_nr TEXT, " + "begin_qty REAL, "
                            + "stock_qty REAL, " + "control_qty REAL, "
                            + "control_lenght REAL, " + "control_width REAL, "
                            + "control_height REAL, " + "activity_cd TEXT, "
                            + "booking_date TEXT, " + "typ_szac TEXT, "
                            + "rok_szac TEXT, " + "nr_rapt INTEGER, "
                            + "nr_zlc LONG, " + "nr_zes LONG, "
                            + "note_synchro_date TEXT, " + "note_save_date TEXT, "
                            + "forest_range_cd TEXT, note_guid TEXT);");

                    // Misja: przekopiowac wszystkie dane ze
                    // starej kolumny 'plan_poz' do
                    // nowej 'plan_pos'
                    db.execSQL("INSERT INTO notesTable (note_id, adress_forest, note_text, "
                            + "check_date, note_add_date, note_mod_date, note_user_type, "
                            + "note_recommendation_id, note_type, plan_pos, plan_type_cd, "
                            + "measure_cd, stock_nr, orig_document_nr, sub_stock_nr, "
                            + "begin_qty, stock_qty, control_qty, control_lenght, control_width, "
                            + "control_height, activity_cd, booking_date, typ_szac, rok_szac, "
                            + "nr_rapt, nr_zlc, nr_zes, note_synchro_date, note_save_date, "
                            + "forest_range_cd, note_guid) "
                            + "SELECT note_id, adress_forest, note_text, "
                            + "check_date, note_add_date, note_mod_date, note_user_type, "
                            + "note_recommendation_id, note_type, plan_poz, plan_type_cd, "
                            + "measure_cd, stock_nr, orig_document_nr, sub_stock_nr, "
                            + "begin_qty, stock_qty, control_qty, control_lenght, control_width, "
                            + "control_height, activity_cd, booking_date, typ_szac, rok_szac, "
                            + "nr_rapt, nr_zlc, nr_zes, note_synchro_date, note_save_date, "
                            + "forest_range_cd, note_guid FROM tmp_notesTable");

                    db.execSQL("DROP TABLE tmp_notesTable");

                    Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: finished copying old data to new table");
                }
            }

            // Adds the owner and article number columns that versions 2 and older lack.
            if(oldVersion <= 2){
                // stworzenie nowego pola note_owner dla notatki
                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_owner LONG;");
                //jw
                db.execSQL("ALTER TABLE notesTable ADD COLUMN art_nr TEXT DEFAULT NULL");

                Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: art_nr column added to notes_tabel");
            }

            // Moves recommendation data into notesTable: adds the columns, copies dates and notes
            // from recommendationTable for linked notes, adds 8 to their note_type, then drops
            // recommendationTable. That table must exist for this block to succeed.
            if (oldVersion <= 3) {
                // nowe kolumny w tabeli notesTable

                db.execSQL("ALTER TABLE notesTable ADD COLUMN recommendation_date TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_date TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_status TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_note TEXT DEFAULT NULL");

                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_owner_name TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_responder_name TEXT DEFAULT NULL");

                // Linked notes whose realization date is non-empty get both sync and save dates
                // set to time zero formatted in the device time zone, so they count as already
                // saved and synced.
                final String NOTE_UPDATE_TO_VER_3 = "UPDATE notesTable "
                        + "SET recommendation_date = ("
                        + " SELECT recommendationTable.recommendation_date"
                        + " FROM recommendationTable"
                        + " WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id"
                        + " ),"

                        + "realization_date = ("
                        + " SELECT recommendationTable.realization_date"
                        + " FROM recommendationTable"
                        + " WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id"
                        + " ),"

                        + "realization_note = ("
                        + " SELECT recommendationTable.realization_note"
                        + " FROM recommendationTable"
                        + " WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id"
                        + " ),"

                        + "note_type = note_type + 8 ,"

                        + "note_synchro_date = CASE WHEN ( SELECT recommendationTable.realization_date "
                        + "FROM recommendationTable WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id"
                        + " AND LENGTH(recommendationTable.realization_date) > 0"
                        + " ) THEN '"+ new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(0L)) + "' END"
                        + " ,"
                        + "note_save_date = CASE WHEN ( SELECT recommendationTable.realization_date "
                        + "FROM recommendationTable WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id"
                        + " AND LENGTH(recommendationTable.realization_date) > 0"
                        + " ) THEN '"+ new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(0L)) + "' END"
                        + " "

                        + " WHERE note_recommendation_id IS NOT NULL AND note_recommendation_id != -1;";

                Log.d(TAG, "NOTE_UPDATE_TO_VER_3" + NOTE_UPDATE_TO_VER_3);
                db.execSQL(NOTE_UPDATE_TO_VER_3);

                db.execSQL("DROP TABLE recommendationTable;");

                // recommendation_status
                db.execSQL("CREATE TABLE recommendation_status " +"(status_id INTEGER PRIMARY KEY AUTOINCREMENT, status_text TEXT NOT NULL);");

                ContentValues defaultValues = new ContentValues();

                defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_done));
                db.insert("recommendation_status", null, defaultValues);
                defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_familiar));
                db.insert("recommendation_status", null, defaultValues);
                defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_out_of_date));
                db.insert("recommendation_status", null, defaultValues);
                defaultValues.put("status_text", dbHelperContext.getString(R.string.database_recommendation_status_checked));
                db.insert("recommendation_status", null, defaultValues);

                // nowe dane synhronizacji: tabela notesmetadata
                db.execSQL("CREATE TABLE notesMetadata "
                        + "(myRecommendationsLastSync TEXT, recommendationsForMeLastSync TEXT);");
                Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: note columns for synchronization added");
            }

            // Adds the app code and version columns, and copies the current notes owner id into
            // the last known owner setting when it is positive.
            if (oldVersion <= 4) {
                final String addAppCode = "ALTER TABLE notesTable ADD COLUMN note_app_code TEXT DEFAULT NULL";

                Log.d(TAG, "NOTE_UPDATE_TO_VER_4" + addAppCode);
                db.execSQL(addAppCode);

                final String addNoteVersion = "ALTER TABLE notesTable ADD COLUMN note_version TEXT DEFAULT NULL";

                Log.d(TAG, "NOTE_UPDATE_TO_VER_4" + addNoteVersion);
                db.execSQL(addNoteVersion);

                // Zachowaj poprzedni notesOwnerId jako ostatni znany

                if (NoteSettingsPersister.getNotesOwnerID(dbHelperContext) > 0) {
                    NoteSettingsPersister.setLastKnownNotesOwnerID(dbHelperContext, NoteSettingsPersister.getNotesOwnerID(dbHelperContext));
                }
            }

            // Adds the sketch note type under the SZKICE note type id, then the sketch link, silp,
            // document and timber collection columns.
            if(oldVersion <= 5){
                final String addNoteType = "INSERT INTO notesTypes(type_id,note_type) VALUES ("+NoteType.SZKICE.noteTypeId+", 'Szkice');";

                db.execSQL(addNoteType);

                final String addForrestSketchId = "ALTER TABLE notesTable ADD COLUMN forest_sketch_id TEXT DEFAULT NULL";
                db.execSQL(addForrestSketchId);

                final String addSilpStatus = "ALTER TABLE notesTable ADD COLUMN silp_status INTEGER DEFAULT NULL ";
                db.execSQL(addSilpStatus);

                final String addSilpContent = "ALTER TABLE notesTable ADD COLUMN silp_content TEXT DEFAULT NULL ";
                db.execSQL(addSilpContent);

                final String addSilpNr = "ALTER TABLE notesTable ADD COLUMN silp_nr INTEGER DEFAULT NULL ";
                db.execSQL(addSilpNr);

                final String addDocNr = "ALTER TABLE notesTable ADD COLUMN doc_nr TEXT DEFAULT NULL ";
                db.execSQL(addDocNr);

                final String addDateOfTimberCollection = "ALTER TABLE notesTable ADD COLUMN date_of_timber_collection TEXT DEFAULT NULL ";
                db.execSQL(addDateOfTimberCollection);
            }
        }
    }
}
