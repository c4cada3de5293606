package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.norveno.android.libs.properties.AppProperties;

public class NotesDatabase {
    private static final String TAG;

    private SQLiteDatabase sqlDB;

    /**
     * Reads the first row of notesMetadata only; with no row the epoch-plus-1ms Date(1) is
     * returned as the "never synced" marker.
     */
    public Date getMyRecommendationsLastSyncTimestamp() {
        final Cursor cursor = sqlDB.query("notesMetadata", new String[]{"myRecommendationsLastSync"}, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // getLong returns a primitive, so the null check never fires; a NULL column is
                // read as 0 and gives Date(0), not Date(1).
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
     * Returns guids of notes saved locally but not yet synced, limited to recommendation types and
     * to the given owner.
     */
    public Collection<String> getMyWaitingRecommendationsUUIDS(long notesOwnerId) {
        ArrayList<String> notesUUIDS = new ArrayList<String>();

        // The recommendation condition is spliced in as raw SQL; only the owner id is bound as a
        // parameter.
        final String selectQuery = "SELECT note_guid FROM notesTable WHERE note_save_date IS NOT NULL AND note_synchro_date IS NULL AND "
                + NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner =?";

        final Cursor cursor = sqlDB.rawQuery(selectQuery, new String[]{String.valueOf(notesOwnerId)});


        int columnWithNoteId = cursor.getColumnIndex("note_guid");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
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
     * Same as the owner-specific query but across all owners.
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
     * Date(1) from the getter is taken to mean no metadata row yet, so the first call inserts and
     * later calls update every row in the table.
     */
    public void setRecommendationsForMeLastSyncTimestamp(Date timestamp) {
        final ContentValues values = new ContentValues();
        values.put("recommendationsForMeLastSync", timestamp.getTime());

        // A stored value of exactly 1 ms would also compare equal and cause a second row to be
        // inserted.
        if (getRecommendationsForMeLastSyncTimestamp().compareTo(new Date(1L)) == 0) {
            sqlDB.insert("notesMetadata", null, values);
        } else {
            sqlDB.update("notesMetadata", values, null, null);
        }
    }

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
     * Counts notes with the first element's stock number and any of the listed sub-stock numbers;
     * the stock number of the other elements is not checked.
     */
    public boolean isNotesExists(ArrayList<SubStock> noteSubstocks)
    {
        // The placeholder list is built to match the list size, e.g. three sub-stocks give "
        // IN(?,?,?)" and four arguments in total.
        String pozSubstocks =" IN(";
        boolean exists = false;
        // first argument is the stock number, the rest are sub-stock numbers
        String[] queryArgs = new String[noteSubstocks.size() + 1];

        for (int i=0; i<noteSubstocks.size();i++)
        {
            queryArgs[i + 1] = String.valueOf(noteSubstocks.get(i).subStockNr);
            if(i==noteSubstocks.size() - 1)//last element - finish with )
                pozSubstocks = pozSubstocks + "?)";
            else
                pozSubstocks = pozSubstocks + "?,";

        }
        // Index 0 is filled after the loop because the loop fills indices 1..n; an empty list
        // throws here, since get(0) has no element.
        queryArgs[0] = String.valueOf(noteSubstocks.get(0).stockNr);
        // count(*) always returns one row, so moveToFirst and getInt(0) are read without checks.
        Cursor c = sqlDB.rawQuery("SELECT count(*) FROM " + "notesTable WHERE stock_nr=? AND sub_stock_nr" + pozSubstocks, queryArgs);
        c.moveToFirst();
        int count= c.getInt(0);
        c.close();
        if(count > 0)
            exists = true;

        return exists;
    }

    private void logIfRequired(String tag, Object message) {
        XlogInitialisator.getInstance().log(tag, message);
    }

    /**
     * Opens the notes database as "notatki.sqlite" beside the meta database file; schema version 6
     * drives onCreate and onUpgrade.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private final Context dbHelperContext;

        public DBHelper(Context context) {
            // The directory is taken from the parent of the meta database path, so that path must
            // include a file name.
            super(context, new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki")
                            .getAbsolutePath() + ".sqlite",
                    null,
                    6);
            this.dbHelperContext = context;

        }

        /**
         * Builds the full version 6 schema at once; each seed list below relies on autoincrement
         * giving ids 1, 2, 3... in insert order, so reordering the inserts changes what each id
         * means.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE statusTable " + "(status_id INTEGER PRIMARY KEY AUTOINCREMENT, status_text TEXT NOT NULL);");
            db.execSQL("CREATE TABLE recommendation_status " +"(status_id INTEGER PRIMARY KEY AUTOINCREMENT, status_text TEXT NOT NULL);");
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

            db.execSQL("CREATE TABLE notesMetadata "
                    + "(myRecommendationsLastSync TEXT, recommendationsForMeLastSync TEXT);");

            // domyslne statusy
            ContentValues defaultValues = new ContentValues();

            // The same ContentValues object is reused: each put replaces status_text before the
            // next insert.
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
            // Unlike templatesTypesTable, notesTypes has no "general" entry, so its ids are
            // shifted by one against the template type ids.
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
            // The sketches type is inserted last so its id matches the one the version 5 upgrade
            // inserts for NoteType.SZKICE.
            defaultType.put("note_type", dbHelperContext.getString(R.string.database_type_sketches));
            db.insert("notesTypes", null, defaultType);
        }

        /**
         * Upgrades run in sequence from oldVersion; each block brings the schema one version
         * forward and assumes the previous block's result.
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
                            // Stops at the first match; a database at version 1 without plan_poz
                            // skips the rebuild entirely.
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

                // close() here closes the helper's own handle; the upgrade keeps using db, the
                // instance SQLiteOpenHelper passed in, so the steps below still run against it.
                close();

                if (oldNotesTableHasPlanPozColumn) {
                    // Only a version 1 table with the misspelled plan_poz column is rebuilt;
                    // SQLite's ALTER TABLE cannot rename a column, so the table is renamed,
                    // recreated, copied and dropped.
                    db.execSQL("ALTER TABLE notesTable RENAME TO tmp_notesTable");

                    // This is the version 1 layout with plan_pos; later steps add their columns on
                    // top of it, so no column from version 2 onward may appear here or the
                    // matching ADD COLUMN below would fail as a duplicate.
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

            // The steps are cumulative and unguarded: a database at version 1 runs every block
            // from here on, in order, and each ALTER TABLE fails if its column already exists.
            if(oldVersion <= 2){
                // stworzenie nowego pola note_owner dla notatki
                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_owner LONG;");
                //jw
                db.execSQL("ALTER TABLE notesTable ADD COLUMN art_nr TEXT DEFAULT NULL");

                Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: art_nr column added to notes_tabel");
            }

            // Order matters inside this block: the new columns must exist before the UPDATE fills
            // them, and recommendationTable must still exist until that UPDATE has run.
            if (oldVersion <= 3) {
                // nowe kolumny w tabeli notesTable

                db.execSQL("ALTER TABLE notesTable ADD COLUMN recommendation_date TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_date TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_status TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN realization_note TEXT DEFAULT NULL");

                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_owner_name TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE notesTable ADD COLUMN note_responder_name TEXT DEFAULT NULL");

                // Only notes linked to a recommendation (id not null and not -1) are touched; for
                // them note_type is shifted by 8, so each old type id maps to old id + 8.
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

            if(oldVersion <= 5){
                // type_id is given explicitly so the sketches type gets the id NoteType.SZKICE
                // expects, instead of the next autoincrement value.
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
