package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.models.NoteModel;

/**
 * Wraps the notes SQLite database. open() must run before any other method, because until then
 * sqlDB is null.
 */
public class NotesDatabase {
    private DBHelper dbHelper;
    private SQLiteDatabase sqlDB;
    private final Context dbContext;

    /**
     * Opens the database writable so the same handle can serve both reads and updates.
     */
    public NotesDatabase open() throws SQLException {
        dbHelper = new DBHelper(dbContext);
        sqlDB = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and with it the database handle from open(). Calling this before open()
     * throws because dbHelper is still null.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Moves saved recommendations from the role id to the user id only when some exist, the user
     * owns none yet and the role owns some. If the user already has recommendations, nothing is
     * moved, so repeat calls leave the data as it is.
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

    private boolean notesContainsRecommendationsOfUser(long userId) {
        boolean contain = false;
        Cursor cur = null;
        try {
            // Counts recommendations that have a save date and belong to the given owner id. This
            // works for a user id or a role id, since both are stored in note_owner.
            String menuQuery = "SELECT COUNT(*) FROM " +
                    "notesTable" +
                    " WHERE " +
                    "note_save_date" + " IS NOT NULL AND " +
                    NoteTypesSupport.prepareConditionToQueryRecommendation() +
                    " AND ( " +
                    "note_owner" + " =? OR " +
                    "note_owner" + " =?" +
                    " );";

            // The same id is bound to both placeholders because the query compares note_owner
            // twice.
            String[] queryParams = new String[]{String.valueOf(userId),
                    String.valueOf(userId)};
            cur = sqlDB.rawQuery(menuQuery,
                    queryParams);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                long count = cur.getLong(0);
                if (count > 0) {
                    contain = true;
                }
            }
        } finally {
            // cur is only null if building the query or rawQuery throws. In that case close()
            // throws a NullPointerException that hides the original exception.
            cur.close();
        }

        return contain;
    }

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
            // As in the owner check above, a failing rawQuery leaves cur null, and this call then
            // throws instead.
            cur.close();
        }

        return contain;
    }


    /**
     * Loads the fields needed to send the given notes to SILP and stamps each one with docNr. The
     * rows come back in database order, not in the order of noteIds, and ids that match no note
     * are skipped.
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
            // Drops the trailing comma, e.g. three ids give "?,?,?". An empty noteIds list leaves
            // the builder empty and setLength(-1) throws, so callers must pass at least one id.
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
     * Records docNr and the SILP id on each note, one update per item. It runs without a
     * transaction, so if it fails partway, the earlier notes are already marked.
     */
    public void setNotesSentToSilp(List<NoteItemToSilp> noteItems, Integer silpId, String docNr) {
        for (NoteItemToSilp noteItem : noteItems) {
            ContentValues values = new ContentValues();
            values.put("doc_nr", docNr);
            values.put("silp_nr", silpId);
            sqlDB.update("notesTable", values, "note_id" + "= ?", new String[]{String.valueOf(noteItem.noteId)});
        }
    }

    public List<String> getUnitIdOfNotes(List<NoteItemToSilp> noteItems) {
        StringBuilder query = new StringBuilder();
        // Builds the unit id from two two-character parts of the forest address, characters 1-2
        // and 4-5, skipping the separator at position 3. For example, an address starting "12-34"
        // gives "1234". DISTINCT keeps one entry per unit.
        query.append("SELECT DISTINCT SUBSTR(" + "adress_forest" + ", 1, 2) || SUBSTR(" + "adress_forest" + ", 4, 2) FROM " + "notesTable");
        query.append(" WHERE " + "note_id" + " IN (");

        String[] args = new String[noteItems.size()];

        for (int i = 0; i < noteItems.size(); i++) {
            args[i] = String.valueOf(noteItems.get(i).noteId);
            query.append("?,");
        }
        // Drops the comma after the last placeholder. With no items it removes the "(" instead,
        // leaving "IN )", which SQLite rejects, so at least one item is needed.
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

    public NotesDatabase(Context dbContext) {
        this.dbContext = dbContext;
    }

    public void addStatus(String statusText) {
        ContentValues values = new ContentValues();
        values.put("status_text", statusText);
        sqlDB.insert("statusTable", null, values);
    }

    /**
     * Reads the first row only. An empty table makes getString throw, because moveToFirst fails
     * and the cursor has no row.
     */
    public String getNoteWithoutRemarks() {
        String[] columns = {"notewithoutremarks_content"};
        Cursor cursor = sqlDB.query("notewithoutremarks", columns, null, null, null, null, null);
        cursor.moveToFirst();
        String content = cursor.getString(cursor.getColumnIndex("notewithoutremarks_content"));
        cursor.close();
        return content;
    }

    public void setNoteWithoutRemarks(String content) {
        ContentValues values = new ContentValues();
        values.put("notewithoutremarks_content", content);
        // Only the row with id 1 is updated. If that row does not exist, nothing is written and no
        // error is raised.
        sqlDB.update("notewithoutremarks", values, "notewithoutremarks_id=1", null);
    }

    /**
     * A note uses the type's note id. A recommendation uses the type's recommendation id and also
     * stores its date. Every insert gets a fresh GUID, app code 6 and the current notes version.
     */
    public void addNoteToOpisTaksacyjny(String forestAddress, String noteText, String checkDate, String userType,
            boolean isNote, String recommendationDate) {
        ContentValues values = new ContentValues();
        values.put("adress_forest", forestAddress);
        values.put("note_text", noteText);
        values.put("check_date", checkDate);
        values.put("note_user_type", userType);
        if (isNote) {
            values.put("note_type", Integer.valueOf(NoteType.OPIS_TAKSACYJNY.noteTypeId));
        } else {
            values.put("note_type", NoteType.OPIS_TAKSACYJNY.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("note_guid", UUID.randomUUID().toString());
        values.put("note_app_code", Integer.valueOf(6));
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    /**
     * Same layout as the other add methods, with the sketch id added. A null sketchId stores SQL
     * NULL.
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
            values.put("note_type", Integer.valueOf(NoteType.SZKICE.noteTypeId));
        } else {
            values.put("note_type", NoteType.SZKICE.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("note_guid", UUID.randomUUID().toString());
        values.put("note_app_code", Integer.valueOf(6));
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    /**
     * silpStatus is stored as 1 or 0, which matches the == 1 test that getNotes uses when reading
     * it back.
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
            values.put("note_type", Integer.valueOf(NoteType.PLANY.noteTypeId));
        } else {
            values.put("note_type", NoteType.PLANY.recommendationTypeId);
            values.put("recommendation_date", recommendationDate);
        }
        values.put("silp_status", Integer.valueOf(silpStatus ? 1 : 0));
        values.put("silp_content", silpContent);
        values.put("plan_pos", planPos);
        values.put("plan_type_cd", planTypeCd);
        values.put("measure_cd", measureCd);
        values.put("note_guid", UUID.randomUUID().toString());
        values.put("note_app_code", Integer.valueOf(6));
        values.put("note_version", getNotesVersion());
        sqlDB.insert("notesTable", null, values);
    }

    public void addTemplate(String templateText, int templateType) {
        ContentValues values = new ContentValues();
        values.put("template_text", templateText);
        values.put("template_type", Integer.valueOf(templateType));
        sqlDB.insert("templatesTable", null, values);
    }

    /**
     * Assumes a matching note exists. With no match, getInt on the empty cursor throws. When
     * several notes match, the first row wins.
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

    public ArrayList<String> getNoteRecommendationOwners(boolean otherUsers, long userId) {
        String[] columns = {"note_owner_name"};
        // userId is a long and is concatenated directly into the SQL, so it cannot carry quotes.
        // Negative or null owners count as the user's own, and the same rule is used in getNotes.
        String condition = NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner_name IS NOT NULL ";
        String selection = otherUsers ? condition + " AND note_owner != " + userId + " AND note_owner > 0"
                : condition + " AND (note_owner IS NULL OR note_owner = " + userId + " OR note_owner < 0)";
        // The first argument true makes the query DISTINCT, so each name appears once.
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

    public ArrayList<String> getNoteRecommendationResponders(boolean otherUsers, long userId) {
        String[] columns = {"note_responder_name"};
        String condition = NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_responder_name IS NOT NULL ";
        String selection = otherUsers ? condition + " AND note_owner != " + userId + " AND note_owner > 0"
                : condition + " AND (note_owner IS NULL OR note_owner = " + userId + " OR note_owner < 0)";
        Cursor cursor = sqlDB.query(true, "notesTable", columns, selection, null, null, null, null, null);
        ArrayList<String> responders = new ArrayList<>();
        // Unlike getNoteRecommendationOwners, the "unassigned" entry is added for both the own
        // list and the other-users list.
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

    public int getStatus(String statusText) {
        String[] columns = {"status_id", "status_text"};
        Cursor cursor = sqlDB.query("statusTable", columns, "status_text=?",
                new String[]{String.valueOf(statusText)}, null, null, null);
        // -1 when no status has this text
        int statusId = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status_id")) : -1;
        cursor.close();
        return statusId;
    }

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
     * LinkedHashMap keeps the order in which the database returned the rows, whereas the HashMap
     * overload above does not keep any order.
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
     * Assumes the type exists. An unknown id makes getString throw on the empty cursor.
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
     * Assumes the text exists. An unknown text makes getInt throw.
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

    public ArrayList<NoteItemExtended> getNotes(String forestAddress, long userId) {
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "note_save_date", "note_synchro_date", "COUNT(*)", "note_owner", "realization_date",
                "silp_nr", "doc_nr", "silp_status"};
        // Grouping merges duplicate notes that share the listed fields. COUNT(*) gives the size of
        // each group, and the other columns come from an arbitrary row of the group. Newest check
        // date first.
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
     * There is no grouping here, so every row is passed with a count of 1, and SILP status is
     * fixed to NOT_TO_SEND.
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
}
