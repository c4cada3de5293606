/*
 * Turns one note into a spreadsheet on a background thread, then hands the written file to a share
 * dialog on the UI thread. onPreExecute shows a progress dialog, doInBackground rebuilds a scratch
 * directory and writes one label/value row for each field the note has, and onPostExecute either
 * adds the share picker fragment or shows a failure toast. The file field is set in doInBackground
 * and read in onPostExecute, and AsyncTask runs these in that order. Two helpers sort the note
 * into plain note, recommendation, or recommendation with realization details, which decides the
 * header text and which rows appear.
 */
package pl.com.jalrovia;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import pl.com.jalrovia.notetypes.NoteType;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Exports one note to a single-sheet .xls file in the external cache, then offers it through a
 * share picker. The progress dialog opened in onPreExecute is dismissed in onPostExecute for every
 * result while the activity is alive.
 */
public class ExportSingleNoteAsyncTask extends AsyncTask<Integer, Void, ExportResult> {
    /**
     * Supplies strings, the external cache directory and the fragment manager, and is held for the
     * whole life of the task.
     */
    AppCompatActivity activity;
    /**
     * Base name only; ".xls" is appended when the file is created.
     */
    String fileName;
    NoteModel note;
    /**
     * Picks the date label and whether the status row is written for plain notes.
     */
    boolean isFullAppVersion;
    /**
     * Stays null until doInBackground gets past its directory checks; onPostExecute reads it only
     * on SUCCESS, which is returned only after it is set.
     */
    File file = null;
    /**
     * Passed to the share picker under "fileMimePicker" as the file's type.
     */
    private static final String MIME_EXCEL = "application/zip";
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mSaveProgress = null;

     /**
      * Package-private; the Integer arguments later given to execute are not read by
      * doInBackground.
      */
     ExportSingleNoteAsyncTask(AppCompatActivity activity, String fileName, NoteModel note, boolean isFullAppVersion) {
        this.activity = activity;
        this.fileName = fileName;
        this.note = note;
        this.isFullAppVersion = isFullAppVersion;
    }
    @Override
    protected void onPreExecute() {
        // Neither the back button nor a touch outside can close the dialog, so it stays up until
        // onPostExecute dismisses it.
        mSaveProgress = new ProgressDialog(activity);
        mSaveProgress.setMessage(activity.getText(R.string.export_progress));
        mSaveProgress.setCancelable(false);
        mSaveProgress.setCanceledOnTouchOutside(false);
        mSaveProgress.show();
        super.onPreExecute();
    }

    /**
     * Returns FAILED if there is no external cache directory, if the scratch directory cannot be
     * created, or if jxl throws while building or writing the workbook.
     */
    @Override
    protected ExportResult doInBackground(Integer... integers) {
        // getExternalCacheDir can return null when external storage is unavailable, and the export
        // then fails.
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null) {
            return ExportResult.FAILED;
        }
        File temporaryExcelDir = new File(cacheDir.getAbsolutePath() + "/TemporaryExcelFiles");
        // Emptying the whole directory first removes files from earlier exports, so after each run
        // it holds only the current file.
        FileHelper.deleteDirectoryWithContent(temporaryExcelDir);
        // mkdirs also returns false when the directory already exists, so the exists check below
        // decides failure, not this result.
        if (temporaryExcelDir.mkdirs()) {
            Log.d("MKDIR", "true");
        }
        if (!temporaryExcelDir.exists()) {
            return ExportResult.FAILED;
        }
        // For example, a fileName of "note1" gives TemporaryExcelFiles/note1.xls in the cache
        // directory.
        file = new File(temporaryExcelDir, fileName + ".xls");
        try {
            WritableWorkbook myWorkbook = Workbook.createWorkbook(file);
            WritableSheet mySheet = myWorkbook.createSheet(activity.getString(R.string.note), 0);

            WritableFont wf_contents = new WritableFont(WritableFont.TIMES, 10);
            wf_contents.setColour(Colour.BLACK);
            WritableFont wf_headers = new WritableFont(WritableFont.TIMES, 12);
            wf_headers.setColour(Colour.GREEN);
            wf_headers.setBoldStyle(WritableFont.BOLD);
            // Used for the title row and for the recommendation-details subheader.
            WritableCellFormat cf_headers = new WritableCellFormat(wf_headers);

            Label columnDetailHeader;
            if (!isRecommendation(note)) {
                columnDetailHeader = new Label(0, 0, activity.getResources().getString(R.string.title_noteDetails), cf_headers);
            } else {
                columnDetailHeader = new Label(0, 0, activity.getResources().getString(R.string.title_recommendation), cf_headers);
            }
            // Merging columns 0 to 2 of row 0 lets the title span both the label and value
            // columns.
            mySheet.mergeCells(0, 0, 2, 0);
            mySheet.addCell(columnDetailHeader);

            // Widths are in characters: 20 for labels, 30 for values.
            mySheet.setColumnView(0, 20);
            mySheet.setColumnView(1, 30);

            // Holds the index of the last row written. Each optional row pre-increments it, so
            // rows stay contiguous whichever fields are missing. For example, address is row 1 and
            // content row 2; with no check date, not a recommendation and not the full version, a
            // plan position lands on row 3.
            int mergeRow = 1;
            mySheet.addCell(new Label(0, mergeRow, activity.getResources().getString(R.string.detailsAddress)));
            mySheet.addCell(new Label(1, mergeRow, note.getAddressForest()));
            mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsContent)));
            mySheet.addCell(new Label(1, mergeRow, note.getNoteText()));

            if (note.getCheckDate() != null) {
                // The note-date label is used only for plain notes in the reduced version; every
                // other case gets the generic date label.
                if (!isFullAppVersion && !isRecommendation(note)) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsNoteDate)));
                } else {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsDate)));
                }
                // A new SimpleDateFormat is built for each use and formats in the device's default
                // time zone.
                mySheet.addCell(new Label(1, mergeRow, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getCheckDate())));
            }
            if (isRecommendation(note)) {
                // Recommendations always get this row, with an empty value when the recommendation
                // date is null.
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRecommendationDate)));
                mySheet.addCell(new Label(1, mergeRow, note.getRecommendationDate() != null ? new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getRecommendationDate()) : ""));
            }
            // Plain notes show their status only in the full version.
            if (isFullAppVersion || isRecommendation(note)) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsStatus)));
                mySheet.addCell(new Label(1, mergeRow, note.getNoteUserType()));
            }
            if (note.getPlanPos() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsPlan)));
                mySheet.addCell(new Label(1, mergeRow, note.getPlanPos()));
            }
            if (note.getActivityCd() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsActivity)));
                mySheet.addCell(new Label(1, mergeRow, note.getActivityCd()));
            }
            if (note.getBookingDate() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsactivityDate)));
                mySheet.addCell(new Label(1, mergeRow, note.getBookingDate()));
            }
            if (note.getTypSzac() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsEstimation)));
                mySheet.addCell(new Label(1, mergeRow, note.getTypSzac()));
            }
            if (note.getRokSzac() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsEstimationYear)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getRokSzac())));
            }
            // Numeric fields count as present only when above zero, so zero or negative values are
            // left out; object fields are tested for null instead.
            if (note.getNrRapt() > 0) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsAgenda)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getNrRapt())));
            }
            if (note.getNrZlc() > 0) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsOrder)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getNrZlc())));
            }
            if (note.getNrZes() > 0) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsCompilation)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getNrZes())));
            }
            if (note.getSubStockNr() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsStock)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getSubStockNr())));
            }
            if (note.getBeginQty() > 0) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsBeginQty)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getBeginQty())));
            }

            if (note.getStockQty() > 0) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsStockQty)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getStockQty())));
            }

            if (note.getArtNr() != null) {
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsArtNr)));
                mySheet.addCell(new Label(1, mergeRow, String.valueOf(note.getArtNr())));
            }

            // The subheader and its rows appear only when the note type matches and a realization
            // date is set; a recommendation comment alone does not trigger this section.
            if (hasRecommendation(note)) {
                // Written into column 0 only, without merging, in the header format.
                mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.title_recommendationDetails), cf_headers));
                if (note.getRealizationDate() != null && !new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getRealizationDate()).isEmpty()) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRealilationDate)));
                    mySheet.addCell(new Label(1, mergeRow, new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(note.getRealizationDate())));
                }
                if (note.getRealizationStatus() != null) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRealilationStatus)));
                    mySheet.addCell(new Label(1, mergeRow, note.getRealizationStatus()));
                }
                if (note.getRecommendationNote() != null) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRecommendationComment)));
                    mySheet.addCell(new Label(1, mergeRow, note.getRecommendationNote()));
                }
                if (note.getNoteOwnerName() != null) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRecommendationOwner)));
                    mySheet.addCell(new Label(1, mergeRow, note.getNoteOwnerName()));
                }
                if (note.getNoteResponderName() != null) {
                    mySheet.addCell(new Label(0, ++mergeRow, activity.getResources().getString(R.string.detailsRecommendationResponder)));
                    mySheet.addCell(new Label(1, mergeRow, note.getNoteResponderName()));
                }
            }
            // The workbook is built in memory; the file gets its content only at write().
            myWorkbook.write();
            myWorkbook.close();

        } catch (IOException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        } catch (WriteException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        }
        return ExportResult.SUCCESS;
    }

    /**
     * True when the note type matches a recommendation id or a recommendation comment is present,
     * so either one is enough.
     */
    private boolean isRecommendation(NoteModel note) {
        NoteType noteType = NoteType.findTypeByRecommendationId(note.getNoteType());
        return (noteType != null || note.getRecommendationNote() != null);
    }

    /**
     * Stricter than isRecommendation: the type must match and a realization date must be set.
     */
    private boolean hasRecommendation(NoteModel note) {
        NoteType noteType = NoteType.findTypeByRecommendationId(note.getNoteType());
        return (noteType != null && note.getRealizationDate() != null);
    }

    @Override
    protected void onPostExecute(ExportResult exportResult) {
        // Comparing from the constant side means a null result matches neither branch, and the
        // dialog is still dismissed below.
        if (ExportResult.SUCCESS.equals(exportResult)) {

            ShareIntentPicker newFragment = new ShareIntentPicker();
            Bundle args = new Bundle();
            // The absolute path string is passed, not a content URI.
            args.putString("fileUriKey", file.toString());
            args.putString("fileMimePicker", MIME_EXCEL);
            newFragment.setArguments(args);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Any picker still attached under the same tag is removed in the same transaction, so
            // only one is shown at a time.
            Fragment prev = fragmentManager.findFragmentByTag("intent_picker_dialog_fragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.add(newFragment, "intent_picker_dialog_fragment");
            // Allows the commit after the activity has saved its state, for example when it went
            // to the background during the export; the picker is then not restored.
            ft.commitAllowingStateLoss();
        } else if (ExportResult.FAILED.equals(exportResult)) {
            // Uses the application context, so the toast does not depend on the activity.
            Toast.makeText(activity.getApplication().getApplicationContext(), activity.getString(R.string.export_failed), Toast.LENGTH_LONG)
                    .show();
        }
        // Dismissing is skipped for a destroyed activity, whose dialog window is already gone.
        if (!activity.isDestroyed() && mSaveProgress.isShowing()) {
            mSaveProgress.dismiss();
        }
        super.onPostExecute(exportResult);
    }

}
