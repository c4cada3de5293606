package pl.com.jalrovia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import pl.com.jalrovia.notetypes.NoteType;

public class NotesDatabase {
    private SQLiteDatabase sqlDB;


    public ArrayList<TemplateItem> getTemplates(ArrayList<Integer> userTypes) {
        String[] fieldsToRead = { "template_id", "template_type" ,"template_text" };
        String whereClause = "";
        // szukane counts down the types still to append. It hits zero on the last element, and
        // that element is the only one written without a trailing " OR ". For types [1, 3] the
        // clause is "template_type = 1 OR template_type = 3".
        int szukane = userTypes.size();
        for (Integer type : userTypes) {
            if (--szukane==0)
                whereClause += "template_type = " + type;
            else
                whereClause += "template_type = " + type + " OR ";
        }
        // With an empty userTypes list the where clause stays "", and SQLiteDatabase.query treats
        // an empty selection as no WHERE, so every template is returned.
        Cursor templatesCursor = sqlDB.query("templatesTable", fieldsToRead, whereClause, null, null, null, null);
        ArrayList<TemplateItem> listToReturn = new ArrayList<TemplateItem>();

        int templateIdIndex = templatesCursor.getColumnIndex("template_id");
        int templateTypeIndex = templatesCursor.getColumnIndex("template_type");
        int templateTextIndex = templatesCursor.getColumnIndex("template_text");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop below
        // adds nothing and an empty list is returned.
        templatesCursor.moveToFirst();

        while (!templatesCursor.isAfterLast()) {
            // The TemplateItem constructor takes text before type, which is a different order from
            // the columns in fieldsToRead.
            listToReturn.add(new TemplateItem(templatesCursor.getInt(templateIdIndex),
                    templatesCursor.getString(templateTextIndex),
                    templatesCursor.getInt(templateTypeIndex)));
            templatesCursor.moveToNext();
        }
        templatesCursor.close();
        return listToReturn;
    }

    /**
     * Same type filter as the list-only overload, but ANDed with a substring match on the template
     * text. The search term goes in as a bound argument wrapped in %...%.
     */
    public Collection<? extends TemplateItem> getTemplates(String searchTerm, ArrayList<Integer> userTypes) {
        String[] fieldsToRead = { "template_id", "template_type" ,"template_text" };
        String whereClause = "";
        // The type group is wrapped in parentheses so that the ORs bind before the AND. Without
        // them, "a OR b AND text LIKE ?" would apply the text filter to the last type only.
        if (userTypes.size() > 0 ) {
            whereClause += "(";
        }
        int szukane = userTypes.size();
        for (Integer type : userTypes) {
            // The closing parenthesis is attached to the last type only, which matches the opening
            // one added above when the list is non-empty.
            if (--szukane==0)
                whereClause += "template_type = " + type + ")";
            else
                whereClause += "template_type = " + type + " OR ";
        }
        // When userTypes is empty there is no group and no AND, so the clause is just "
        // template_text LIKE ?" and all types are searched. For [2, 5] it becomes "(template_type
        // = 2 OR template_type = 5) AND  template_text LIKE ?".
        if (userTypes.size() > 0 ) {
            whereClause += " AND ";
        }
        whereClause += " template_text LIKE ?";
        // An empty searchTerm gives "%%", which matches any non-NULL text.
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
     * Returns templates of type 0 together with those of the given type, so type-0 templates
     * appear for every notesTypeId.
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
     * Overwrites both text and type of the template with this id. If no row matches, nothing
     * changes and no error is raised.
     */
    public void editTemplate(int templateId, String templateText, int templateType) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("template_text", templateText);
        updateValues.put("template_type", templateType);

        String whereClause = "template_id=" + templateId;
        sqlDB.update("templatesTable", updateValues, whereClause, null);
    }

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

    public void deleteStatus(int statusId) {
        String whereClause = "status_id=\"" + statusId + "\"";
        sqlDB.delete("statusTable", whereClause, null);
    }

    /**
     * Every add method below writes the same common columns: a fresh random note_guid,
     * note_app_code 6 and the current getNotesVersion(). Only the note_type pair and the context
     * columns differ.
     */
    public void addNoteToExecution(String noteAdress, String noteText, String noteCheckDate, String noteUserType,
                             String notePlanPos, String planTypeCd, String measureCd, String activityCd, String bookingDate,
                             boolean isNote, String recommendationDate) {
        ContentValues noteData = new ContentValues();
        noteData.put("adress_forest", noteAdress);
        noteData.put("note_text", noteText);
        noteData.put("check_date", noteCheckDate);
        noteData.put("note_user_type", noteUserType);
        // isNote picks the note id of the NoteType entry; otherwise the recommendation id is used
        // and recommendation_date is stored too. For plain notes recommendation_date is never put,
        // so the insert leaves it at the column default.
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
        // A new UUID is generated on every call, so inserting the same content twice yields two
        // distinct notes.
        noteData.put("note_guid", UUID.randomUUID().toString());
        noteData.put("note_app_code", 6);
        noteData.put("note_version", getNotesVersion());

        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Like addNoteToExecution, but without activity_cd or booking_date.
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
     * Estimation notes carry typ_szac, rok_szac and nr_rapt instead of plan position and plan
     * type.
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
     * Order notes add nr_zlc to the execution-style columns but have no booking_date.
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
     * Compilation notes store both nr_zlc and nr_zes.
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
     * Sketch notes are always plain notes. note_user_type is set to the empty string, and
     * check_date uses today in "yyyy-MM-dd" (for example "2020-03-07") while note_add_date uses
     * the full "yyyy-MM-dd HH:mm:ss" timestamp taken from the same Date instance.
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
     * Convenience overload that stamps note_add_date with the current time in "yyyy-MM-dd
     * HH:mm:ss" and delegates to the full variant.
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
     * Full variant that takes note_add_date from the caller. Note the parameter order: noteAddDate
     * comes right after noteUserType.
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
        // A null collection date is written as an explicit SQL NULL, so the column is always
        // present in the insert.
        if (timberCollectionDate == null) {
            noteData.putNull("date_of_timber_collection");
        }
        else {
            noteData.put("date_of_timber_collection", timberCollectionDate);
        }
        sqlDB.insert("notesTable", null, noteData);
    }

    /**
     * Each edit method refreshes note_mod_date with the current time. Most use "yyyy-MM-dd
     * HH:mm:ss.SSS", for example "2020-03-07 14:05:09.123". editNoteToStorage omits the
     * milliseconds.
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
     * Unlike the other edits, the sketch edit leaves adress_forest untouched.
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
        // silp_status is stored as 1 or 0 because SQLite has no boolean type.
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
        // The update is skipped entirely once the note has a silp_nr, so a note already sent to
        // SILP keeps all its stored fields, including silp_status and silp_content, no matter what
        // the caller passes.
        if (!isNoteSentToSilp(nId)) {
            String whereClause = "note_id=\"" + nId + "\"";
            sqlDB.update("notesTable", updateValues, whereClause, null);
        }
    }

    /**
     * Returns true only when a row with this note_id exists and its silp_nr is not NULL. A missing
     * row counts as not sent, so a later update on it simply matches nothing.
     */
    private boolean isNoteSentToSilp(int nId) {
        Cursor readingCursor = null;
        String result = null;
        try {
            readingCursor = sqlDB.query("notesTable", new String[]{"silp_nr"}, "note_id=\"" + nId + "\"",
                    null, null, null, null);
            // Only the first matching row is read. The cursor is closed in the finally block even
            // if the query or read throws.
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
     * The storage edit rewrites the timber collection date in the same way as the insert: null
     * clears it to NULL.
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
        // ContentValues.put with a null String would also store NULL. putNull makes the clearing
        // explicit.
        if (timberCollectionDate == null) {
            updateValues.putNull("date_of_timber_collection");
        }
        else {
            updateValues.put("date_of_timber_collection", timberCollectionDate);
        }
        String whereClause = "note_id=\"" + nId + "\"";
        sqlDB.update("notesTable", updateValues, whereClause, null);
    }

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
     * The order edit does not touch plan_type_cd or activity_cd, so those keep the values they had
     * at insert.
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
     * The compilation edit rewrites activity_cd, nr_zlc and nr_zes, but leaves plan_type_cd as
     * stored.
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
}
