/*
 * Exports the latest search result to an .xls spreadsheet and then offers it for sharing.
 * onPreExecute shows a blocking progress dialog on the UI thread. doInBackground runs ORMLite raw
 * queries for the selections, the subarea count and the joined result rows, then writes a workbook
 * into a freshly emptied TemporaryExcelFiles folder under the external cache. onPostExecute either
 * opens a share picker for that file or shows a failure toast, and then dismisses the dialog. The
 * file and mResultDesc fields are filled in the background and read afterwards.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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

import pl.com.jalrovia.ExportResult;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FSubarea;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelectionIntegerItem;

public class ExportSearchResultAsyncTask extends AsyncTask<Void, Void, ExportResult> {
    /**
     * First row of the COUNT query; element 0 is the total count of forest addresses and goes into
     * the summary text.
     */
    String[] subareaCounter;
    String[] minSelection;

    ResultTableFragment resultTableFragment;
    /**
     * Set in doInBackground just before the workbook is created and read by onPostExecute on
     * success to pass the path to the share dialog.
     */
    File file = null;
    private ProgressDialog mSaveProgress = null;
    /**
     * Description of the last MlasSelection in the list, written as the sheet's top cell.
     */
    private String mResultDesc = null;
    private static final String MIME_EXCEL = "application/zip";
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    DatabaseOpenHelper mDataDb;

    public ExportSearchResultAsyncTask(ResultTableFragment resultTableFragment, String dbPath) {
        this.resultTableFragment = resultTableFragment;
        this.mDataDb = new DatabaseOpenHelper(dbPath, 17);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is built on the UI thread before background work starts and cannot be
        // dismissed by the user; only onPostExecute closes it.
        mSaveProgress = new ProgressDialog(resultTableFragment.getActivity());
        mSaveProgress.setMessage(resultTableFragment.getActivity().getText(R.string.export_progress));
        mSaveProgress.setCancelable(false);
        mSaveProgress.setCanceledOnTouchOutside(false);
        mSaveProgress.show();

        super.onPreExecute();
    }

    protected ExportResult doInBackground(Void... params) {
        try {
            List<MlasSelection> materialMlasSelectionList = mDataDb.getDao(MlasSelection.class).queryForAll();
            // COUNT always yields exactly one row, so getFirstResult gives a one-element array.
            GenericRawResults<String[]> results = mDataDb.getDao(FSubarea.class).queryRaw("SELECT COUNT(f_arodes.adress_forest) FROM f_arodes");
            subareaCounter = results.getFirstResult();
            GenericRawResults<String[]> selMins = mDataDb.getDao(MlasSelectionIntegerItem.class).queryRaw("SELECT MIN(selection_id) FROM mlas_selection_integer_item");
            minSelection = selMins.getFirstResult();

            // With no selections nothing is written and the task reports FAILED.
            if (materialMlasSelectionList.size() == 0) {
                return ExportResult.FAILED;
            }

            // Takes the description from whichever selection queryForAll returns last.
            mResultDesc = materialMlasSelectionList.get(materialMlasSelectionList.size() - 1).getDescription();

            // Joins selection items to subareas and arodes on arodes_int_num, groups to one row
            // per arodes_int_num, and orders by selection then order_key; the five selected
            // columns match indexes 0 to 4 in mapRow.
            GenericRawResults<FSubarea> resultOfSelect = mDataDb.getDao(FSubarea.class).queryRaw("SELECT DISTINCT f_arodes.adress_forest,f_subarea.area_type_cd,f_subarea.sub_area,f_arodes.arodes_int_num,mlas_selection_integer_item.selection_id" +
                    " FROM mlas_selection_integer_item,f_subarea,f_arodes " +
                    "WHERE mlas_selection_integer_item.referenced_id=f_subarea.arodes_int_num AND f_subarea.arodes_int_num=f_arodes.arodes_int_num " +
                    "GROUP BY f_arodes.arodes_int_num " +
                    "ORDER BY mlas_selection_integer_item.selection_id,f_arodes.order_key", new RawRowMapper<FSubarea>() {
                @Override
                public FSubarea mapRow(String[] columnNames, String[] resultColumns) {
                    FSubarea fSubarea = new FSubarea();
                    fSubarea.setAddressForest(resultColumns[0]);
                    fSubarea.setAreaTypeCd(resultColumns[1]);
                    String subareaAsString = resultColumns[2];
                    // A null sub_area maps to a null area, which the summing loop and the area
                    // column below skip.
                    fSubarea.setSubArea(subareaAsString != null ? Float.parseFloat(subareaAsString) : null);
                    fSubarea.setArodID(Integer.parseInt(resultColumns[3]));
                    fSubarea.setSelectionID(Integer.parseInt(resultColumns[4]));
                    return fSubarea;
                }
            });
            List<FSubarea> responseList = resultOfSelect.getResults();

            File dir = resultTableFragment.getActivity().getExternalCacheDir();

            File subDir = new File(dir.getAbsolutePath() + "/TemporaryExcelFiles");
            // The folder is wiped and recreated so each export leaves only its own file; success
            // is checked through exists() below rather than the mkdirs result.
            FileHelper.deleteDirectoryWithContent(subDir);
            subDir.mkdirs();

            if (!subDir.exists()) {
                return ExportResult.FAILED;
            }

            String currentDate = new SimpleDateFormat(DATE_FORMAT_NOW).format(Calendar.getInstance().getTime());
            // The timestamp contains spaces and colons, which are replaced with "_" to give a
            // usable file name.
            String fileName = FileHelper.replaceIllegalCharsFromFileName("Wyszukiwanie" + "_" + currentDate, "_");

            file = new File(subDir, fileName + ".xls");
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet(resultTableFragment.getString(R.string.forestinfo_search_result_dialog_title), 0);

            WritableFont headerFont = new WritableFont(WritableFont.TIMES, 12);
            headerFont.setColour(Colour.PALETTE_BLACK);
            headerFont.setBoldStyle(WritableFont.BOLD);
            WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            headerFormat.setWrap(true);
            // Numeric format for area cells showing at most two decimals, so 3.456 displays as
            // 3.46.
            WritableCellFormat arrowFormat = new WritableCellFormat(new NumberFormat("0.##"));
            arrowFormat.setShrinkToFit(true);
            arrowFormat.setFont(headerFont);

            // jxl column widths are in characters, for the address, area type and area columns.
            sheet.setColumnView(0, 25);
            sheet.setColumnView(1, 10);
            sheet.setColumnView(2, 12);

            // Rows without an area add nothing to the total.
            Float sumArea = 0f;
            for (FSubarea subarea : responseList) {
                if (subarea.getSubArea() != null) {
                    sumArea += subarea.getSubArea();
                }
            }
            // Fills the counter resource with the row count, the total subarea count and the
            // rounded area sum, then splits it on newlines; the resource must give at least two
            // lines or summaryRows[1] fails. Rounding goes through sumArea.toString(), so 12.345f
            // becomes "12.345" and HALF_UP gives 12.35 instead of rounding the float's binary
            // value.
            String[] summaryRows = String.format(Locale.ENGLISH,
                    resultTableFragment.getActivity().getString(R.string.forestinfo_search_table_result_counter),
                    responseList.size(),
                    subareaCounter[0],
                    new BigDecimal(sumArea.toString())
                            .setScale(2, RoundingMode.HALF_UP)
                            .floatValue()).split("\n");
            // Layout: rows 0 to 2 hold the description and two summary lines, row 3 the column
            // headers, and data starts at row 4.
            Label summary = new Label(0, 0, mResultDesc, headerFormat);
            sheet.addCell(summary);
            Label summary1 = new Label(0, 1, summaryRows[0], headerFormat);
            sheet.addCell(summary1);
            Label summary2 = new Label(0, 2, summaryRows[1], headerFormat);
            sheet.addCell(summary2);
            Label addressForest = new Label(0, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_address_forest), headerFormat);
            sheet.addCell(addressForest);
            Label areaType = new Label(1, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_area_type), headerFormat);
            sheet.addCell(areaType);
            Label subArea = new Label(2, 3, resultTableFragment.getActivity().getString(R.string.forestinfo_search_result_sub_area), headerFormat);
            sheet.addCell(subArea);


            /** values of table **/
            for (int i = 0; i < responseList.size(); i++) {
                // Offset of 4 skips the three summary rows and the header, so the first result (i
                // = 0) lands in row 4.
                int valueRow = i + 4;
                Label addressForestValue = new Label(0, valueRow, responseList.get(i).getAddressForest(), headerFormat);
                Label areaTypeValue = new Label(1, valueRow, responseList.get(i).getAreaTypeCd(), headerFormat);

                sheet.addCell(addressForestValue);
                sheet.addCell(areaTypeValue);
                if (responseList.get(i).getSubArea() != null) {
                    // Converting through String.valueOf keeps the float's short decimal form, so
                    // 1.1f is stored as 1.1 rather than 1.100000023841858; a null area leaves the
                    // cell empty.
                    sheet.addCell(new jxl.write.Number(2, valueRow, new Double(String.valueOf(responseList.get(i).getSubArea())), arrowFormat));
                }
            }

            // write() must come before close(); close finishes the file and releases it.
            workbook.write();
            workbook.close();
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), e.toString());
            throw new RuntimeException("Database query error", e);
        } catch (WriteException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return ExportResult.FAILED;
        }
        return ExportResult.SUCCESS;
    }


    /**
     * On success the share picker receives the file path and MIME_EXCEL; an existing picker with
     * the same tag is removed in the same transaction so only one is shown.
     */
    protected void onPostExecute(ExportResult result) {
        if (ExportResult.SUCCESS.equals(result)) {
            ShareIntentPicker shareDialog = new ShareIntentPicker();

            Bundle args = new Bundle();
            args.putString("fileUriKey", file.toString());
            args.putString("fileMimePicker", ExportSearchResultAsyncTask.MIME_EXCEL);
            shareDialog.setArguments(args);

            FragmentManager fm = resultTableFragment.getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("intent_picker_dialog_fragment");
            if (prev != null) {
                ft.remove(prev);
            }

            ft.add(shareDialog, "intent_picker_dialog_fragment");
            ft.commit();
        } else if (ExportResult.FAILED.equals(result)) {
            Toast.makeText(resultTableFragment.getActivity(), resultTableFragment.getActivity().getString(R.string.export_failed), Toast.LENGTH_LONG).show();
        }
        // Dismissed for both SUCCESS and FAILED.
        this.mSaveProgress.dismiss();
        super.onPostExecute(result);
    }

}
