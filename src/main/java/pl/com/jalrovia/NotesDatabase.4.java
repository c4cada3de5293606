package pl.com.jalrovia;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.models.NoteModel;

/**
 * Class to manage local database operations (like CRUD).
 */
public class NotesDatabase {

    // OBSŁUGA MAGAZYNU notatek
    private SQLiteDatabase sqlDB;
    private final Context dbContext;

    // Pobiera wszystkie notatki z tej samej grupy (te same dane) co notatka o podanym id
    public ArrayList<NoteItemExtended> getNotes(int noteId, long userId) {
        // Reads the reference note first; its six field values become the match key for the whole
        // group below.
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
        // The values go in as bound arguments, so text with quotes matches exactly. noteType is an
        // int and is concatenated into the query.
        String selection = "adress_forest=? AND note_text=? AND note_add_date=?"
                + " AND check_date=? AND note_user_type=? AND note_type=" + noteType;
        String[] selectionArgs = {String.valueOf(forest), String.valueOf(text), String.valueOf(addDate),
                String.valueOf(checkDate), String.valueOf(userType)};
        // A group is every row equal to the reference note on all six key fields, the reference
        // row included.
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
        // Moving to the first row and stopping at isAfterLast also handles an empty cursor: the
        // loop body never runs.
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
        // The window runs from 90 days ago (exclusive) to today (inclusive). yyyy-MM-dd strings
        // sort in date order, so plain text comparison of check_date works. Example: on 2024-03-31
        // the bound is check_date > "2024-01-01".
        Calendar fromDate = Calendar.getInstance();
        fromDate.add(Calendar.DAY_OF_MONTH, -90);
        Calendar toDate = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String[] columns = {"note_id", "adress_forest", "note_text", "note_add_date", "check_date", "note_user_type",
                "note_type", "COUNT(*)", "note_save_date", "note_synchro_date", "realization_date", "silp_nr", "doc_nr",
                "silp_status"};
        // Only the current user's notes and unowned ones are shown: a NULL owner, a negative
        // owner, or an owner equal to userId.
        String selection = "check_date>\"" + format.format(fromDate.getTime()) + "\" AND check_date<=\""
                + format.format(toDate.getTime()) + "\" AND (note_owner IS NULL OR note_owner = " + userId
                + " OR note_owner < 0)";
        // Rows that agree on the grouped fields collapse into one item. COUNT(*) gives the group
        // size, and note_id comes from one row of that group.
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
        // Uses the same 90-day window as getAllNotes, but only recommendation types whose owner is
        // another positive user id. NULL and negative owners are left out here.
        String selection = "check_date>\"" + format.format(fromDate.getTime()) + "\" AND check_date<=\""
                + format.format(toDate.getTime()) + "\" AND "
                + NoteTypesSupport.prepareConditionToQueryRecommendation() + " AND note_owner != " + userId
                + " AND note_owner > 0";
        // The grouping is the same as in getAllNotes, so counts mean the same thing. Only the
        // order differs: newest check date first.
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
        // Each non-empty deeper part replaces the pattern and always includes all earlier parts
        // joined by "-". Example: parts "12", "", "3" give "%12--3%". If part 1 is empty, the
        // pattern stays empty.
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
        // A null status leaves out the send-status condition entirely. Any status other than
        // NOT_TO_SEND or TO_SEND gets the "both numbers present" branch.
        if (status != null) {
            if (status.equals(NoteModel.SilpSendStatus.NOT_TO_SEND)) {
                // A NULL silp_status counts as not to send.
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
        // Recommendation mode shows only other users' recommendations (positive owner, not the
        // current user). Normal mode shows unowned notes plus, when userId is positive, the user's
        // own notes and negative-owner notes.
        if (recommendationMode) {
            filteredQuery = query + "adress_forest like ? AND "
                    + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.") + " AND note_owner != " + userId
                    + " AND note_owner>0";
        } else {
            String ownerQuery = query + "adress_forest like ? AND (note_owner IS NULL ";
            // With userId 0 or less, only notes with a NULL owner are returned.
            if (userId > 0L) {
                filteredQuery = ownerQuery + " OR note_owner = " + userId + " OR note_owner < 0)";
            } else {
                filteredQuery = ownerQuery + ")";
            }
        }
        // The forest pattern is always the first bound argument, because "adress_forest like ?" is
        // always the first placeholder. Every later condition that adds a "?" must add its
        // argument in the same order.
        queryArgs.add("%" + forestPattern + "%");
        // The date is parsed and formatted again so the comparison uses the yyyy-MM-dd form. If
        // parsing fails, the stack trace is printed and that date bound is skipped without any
        // error.
        if (!dateFrom.isEmpty()) {
            try {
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
        // This filter relies on the notesTypes join added above, which happens only when noteType
        // is non-empty.
        if (!noteType.isEmpty()) {
            filteredQuery = filteredQuery + " and notesTypes.note_type=?";
            queryArgs.add(noteType);
        }
        if (!userType.isEmpty()) {
            filteredQuery = filteredQuery + " and note_user_type=?";
            queryArgs.add(userType);
        }
        // The option is compared with the localized resource strings, so it must be the same text
        // the UI offers. Any other value adds no condition.
        if (!recommendationOption.isEmpty()) {
            if (recommendationOption.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption1))) {
                filteredQuery = filteredQuery + " and " + NoteTypesSupport.prepareConditionToQueryRecommendation("notesTable.");
            }
            if (recommendationOption.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption2))) {
                // Option 2 also keeps notes with no type.
                filteredQuery = filteredQuery + " and (notesTable.note_type IS NULL OR "
                        + NoteTypesSupport.prepareConditionToQueryNote("notesTable.") + ")";
            }
        }
        if (!planYear.isEmpty()) {
            // The plan year is taken as the first four characters of plan_pos.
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
            // sub_stock_nr is split by position: the first 2 characters are the prefix, and
            // characters 3 to 8 are prefix-matched by the number. Example: "AB1234" with number
            // "12" matches.
            filteredQuery = filteredQuery + " and substr(sub_stock_nr, 1, 2) =?";
            queryArgs.add(subStockPrefix);
        }
        if (!subStockNr.isEmpty()) {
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
        if (!sentFilter.isEmpty()) {
            // "Sent" means note_synchro_date is set in recommendation mode and note_save_date is
            // set otherwise. Any other non-empty filter value only limits results to
            // recommendations.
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
            // The literal "nieprzypisane" (case-insensitive) selects rows with no owner name
            // instead of matching that text.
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
        // The grouping matches getAllNotes, so each item stands for a group and carries its
        // COUNT(*).
        String sortedQuery = filteredQuery
                + " GROUP BY adress_forest, note_text, note_add_date, check_date, note_user_type, notesTable.note_type, realization_date, realization_status, realization_note";
        // Sort orders 0 to 3 pick a column and direction. Any other value adds no ORDER BY, so the
        // row order is not fixed.
        if (sortOrder == 0) {
            sortedQuery = sortedQuery + " ORDER BY check_date ASC";
        } else if (sortOrder == 1) {
            sortedQuery = sortedQuery + " ORDER BY check_date DESC";
        } else if (sortOrder == 2) {
            sortedQuery = sortedQuery + " ORDER BY adress_forest ASC";
        } else if (sortOrder == 3) {
            sortedQuery = sortedQuery + " ORDER BY adress_forest DESC";
        }
        Cursor cursor = sqlDB.rawQuery(sortedQuery, queryArgs.toArray(new String[0]));
        ArrayList<NoteItem> notes = new ArrayList<>();
        int idIndex = cursor.getColumnIndex("note_id");
        int forestIndex = cursor.getColumnIndex("adress_forest");
        int textIndex = cursor.getColumnIndex("note_text");
        int addDateIndex = cursor.getColumnIndex("note_add_date");
        int checkDateIndex = cursor.getColumnIndex("check_date");
        int userTypeIndex = cursor.getColumnIndex("note_user_type");
        // The query selects notesTable.note_type, but the cursor reports the column under the bare
        // name note_type.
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
        // Normal mode: shows the user's own and unowned notes, not other users' recommendations.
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
        // Recommendation mode: shows only other owners' recommendations, and the sent filter
        // checks the sync date.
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

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The constructor takes the text before the type, which is the opposite of the column
            // order.
            TemplateItem si = new TemplateItem(
                    cursor.getInt(idIndex),
                    cursor.getString(textIndex),
                    cursor.getInt(typeIndex));

            notes.add(si);
        }

        cursor.close();     // закрыть курсор по завершении работы

        return notes;
    }
}
