package pl.com.jalrovia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class NotesDatabase {

    private SQLiteDatabase sqlDB;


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
            // Builds a selection that compares note_id with a double-quoted value. SQLite reads a
            // double-quoted token as an identifier when it names a column and as a string literal
            // otherwise, so here it is matched as text against the integer key.
            cursor = sqlDB.query("notesTable", columns, "note_id" + "=\"" + p_index + "\"", null, null, null, null);

            // The return value is ignored. If no row matches, the getters below are called on an
            // empty cursor and throw, and that exception is not a ParseException, so it is not
            // caught here.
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
            // Date-only columns use "yyyy-MM-dd". A stored value that does not start with that
            // shape throws ParseException, and the whole call then returns null.
            check_date = cursor.getString(colId_check_date) != null ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_check_date)) : null;
            // "hh" is the 1-12 clock-hour field. With no am/pm marker in the pattern, "2020-01-05
            // 00:30:00" parses to half past midnight, but "13:00:00" only parses because
            // SimpleDateFormat is lenient by default.
            note_add_date = cursor.getString(colId_note_add_date) != null ?

                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")

                            .parse(cursor.getString(colId_note_add_date)) : null;
            note_mod_date = cursor.getString(colId_note_mod_date) != null ?

                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")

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

            note_save_date = cursor.getString(colId_note_save_date) != null ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(cursor.getString(colId_note_save_date)) : null;
            // Unlike the other timestamps, the sync date goes through parseSimpleDateFormat. An
            // empty or unparsable value gives null instead of aborting the whole note, and the
            // SYNC_CORRUPTED marker gives a far-future date.
            note_synchro_date = parseSimpleDateFormat(cursor.getString(colId_note_synchro_date));
            note_guid = cursor.getString(colId_note_guid);
            // Recommendation and realization dates treat an empty string like NULL. check_date and
            // date_of_timber_collection only test for null, so an empty string there throws
            // ParseException and the method returns null.
            recommendation_date = cursor.getString(colId_recommendation_date) != null && !cursor.getString(colId_recommendation_date).isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_recommendation_date)) : null;
            realization_date = cursor.getString(colId_realization_date) != null && !cursor.getString(colId_realization_date).isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(colId_realization_date)) : null;
            realization_status = cursor.getString(colId_realization_status);
            realization_note = cursor.getString(colId_realization_note);

            // Only the integer 1 counts as true. A NULL column reads as 0 and yields false.
            Boolean is_silp = cursor.getInt(colId_silp_status) == 1;
            silp_content = cursor.getString(colId_silp_content);
            // The value is read only when the column is non-NULL, so a missing silp_nr stays null
            // instead of becoming 0.
            silp_nr = cursor.isNull(colId_silp_nr) ? null : cursor.getInt(colId_silp_nr);
            doc_nr = cursor.getString(colId_doc_nr);

            // getLong returns 0 for a NULL column, so a note with no sketch gets 0 here, not null,
            // even though the field is a Long.
            forest_sketch_id = cursor.getLong(colId_forest_sketch_id);

            long owner = cursor.getLong(colId_note_owner);
            String owner_name = cursor.getString(colId_note_owner_name);
            String responder_name = cursor.getString(colId_note_responder_name);
            date_of_timber_collection = cursor.getString(colId_date_of_timber_collection) != null ?

                    new SimpleDateFormat("yyyy-MM-dd")

                            .parse(cursor.getString(colId_date_of_timber_collection)) : null;


            // The argument order must follow the NoteModel constructor exactly. Many neighbours
            // share a type, such as the three floats, the dates and the strings, so a swap still
            // compiles.
            return new NoteModel(id, forest_address, note_text, check_date, note_add_date, note_mod_date, note_type, note_user_type, plan_pos, plan_type_cd, measure_cd, stock_nr, orig_document_nr, sub_stock_nr, begin_qty, stock_qty, control_qty, control_lenght, control_width, control_height, activity_cd, booking_date, typ_szac, rok_szac, nr_rapt, nr_zlc, nr_zes, art_nr, note_save_date, note_synchro_date, note_guid, recommendation_date, realization_date, realization_status, realization_note, is_silp, silp_content, silp_nr, doc_nr, forest_sketch_id, owner, owner_name, responder_name, date_of_timber_collection);


        } catch (ParseException e) {
            // Any unparsable date ends up here. The exception is only printed, and the method
            // falls through to return null.
            e.printStackTrace();
        } finally {
            // If query throws, cursor is still null here, and this line throws a
            // NullPointerException that replaces the original exception.
            cursor.close();
        }

        return null;

    }


    /**
     * Parses a "yyyy-MM-dd hh:mm:ss" timestamp. Null and empty input give null without attempting
     * a parse.
     */
    private Date parseSimpleDateFormat(String valueToParse) {
        try {
            if (StringUtils.isNullOrEmpty(valueToParse)) return null;

            return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(valueToParse);
        } catch (ParseException e) {
            // A sync date marked as corrupted maps to the latest possible date
            if (!StringUtils.isNullOrEmpty(valueToParse) && valueToParse.equalsIgnoreCase("SYNC_CORRUPTED"))
                return new Date(Long.MAX_VALUE);
            // Text that is neither parsable nor the corrupted marker is dropped as null, with no
            // error reported.
            return null;
        }
    }

    /**
     * Convenience overload that exports by a list of ids and passes no single id.
     */
    public ArrayList<NoteModel> getNotesForExport(ArrayList<Integer> p_ids, int exportSelectedMode) {
        return getNotesForExport(p_ids, null, exportSelectedMode);
    }

    /**
     * Convenience overload that exports one note. The id is boxed and passed in the single-id
     * slot, with no list.
     */
    public ArrayList<NoteModel> getNotesForExport(int noteId, int exportSelectedMode) {
        return getNotesForExport(null, Integer.valueOf(noteId), exportSelectedMode);
    }

}
