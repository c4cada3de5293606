package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import pl.com.jalrovia.notetypes.NoteTypesSupport;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Data access for the notes database. Every method works on the open sqlDB handle, mostly on
 * notesTable, and closes each cursor it opens before returning.
 */
public class NotesDatabase
{
    private final Context dbContext;
    private SQLiteDatabase sqlDB;
    private static final String TAG = NotesDatabase.class.getSimpleName();
    
    // ZWRACA TRES DO EKSPORTU NA PODSTAWIE KONKRETNYCH PARAMETROW
    public ArrayList<NoteModel> getNotesForExport(
        final ArrayList<Integer> idLists,
        final Integer noteType,
        final int baseShift)
    {
        String rawOrCondition = "";
        if (idLists != null)
        {
            // The counter counts down so that only the last id closes the list with ")" and every
            // earlier one is followed by ",". For example, ids [3, 7] give "note_id IN (3,7)".
            int counter = idLists.size();
            String third = "note_id IN (";
            for (Integer id : idLists)
            {
                if (--counter == 0)
                {
                    third = third + String.valueOf((int) id) + ")";
                }
                else
                {
                    third = third + String.valueOf((int) id) + ",";
                }
            }
            // Each of the six columns is tested on its own against the values found in the
            // selected notes. The result is every note whose values all occur somewhere in that
            // set, which includes copies of a selected note that have other ids.
            final String noteprepar = "SELECT DISTINCT F.note_id FROM notesTable AS F WHERE F.adress_forest IN ( SELECT adress_forest FROM notesTable WHERE "
                + third + ") AND F.note_text IN ( SELECT note_text FROM notesTable WHERE " + third
                + ") AND F.note_add_date IN ( SELECT note_add_date FROM notesTable WHERE " + third
                + ") AND F.check_date IN ( SELECT check_date FROM notesTable WHERE " + third
                + ") AND F.note_user_type IN ( SELECT note_user_type FROM notesTable WHERE " + third
                + ") AND F.note_type IN ( SELECT note_type FROM notesTable WHERE " + third + ")";
            Log.d(TAG, noteprepar);
            final Cursor cur = this.sqlDB.rawQuery(noteprepar, null);
            int loop = 0;
            final StringBuilder stringBuilder = new StringBuilder("note_id IN (");
            // This is the same countdown as above, run over the cursor rows, so the last returned
            // id closes the list with ")".
            for (loop = cur.getCount(), cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
            {
                if (--loop == 0)
                {
                    stringBuilder.append(cur.getInt(0) + ")");
                }
                else
                {
                    stringBuilder.append(cur.getInt(0) + ",");
                }
            }
            rawOrCondition = "" + stringBuilder.toString();
        }
        // formowanie warunku type_note
        if (noteType != null)
        {
            if (!rawOrCondition.isEmpty())
            {}
            if (baseShift == 0)
            {
                rawOrCondition = "note_type=\"" + noteType + "\"";
            }
            else
            {
                // baseShift 1 matches the shifted type code, which is noteType plus the number of
                // note types. For example, with 5 types and noteType 2, it matches note_type "7".
                // Any other non-zero baseShift matches both the shifted and the plain code.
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
        // Only baseShift 0 and 1 add the extra type filter from NoteTypesSupport. For any other
        // value, the clause is left as built above.
        if (baseShift == 0)
        {
            // " AND " is added only when a condition already exists, so the filter can also stand
            // alone as the whole clause.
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
        // An empty clause is passed through as is, and then no row filter is applied.
        final String whereClause = rawOrCondition;
        Log.d(TAG, rawOrCondition);
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, (String[])null, (String)null, (String)null, (String)null);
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
        try
        {
            // The scan walks the cursor from the first row until it passes the last. An empty
            // result leaves arrSND empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                final int iddnote = cursor.getInt(iNoteID);
                final String adres = cursor.getString(iAddres);
                final String notetxt = cursor.getString(iNoteText);
                // An empty or NULL date string gives a null Date instead of a parse attempt. A
                // non-empty string that does not fit the pattern throws ParseException and ends
                // the whole loop.
                final Date checkdate = (!StringUtils.isNullOrEmpty(cursor.getString(iCheckdate)))
                    ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iCheckdate)) : null;
                final Date notedate = (!StringUtils.isNullOrEmpty(cursor.getString(iNoteAdddate)))
                    ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(cursor.getString(iNoteAdddate)) : null;
                final Date noteModdate = (!StringUtils.isNullOrEmpty(cursor.getString(iNoteModdate)))
                        ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(cursor.getString(iNoteModdate)) : null;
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
                    ? new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(cursor.getString(iNoteSaveDate)) : null;
                // The synchro date goes through the shared parseSimpleDateFormat helper, unlike
                // the inline parses around it.
                final Date noteSynchroDate = parseSimpleDateFormat(cursor.getString(iNoteSynchroDate));
                final String notGUID = cursor.getString(iNoteGUID);
                final Date recommendationDate = (!StringUtils.isNullOrEmpty(cursor.getString(iRecommendationDate)))
                        ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iRecommendationDate)) : null;
                final Date realizationDate = (!StringUtils.isNullOrEmpty(cursor.getString(iRealizationDate)))
                        ? new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(iRealizationDate)) : null;
                final String realizationStatus = cursor.getString(iRealizationStatus);
                final String realizationNote = cursor.getString(iRealizationNote);
                // silpStatus is true only for the stored value 1. Every other value, NULL
                // included, gives false.
                final Boolean silpStatus = cursor.getInt(iSilpStatus) == 1;
                final String silpContent = cursor.getString(iSilpContent);
                // The isNull check keeps a missing silp_nr as null; getInt alone would give a
                // number in its place.
                final Integer silpNr = cursor.isNull(iSilpNr) ? null : cursor.getInt(iSilpNr);
                final String docNr = cursor.getString(iDocNr);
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
            // The exception is swallowed here. The caller gets the rows built before the failing
            // one, with no sign that any were skipped.
            pex.printStackTrace();
        }
        // The cursor is closed after the catch, so it is closed on both the normal path and the
        // ParseException path.
        cursor.close();
        return arrSND;
    }


    // ZWRACA TRES ADRESY
    public ArrayList<String> getAddress(final boolean viewForeignNotes, final long ownerID)
    {
        final String whereClause;
        // With viewForeignNotes set, only notes of other positive owners are shown. Otherwise the
        // method shows notes with no owner, notes of ownerID, and notes with a negative owner.
        if (viewForeignNotes)
        {
            whereClause = "note_owner != " + ownerID + " AND note_owner > 0";
        }
        else
        {
            whereClause = "note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final String[] columnNames = { "adress_forest" };
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, (String[])null, (String)null, (String)null, (String)null);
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
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, (String[])null, (String)null, (String)null, (String)null);
        final ArrayList<String> adresList = new ArrayList<String>();
        final int iAddress = cursor.getColumnIndex("plan_pos");
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // NULL plan_pos rows are skipped. A non-null value shorter than four characters makes
            // substring throw. For example, "ABCD12" adds "ABCD" once, however many rows share it.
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
        final Cursor cursor = this.sqlDB.query("notesTable", columnNames, whereClause, (String[])null, (String)null, (String)null, (String)null);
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
        // year must not be null. When it is empty, no year filter is used. The LIKE comparison
        // lets % and _ in year act as wildcards.
        if (year.length() != 0)
        {
            // The trailing AND joins the owner condition added below. That condition is wrapped in
            // parentheses so its OR does not escape the year test.
            pozsql = " SELECT DISTINCT plan_pos from notesTable where substr(plan_pos, 1, 4) like ? AND";
            args = new String[]{ year };
        }
        else
        {
            pozsql = " SELECT DISTINCT plan_pos from notesTable WHERE";
        }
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
            // There are no parentheses here because this is the only condition in the WHERE
            // clause.
            diamsql = diamsql + " WHERE note_owner IS NULL OR note_owner = " + ownerID + " OR note_owner < 0";
        }
        final Cursor cursor = this.sqlDB.rawQuery(diamsql, (String[])null);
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
        // diam must not be null. When it is empty, all notes are used.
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
        this.sqlDB.delete("notesTable", where, (String[])null);
    }

    /**
     * Deletes every note whose six fields all equal the given values. String.valueOf turns a null
     * argument into the text "null", so a null never matches a SQL NULL column.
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
     * Deletes the listed recommendations inside one transaction. The deletes are committed
     * together only if no SQLException escapes the loop.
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
                // Either branch removes only notes that were saved locally and have not been
                // synchronized yet. Synchronized notes are left in place.
                if (disabledRecommendation.getOwnerId() == 0)
                {
                    // owner 0: the note is matched regardless of its owner
                    sqlDB.delete("notesTable", "note_guid = ? AND ("
                            + "note_save_date IS NOT NULL AND note_synchro_date IS NULL )",
                        new String[]{disabledRecommendation.getNoteUuid()});
                }
                else
                {
                    // A note matches when its owner is the given id or the same id negated. For
                    // example, owner 12 matches note_owner 12 and -12.
                    sqlDB.delete("notesTable", "note_guid = ? AND ("
                            + "note_owner = ? OR note_owner =?) "
                            + "AND (note_save_date IS NOT NULL AND note_synchro_date IS NULL )",
                        new String[]{disabledRecommendation.getNoteUuid(), String.valueOf(disabledRecommendation.getOwnerId()),
                            String.valueOf(disabledRecommendation.getOwnerId() * (-1L))});
                }
            }
            // setTransactionSuccessful is reached only when every delete ran. An SQLException
            // skips it, so endTransaction ends the transaction without it being marked successful.
            setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            // The SQLException is logged and not rethrown, so callers cannot tell whether the
            // deletes happened.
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
        this.sqlDB.delete("templatesTypesTable", (String)null, (String[])null);
        initialValuesForGeneralTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_general));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForGeneralTempType);
        final ContentValues initialValuesForDescriptionTempType = new ContentValues();
        initialValuesForDescriptionTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_description));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForDescriptionTempType);
        final ContentValues initialValuesForPlansTempType = new ContentValues();
        initialValuesForPlansTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_plans));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForPlansTempType);
        final ContentValues initialValuesForWoodTempType = new ContentValues();
        initialValuesForWoodTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_wood));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForWoodTempType);
        final ContentValues initialValuesForExecutionTempType = new ContentValues();
        initialValuesForExecutionTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_execution));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForExecutionTempType);
        final ContentValues initialValuesForProjectTempType = new ContentValues();
        initialValuesForProjectTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_project));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForProjectTempType);
        final ContentValues initialValuesForTheOrderTempType = new ContentValues();
        initialValuesForTheOrderTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_order));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForTheOrderTempType);
        final ContentValues initialValuesForPartListTempType = new ContentValues();
        initialValuesForPartListTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_compilation));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForPartListTempType);
        final ContentValues initialValuesForEstimationTempType = new ContentValues();
        initialValuesForEstimationTempType.put("templateType_text", this.dbContext.getString(R.string.database_type_estimation));
        this.sqlDB.insert("templatesTypesTable", (String)null, initialValuesForEstimationTempType);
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
     * Checks whether any note references the given forest sketch id. A null id is written into the
     * query as the text "null".
     */
    public boolean isNoteExist(final Long forestSketchId)
    {
        final Cursor cursor = this.sqlDB.rawQuery("SELECT count(*) FROM notesTable WHERE forest_sketch_id=\"" + forestSketchId
                + "\" ", (String[])null);
        int cursor_int = 0;
        cursor.moveToFirst();
        cursor_int = cursor.getInt(0);
        cursor.close();
        return cursor_int > 0;
    }
    
    /**
     * Stores the sync time as epoch milliseconds in notesMetadata. timestamp must not be null.
     */
    public void setMyRecommendationsLastSyncTimestamp(Date timestamp)
    {
        ContentValues cv = new ContentValues();
        cv.put("myRecommendationsLastSync", Long.valueOf(timestamp.getTime()));

        // A stored value equal to Date(1) is read as "no metadata row yet", so a row is inserted.
        // Otherwise every row in notesMetadata is updated, because no WHERE clause is given.
        if (getMyRecommendationsLastSyncTimestamp().compareTo(new Date(1L)) == 0)
        {
            sqlDB.insert("notesMetadata", null, cv);
        }
        else
        {
            sqlDB.update("notesMetadata", cv, null, null);
        }
    }


}
