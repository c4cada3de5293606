/*
 * Builds a spreadsheet of notes read from NotesDatabase and hands the finished file to a share
 * picker. onPreExecute shows a progress dialog on the UI thread. doInBackground loads the notes
 * either for an id list or for a numeric range, lays them out in one jxl sheet and returns SUCCESS
 * or FAILED. onPostExecute then opens the picker or shows a toast. The fields entries and file are
 * filled in doInBackground, and file is read again in onPostExecute, so the task relies on
 * AsyncTask running these callbacks in that order.
 */
package pl.com.jalrovia;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Exports the selected notes to a spreadsheet file in the external cache on a background thread,
 * then offers the file through a share picker. The progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute on both success and failure while the activity is alive.
 */
public class ExportAsyncTask extends AsyncTask<Integer, Void, ExportResult> {

    /**
     * Stays null until onPreExecute creates it; onPostExecute calls isShowing on it, so it depends
     * on onPreExecute having run first.
     */
    private ProgressDialog mSaveProgress = null;

    /**
     * Pattern for the check, timber collection and realization date cells: year, month and day
     * separated by dashes.
     */
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Passed to the share picker under the key fileMimePicker, together with the file path.
     */
    private static final String MIME_EXCEL = "application/zip";
    /**
     * Serves as the UI context for the dialog, strings and fragment manager, and supplies the
     * external cache directory; it is held for the task's whole lifetime.
     */
    AppCompatActivity activity;
    /**
     * Filled in doInBackground; every column scan and every data row reads it, and sheet row i +
     * offset + 1 holds entries.get(i).
     */
    ArrayList<NoteModel> entries = null;
    /**
     * Set in doInBackground once the temp directory exists, and read in onPostExecute to build the
     * share arguments.
     */
    File file = null;
    String fileName;

    /**
     * When true, title rows go above the table, the table header moves from row 0 to row 10, and
     * signature rows are added below the data.
     */
    boolean isHeader;
    /**
     * When true, each column scan stops at the first note and the column is written even if no
     * note has a value for it.
     */
    boolean isAllColumns;
    /**
     * Zero selects export by the ids in list. Any other value is passed to the database as the
     * range and also makes noteRangeHeader the sheet name.
     */
    int noteRange;
    /**
     * Passed to both database queries. When zero, the recommendation date column and the
     * five-column recommendation group are left out.
     */
    int noteCharacter;
    /**
     * Sheet name, used only when noteRange is not zero.
     */
    String noteRangeHeader;
    /**
     * Note ids exported when noteRange is zero; an empty list yields no rows.
     */
    ArrayList<Integer> list;
    /**
     * Chooses between two header texts for the date and content columns, and adds the status
     * column when true.
     */
    boolean isAppVersionFull;


    /**
     * Only stores the options; nothing is opened or read until the task executes.
     */
    ExportAsyncTask(AppCompatActivity activity, String fileName, ArrayList<Integer> list, int noteRange,
                    boolean isHeader, boolean isAllColumns, int noteCharacter, String noteRangeHeader, boolean isAppVersionFull) {
        this.activity = activity;
        this.fileName = fileName;
        this.noteRange = noteRange;
        this.isHeader = isHeader;
        this.isAllColumns = isAllColumns;
        this.noteCharacter = noteCharacter;
        this.list = list;
        this.noteRangeHeader = noteRangeHeader;
        this.isAppVersionFull = isAppVersionFull;
    }

    @Override
    protected void onPreExecute() {
        // Built on the activity so it appears over its window; it is created before doInBackground
        // starts.
        mSaveProgress = new ProgressDialog(activity);
        mSaveProgress.setMessage(activity.getText(R.string.export_progress));
        // Neither the back key nor an outside tap closes it, so it stays up until onPostExecute
        // dismisses it.
        mSaveProgress.setCancelable(false);
        mSaveProgress.setCanceledOnTouchOutside(false);
        mSaveProgress.show();
        super.onPreExecute();
    }

    @Override
    protected ExportResult doInBackground(Integer... ints) {
        // The database receives the application context rather than the activity.
        Context appContext = activity.getApplication().getApplicationContext();

        NotesDatabase db = new NotesDatabase(appContext);

        db.open();

        // With noteRange 0 the id list drives the query. An empty list skips the database call and
        // leaves entries empty.
        if (noteRange == 0) {
            if (!list.isEmpty()) {
                entries = new ArrayList<>(db.getNotesForExport(list, noteCharacter));
            } else entries = new ArrayList<>();

        } else {
            // Any nonzero range is passed through unchanged, together with noteCharacter.
            entries = new ArrayList<>(db.getNotesForExport(noteRange, noteCharacter));
        }


        // Closed before any file work, so the database is not held open while the sheet is built.
        db.close();

        try {

            // create temporary file; getExternalCacheDir can return null when external storage
            // is unavailable, and the export then fails.
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir == null) return ExportResult.FAILED;
            // Only this subdirectory of the external cache is cleared and reused.
            String tempFileDirectory = cacheDir.getAbsolutePath() + "/TemporaryExcelFiles";
            File tempDir = new File(tempFileDirectory);
            // Earlier exports in this directory are removed first, so afterwards it holds only the
            // file written now.
            FileHelper.deleteDirectoryWithContent(tempDir);
            tempDir.mkdirs();
            // mkdirs also returns false when the directory already exists, so success is checked
            // with exists instead.
            if (!tempDir.exists()) return ExportResult.FAILED;

            // fileName is used exactly as given, relative to the temp directory.
            file = new File(tempDir, fileName);

            // Every cell added below goes into this workbook; it reaches the file only through
            // write and close at the end of the try block.
            WritableWorkbook workbook = Workbook.createWorkbook(file);


            // The workbook has one sheet, at index 0, named from a string resource for id-list
            // exports or from noteRangeHeader for range exports.
            WritableSheet sheet = workbook.createSheet(noteRange == 0 ?

                    activity.getString(R.string.export_note_list) : noteRangeHeader, 0);
            // Header style: bold white 12-point Times on a green background, centred in both
            // directions and wrapped.
            WritableFont headerFont = new WritableFont(WritableFont.TIMES, 12);
            headerFont.setColour(Colour.WHITE);
            headerFont.setBoldStyle(WritableFont.BOLD);
            // Data rows alternate fonts: even indexes i use greenFormat and odd ones use
            // blackFormat.
            WritableFont green10ptFont = new WritableFont(WritableFont.TIMES, 10);
            green10ptFont.setColour(Colour.GREEN);
            WritableFont black10ptFont = new WritableFont(WritableFont.TIMES, 10);

            headerFont.setColour(Colour.WHITE);


            WritableCellFormat TEMPLATEHEADER;

            TEMPLATEHEADER = new WritableCellFormat(headerFont);
            TEMPLATEHEADER.setBackground(Colour.GREEN);
            TEMPLATEHEADER.setAlignment(Alignment.CENTRE);
            TEMPLATEHEADER.setVerticalAlignment(VerticalAlignment.CENTRE);
            TEMPLATEHEADER.setWrap(true);
            WritableCellFormat greenFormat = new WritableCellFormat(green10ptFont);


            WritableCellFormat blackFormat = new WritableCellFormat(black10ptFont);


            ArrayList<Integer> typeOfNote = new ArrayList<Integer>();
            Iterator<NoteModel> it = entries.iterator();
            while (it.hasNext()) {
                NoteModel nm = it.next();
                if (!typeOfNote.contains(nm.getNoteType())) {
                    typeOfNote.add(nm.getNoteType());
                }
            }


            // Used for the title, the forest address summary, the protocol line and the signature
            // rows.
            WritableFont bold12ptFont = new WritableFont(WritableFont.TIMES, 12);
            bold12ptFont.setColour(Colour.BLACK);
            bold12ptFont.setBoldStyle(WritableFont.BOLD);
            WritableCellFormat boldFormatCenter = new WritableCellFormat(bold12ptFont);
            boldFormatCenter.setAlignment(Alignment.CENTRE);

            // Scratch string reused for every header text and, in the title block, for the joined
            // address prefixes.
            String cellText = "";
            Label label;
            // Row of the table header. Data rows start one row below it, so entry i lands at row i
            // + offset + 1.
            int offset = 0;
            String str = activity.getString(R.string.export_controlt_results);
            // The title label is created here but added to the sheet only when isHeader is true.
            label = new Label(0, 3, str, boldFormatCenter);
            // Starts true; a scan may set it to false only when its column is to be written, and
            // each writing block sets it back to true, so it is true again before the next scan.
            boolean isFilled = true;

            if (isHeader) {
                offset = 10;
                // Title row 3 and address summary row 5 each span columns 0 to 5.
                sheet.mergeCells(0, 3, 5, 3);
                sheet.mergeCells(0, 5, 5, 5);
                sheet.addCell(label);

                ArrayList<String> stringArrayList = new ArrayList<String>();
                for (NoteModel model : entries) {
                    String st = "";
                    // Forest addresses that are null or shorter than 10 characters are skipped. Only
                    // their first 10 characters are used, and each distinct prefix is listed once.
                    if (model.getAddressForest() == null || model.getAddressForest().length() < 10) continue;
                    if (!stringArrayList.contains(st = model.getAddressForest().substring(0, 10)))
                        stringArrayList.add(model.getAddressForest().substring(0, 10));
                }
                // j counts down so the separator is left off after the last prefix. For example,
                // prefixes A and B give j = 1, then j = 0, producing the text "A, \tB".
                int j = stringArrayList.size();
                for (String list : stringArrayList) {
                    cellText = (--j == 0) ? cellText + list : cellText + list + ", \t";
                }
                // If no note has an address of at least 10 characters, an empty text is written
                // here.
                sheet.addCell(new Label(0, 5, cellText, boldFormatCenter));

                str = activity.getString(R.string.export_protocol_nr);

                // Protocol number label at row 8, column 0, with the export_comas text beside it
                // in column 1.
                sheet.addCell(new Label(0, 8, str, boldFormatCenter));

                str = activity.getString(R.string.export_comas);

                sheet.addCell(new Label(1, 8, str, boldFormatCenter));
            }


            // Starts at 0 for the address column. With no entries, no scan loop runs, so k never
            // moves from 0.
            int k = 0;

            // A column is written when some note has a value for it, or always when all columns are requested;
            // the column index is advanced before each column after the first one.
            for (NoteModel model : entries) {
                // The address column is written when any note has an address, or always when all
                // columns are requested. It is always column 0.
                if (model.getAddressForest() == null) {
                    if (isAllColumns) {
                        break;
                    }
                    continue;
                }
                isFilled = false;
                break;
            }
            // Example without all columns: addresses null, then "X". The first note is skipped,
            // the second sets isFilled to false, and the column is written.
            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_forest_addres);
                // The header uses the fixed column 0, while the data use k, which is still 0 at
                // this point.
                sheet.addCell(new Label(0, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 20);

                for (int i = 0; i < entries.size(); i++) {
                    // One cell is written for every entry, including entries whose address is
                    // null.
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getAddressForest(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // k is incremented even when the address column was skipped; in that case column 0
            // stays empty and the date goes to column 1.
            for (NoteModel model : entries) {
                if (model.getCheckDate() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {
                // Only the header text depends on isAppVersionFull; the data are the same in both
                // variants.
                cellText = isAppVersionFull ? activity.getString(R.string.export_cotntol_date) : activity.getString(R.string.export_note_date);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 12);
                for (int i = 0; i < entries.size(); i++) {
                    // A new SimpleDateFormat is built for each row. Entries without a check date
                    // get an empty cell.
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getCheckDate() == null ? "" : new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(entries.get(i).getCheckDate()), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            // With noteCharacter 0, neither this scan nor the column below runs, so k is not
            // advanced and the next column takes this position.
            if (noteCharacter != 0)
                for (NoteModel model : entries) {
                    if (model.getRecommendationDate() != null) {
                        ++k;
                        isFilled = false;
                        break;
                    }
                    if (isAllColumns) {
                        ++k;
                        break;
                    }
                }

            if (noteCharacter != 0)
                if (!isFilled || isAllColumns) {
                    cellText = activity.getString(R.string.export_recommendation_date);
                    sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                    sheet.setColumnView(k, 12);
                    for (int i = 0; i < entries.size(); i++) {
                        // The cell text comes from getRecommendationDateText rather than from a
                        // date formatted here.
                        sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getRecommendationDateText(), i % 2 == 0 ? greenFormat : blackFormat));
                    }
                    isFilled = true;
                }


            // The status column exists only in the full variant. It is shown when some note has a
            // check date, and its cells hold getNoteUserType.
            if (isAppVersionFull) {
                for (NoteModel model : entries) {
                    if (model.getCheckDate() != null) {
                        ++k;
                        isFilled = false;
                        break;
                    }
                    if (isAllColumns) {
                        ++k;
                        break;
                    }
                }

                if (!isFilled || isAllColumns) {

                    cellText = activity.getString(R.string.export_status);
                    sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                    sheet.setColumnView(k, 15);
                    for (int i = 0; i < entries.size(); i++) {
                        sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getNoteUserType(), i % 2 == 0 ? greenFormat : blackFormat));
                    }
                    isFilled = true;
                }
            }

            // The content column uses the same check-date test as the date column, so both appear
            // or are skipped together; with all columns requested, both are written.
            for (NoteModel model : entries) {
                if (model.getCheckDate() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {
                cellText = isAppVersionFull ? activity.getString(R.string.export_content) : activity.getString(R.string.export_noteContent);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 30);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getNoteText(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            // The plan position, plan type, measure, activity and booking date columns follow the
            // same pattern, each testing its own field for null.
            for (NoteModel model : entries) {
                if (model.getPlanPos() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_plan_poz);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 9);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getPlanPos(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            for (NoteModel model : entries) {
                if (model.getPlanTypeCd() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_plan_type);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 9);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getPlanTypeCd(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            for (NoteModel model : entries) {
                if (model.getMeasureCd() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {


                cellText = activity.getString(R.string.export_gr_czynnosc);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 11);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getMeasureCd(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            for (NoteModel model : entries) {
                if (model.getActivityCd() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_czynn);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 9);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getActivityCd(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            for (NoteModel model : entries) {
                if (model.getBookingDate() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_accounting_date);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 10);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getBookingDate(), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // Number columns test for a value above zero instead of null. In the cells, zero or
            // negative values become empty text: 0 gives "" and 42 gives "42".
            for (NoteModel model : entries) {
                if (model.getNrZlc() > 0) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_zlec_nr);

                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 15);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getNrZlc() > 0 ? String.valueOf(entries.get(i).getNrZlc()) : "", i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // Same positive-value rule for this number column.
            for (NoteModel model : entries) {
                if (model.getNrZes() > 0) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }

            }

            if (!isFilled || isAllColumns) {

                cellText = activity.getString(R.string.export_zest_nr);

                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 15);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getNrZes() > 0 ? String.valueOf(entries.get(i).getNrZes()) : "", i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            // Stock number, original document number and substock number columns are written with
            // String.valueOf, and are blank when null.
            for (NoteModel model : entries) {
                if (model.getStockNr() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_wod);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 12);
                for (int i = 0; i < entries.size(); i++) {

                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getStockNr() == null ? "" : String.valueOf((entries.get(i).getStockNr())), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            for (NoteModel model : entries) {
                if (model.getOrigDocumentNr() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }

            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_rod);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 12);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getOrigDocumentNr() == null ? "" : String.valueOf((entries.get(i).getOrigDocumentNr())), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            for (NoteModel model : entries) {
                if (model.getSubStockNr() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_substock_nr);

                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 8);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getSubStockNr() == null ? "" : String.valueOf(entries.get(i).getSubStockNr()), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            // The column appears when some begin quantity is positive. Each cell is blank when
            // that note's substock number is null; otherwise the quantity is written as text with
            // its dot turned into a comma, so 12.5 becomes "12,5".
            for (NoteModel model : entries) {
                if (model.getBeginQty() > 0) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_mass_poz);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 7);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getSubStockNr() == null ? "" : String.valueOf(entries.get(i).getBeginQty()).replace(".", ","), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // Same shape as the begin quantity column, but the test uses getStockQty.
            for (NoteModel model : entries) {
                if (model.getStockQty() > 0) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_mass_control);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 7);
                // This column gets its own cell format, green font plus a number pattern, yet the
                // cells are still text labels built the same way as in the column before.
                NumberFormat numberFormat = new NumberFormat("#0,0");
                WritableCellFormat res = new WritableCellFormat(green10ptFont, numberFormat);

                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getSubStockNr() == null ? "" : String.valueOf(entries.get(i).getStockQty()).replace(".", ","), i % 2 == 0 ? res : res));
                }
                isFilled = true;
            }


            // Article number column: shown when some note has one, blank where null.
            for (NoteModel model : entries) {
                if (model.getArtNr() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_art_nr);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 16);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getArtNr() == null ? "" : String.valueOf(entries.get(i).getArtNr()), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            for (NoteModel model : entries) {
                if (model.getDateOfTimberCollection() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_timber_date);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 16);
                for (int i = 0; i < entries.size(); i++) {
                    // Entries without a timber collection date get no cell at all, rather than an
                    // empty one.
                    if (entries.get(i).getDateOfTimberCollection() != null)
                        sheet.addCell(new Label(k, i + offset + 1, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(entries.get(i).getDateOfTimberCollection()), i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }


            // Estimation type and estimation year are written as the text of the value, blank when
            // null.
            for (NoteModel model : entries) {
                if (model.getTypSzac() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }
            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_estimation_type);

                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));

                sheet.setColumnView(k, 6);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getTypSzac() != null ? String.valueOf((entries.get(i).getTypSzac())) : "", i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            for (NoteModel model : entries) {
                if (model.getRokSzac() != null) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_estimation_year);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 6);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getRokSzac() != null ? String.valueOf((entries.get(i).getRokSzac())) : "", i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // The report number column uses the same positive-value test as the other number
            // columns.
            for (NoteModel model : entries) {
                if (model.getNrRapt() > 0) {
                    ++k;
                    isFilled = false;
                    break;
                }
                if (isAllColumns) {
                    ++k;
                    break;
                }
            }


            if (!isFilled || isAllColumns) {
                cellText = activity.getString(R.string.export_agenda_nr);
                sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                sheet.setColumnView(k, 6);
                for (int i = 0; i < entries.size(); i++) {
                    sheet.addCell(new Label(k, i + offset + 1, entries.get(i).getNrRapt() > 0 ? String.valueOf((entries.get(i).getNrRapt())) : "", i % 2 == 0 ? greenFormat : blackFormat));
                }
                isFilled = true;
            }

            // One recommendation note, or the all-columns option, opens the five-column group that
            // starts at k.
            if (noteCharacter != 0)
                for (NoteModel model : entries) {
                    if (isRecommendation(model)) {
                        ++k;
                        isFilled = false;
                        break;
                    }
                    if (isAllColumns) {
                        ++k;
                        break;
                    }
                }


            // Column of each group header after the first; it takes the values k + 1 to k + 4,
            // while k itself stays on the first group column.
            int column;
            if (noteCharacter != 0)
                if (!isFilled || isAllColumns) {

                    {
                        // Group column k holds the realization date. Status, recommendation text,
                        // owner and responder follow at k + 1 to k + 4.
                        cellText = activity.getString(R.string.export_data_realization_date);

                        sheet.addCell(new Label(k, offset, cellText, TEMPLATEHEADER));
                        sheet.setColumnView(k, 15);
                    }


                    {

                        cellText = activity.getString(R.string.export_comment_status);
                        column = k + 1;
                        sheet.addCell(new Label(column, offset, cellText, TEMPLATEHEADER));
                        sheet.setColumnView(column, 12);
                    }

                    {

                        cellText = activity.getString(R.string.export_comment_wyk_zalec);
                        column = k + 2;
                        sheet.addCell(new Label(column, offset, cellText, TEMPLATEHEADER));
                        sheet.setColumnView(column, 25);
                    }

                    {

                        cellText = activity.getString(R.string.export_recommendation_owner);
                        column = k + 3;
                        sheet.addCell(new Label(column, offset, cellText, TEMPLATEHEADER));
                        sheet.setColumnView(column, 12);
                    }

                    {

                        cellText = activity.getString(R.string.export_recommendation_responder);
                        column = k + 4;
                        sheet.addCell(new Label(column, offset, cellText, TEMPLATEHEADER));
                        sheet.setColumnView(column, 12);
                    }

                    // Only recommendation entries get cells; other rows stay empty across all five
                    // group columns.
                    for (int i = 0; i < entries.size(); i++) {
                        if (isRecommendation(entries.get(i))) {
                            // The date cell needs only a realization date, while the other four
                            // cells need a recommendation note, so a note with only a date fills
                            // just column k.
                            if (entries.get(i).getRealizationDate() != null) {
                                sheet.addCell(new Label(k, i + offset + 1, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(entries.get(i).getRealizationDate()), i % 2 == 0 ? greenFormat : blackFormat));
                            }

                            if (entries.get(i).getRecommendationNote() != null) {
                                sheet.addCell(new Label(k + 1, i + offset + 1, entries.get(i).getRealizationStatus(), i % 2 == 0 ? greenFormat : blackFormat));
                            }

                            if (entries.get(i).getRecommendationNote() != null) {
                                sheet.addCell(new Label(k + 2, i + offset + 1, entries.get(i).getRecommendationNote(), i % 2 == 0 ? greenFormat : blackFormat));
                            }

                            if (entries.get(i).getRecommendationNote() != null) {
                                sheet.addCell(new Label(k + 3, i + offset + 1, entries.get(i).getNoteOwnerName(), i % 2 == 0 ? greenFormat : blackFormat));
                            }

                            if (entries.get(i).getRecommendationNote() != null) {
                                sheet.addCell(new Label(k + 4, i + offset + 1, entries.get(i).getNoteResponderName(), i % 2 == 0 ? greenFormat : blackFormat));
                            }
                        }
                    }
                }


            // The footer is written only together with the title block.
            if (isHeader) {
                // The footer starts five rows below the last data row. For example, offset 10 and
                // 3 entries give data rows 11 to 13 and footer rows 18 to 20.
                offset = entries.size() + offset + 5;

                // Each footer row has labels in columns 0 and 3, with the export_comas text beside
                // them in columns 1 and 4.
                cellText = activity.getString(R.string.export_reported);
                sheet.addCell(new Label(0, offset, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(1, offset, cellText, boldFormatCenter));

                cellText = activity.getString(R.string.export_approved);
                sheet.addCell(new Label(3, offset, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(4, offset, cellText, boldFormatCenter));

                cellText = activity.getString(R.string.export_signature);
                sheet.addCell(new Label(0, offset + 1, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(1, offset + 1, cellText, boldFormatCenter));

                cellText = activity.getString(R.string.export_signature);
                sheet.addCell(new Label(3, offset + 1, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(4, offset + 1, cellText, boldFormatCenter));

                cellText = activity.getString(R.string.export_date);
                sheet.addCell(new Label(0, offset + 2, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(1, offset + 2, cellText, boldFormatCenter));

                cellText = activity.getString(R.string.export_date);
                sheet.addCell(new Label(3, offset + 2, cellText, boldFormatCenter));
                cellText = activity.getString(R.string.export_comas);
                sheet.addCell(new Label(4, offset + 2, cellText, boldFormatCenter));
            }


            // write must come before close. If either throws, control goes to a catch block and
            // FAILED is returned, with file already set.
            workbook.write();

            workbook.close();

        } catch (IOException e) {
            // Both catch blocks only log the stack trace and return FAILED; the toast in
            // onPostExecute is the only sign the user sees.
            e.printStackTrace();
            return ExportResult.FAILED;
        } catch (WriteException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        }

        // Reached only after the workbook has been written and closed.
        return ExportResult.SUCCESS;
    }

    /**
     * True when the note has a realization date or a recommendation note. It decides both whether
     * the five-column group appears and which rows get cells in it.
     */
    private boolean isRecommendation(NoteModel noteModel) {
        return noteModel.getRealizationDate() != null || noteModel.getRecommendationNote() != null;
    }

    @Override
    protected void onPostExecute(ExportResult exportResult) {

        // Runs on the UI thread. On SUCCESS, file is non-null because SUCCESS is returned only
        // after the workbook was written to it.
        if (ExportResult.SUCCESS.equals(exportResult)) {

            ShareIntentPicker shareIntentPicker = new ShareIntentPicker();
            Bundle bundle = new Bundle();
            // The picker receives the file path as a string under fileUriKey and the MIME type
            // under fileMimePicker.
            bundle.putString("fileUriKey", file.toString());
            bundle.putString("fileMimePicker", MIME_EXCEL);
            shareIntentPicker.setArguments(bundle);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A picker left over under the same tag is removed in the same transaction as the new
            // one is added, so only one is attached.
            Fragment prev = fragmentManager.findFragmentByTag("intent_picker_dialog_fragment");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.add(shareIntentPicker, "intent_picker_dialog_fragment");
            // commitAllowingStateLoss commits even after the activity has saved its state, and in
            // that case the change can be lost if the state is restored.
            transaction.commitAllowingStateLoss();

        } else if (ExportResult.FAILED.equals(exportResult)) {
            // The toast uses the application context and the long duration.
            Toast.makeText(activity.getApplication().getApplicationContext(),
                    activity.getString(R.string.export_failed), Toast.LENGTH_LONG).show();
        }

        // The dialog is dismissed after the result is handled, whichever way the export ended,
        // while the activity is alive.
        if (!activity.isDestroyed() && mSaveProgress.isShowing()) {
            mSaveProgress.dismiss();
        }
        super.onPostExecute(exportResult);
    }
}
