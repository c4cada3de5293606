/*
 * Exports one or more map layers into a single timestamped zip archive and then offers it through
 * a share dialog. Before any background work starts, onPreExecute locks the screen orientation.
 * doInBackground then prepares a temp/shapes folder and processes each layer in turn: it writes a
 * structure file, exports shape files filtered by that layer's own sync range, and optionally
 * gathers media paths, a meta CSV and a monitoring JSON. Next, zipFiles packs the matching temp
 * files plus the collected media, the temp folder is cleared except for archives, and on success
 * the share picker is posted to the UI thread. onPostExecute reports the result through the
 * feedback object and unlocks orientation.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;

/**
 * Inputs are the layers to export, progress values are ready-formatted message strings, and the
 * result carries a success flag plus either an error message or, from zipFiles, the archive path.
 */
public class MeasureMngExportTaskWithDatesByLayer  extends AsyncTask<LayerDTO, String, MeasureMngTaskResult>
        implements MeasureMngCommonTask {
    /**
     * The activity and the feedback object are always replaced together by updateContext, so later
     * callbacks and string lookups go to the newest pair.
     */
    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    /**
     * Set only in doInBackground; clearTempFiles, zipFiles and exportLayer all read it, so they
     * must not run before doInBackground has assigned it.
     */
    private File tempDir;

    private static final String SLD_EXTENTION = ".sld";
    private static final String CSV_EXTENTION = ".csv";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String STRUCTURE_EXTENTION = ".xml";

    /**
     * Appended to the zip name; the pattern uses dashes, dots and an underscore instead of colons
     * or spaces, so the result can be used as a file name.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";

    private static final String MONIT_APPENDIX = "_monit";
    private static final String JSON_EXTENTION = ".json";

    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;

    /**
     * Used both as the copy chunk size and as the BufferedInputStream size in zipFiles.
     */
    private static final int BUFFER = 2048;

    /**
     * Passed to the attribute length calculation and to shape file creation, so both use the same
     * character encoding.
     */
    private final String encoding;

    /**
     * Rebuilt for every layer inside doInBackground; after the loop it holds the range of the last
     * layer processed.
     */
    private ExportFilterParameters filterParameters;

    private boolean attachMultimedia = true;

    private boolean attachMeta = false;

    /**
     * Writes structure files, checks entry lists for duplicates and computes attribute lengths for
     * the shape export.
     */
    MeasureMngExportHelper measureMngExportHelper = new MeasureMngExportHelper();

    /**
     * Media names from attribute cells are resolved against this folder, and its name becomes the
     * folder that holds media inside the zip.
     */
    private File  mediaDir;

    public MeasureMngExportTaskWithDatesByLayer(AppCompatActivity appActivity, MeasureMngTaskFeedback measureMngFeedback,
                         File  mediaDir,
                         boolean attachMultimedia,
                         boolean attachMeta,
                         String  encoding) {

        this.encoding = encoding;
        this.attachMultimedia = attachMultimedia;
        this.attachMeta = attachMeta;
        this.mediaDir = mediaDir;

        updateContext(appActivity, measureMngFeedback);
    }

    @Override
    public void updateContext(AppCompatActivity appActivity, MeasureMngTaskFeedback measureMngFeedback) {
        activity = appActivity;
        this.measureMngFeedback = measureMngFeedback;
    }

    public void onProgressChange(String message) {
        measureMngFeedback.onTaskProgressChange(message);
    }

    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean isSuccess, String message) {
        measureMngFeedback.onTaskFinish(taskTag, isSuccess, message);
    }

    @Override
    protected void onPreExecute() {
        // Locked before the background work starts and unlocked again in onPostExecute.
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(LayerDTO... layerDtos) {
        // Falls back to the data directory only when external storage returns null, then nests
        // temp/shapes under whichever root was chosen.
        tempDir = Environment.getExternalStorageDirectory();
        if (tempDir == null) {
            tempDir = Environment.getDataDirectory();
        }
        tempDir = new File(tempDir, "temp");
        tempDir = new File(tempDir, "shapes");
        // An existing folder is cleared of leftovers, keeping earlier archives whose names start
        // with the export file name.
        if (tempDir.exists()) {
            clearTempFiles();
        } else {
            tempDir.mkdirs();
        }

        int layersCount = layerDtos.length;
        // This returns before the database helper is acquired, so there is nothing to release; the
        // temp folder has already been prepared at this point.
        if (layersCount == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_settings_nothing_to_export));
        }

        // Acquired once for all layers and released in the finally block below, including on the
        // early returns inside the loop.
        MetaDatabaseHelper metaDatabaseHelper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        // Shared by every layer, so a media file referenced from several layers is added to the
        // zip only once.
        HashSet<String> mediaFiles = new HashSet<String>();
        int layerCounter = 1;
        try{
            for (LayerDTO layerDto : layerDtos) {

                String layerTableName = layerDto.layerFile;
                measureMngExportHelper.createStructureFile(metaDatabaseHelper,layerTableName,attachMultimedia,tempDir);

                // Integer percentage published before the layer is exported: with 3 layers the
                // counters 1, 2 and 3 give 33, 66 and 100, so the first message already shows 33.
                publishProgress(String.format(Locale.ENGLISH,
                        activity.getString(R.string.measurement_export_progress_layer),
                        layerCounter * 100 / layersCount));



                // Each layer uses its own syncFrom/syncTo range rather than one shared filter; the
                // monitoring dump below uses the same range.
                filterParameters = new ExportFilterParameters(layerDto.syncFrom, layerDto.syncTo);
                // A failed layer stops the whole export; temp files written so far stay until the
                // next run clears them.
                MeasureMngTaskResult exportLayerResult = exportLayer(metaDatabaseHelper, layerTableName, mediaFiles,
                        filterParameters);
                layerCounter++;
                if (!exportLayerResult.success) {
                    String errorMessage = exportLayerResult.resultMsg;
                    if (StringUtils.isNullOrEmpty(errorMessage)) {
                        errorMessage = activity.getString(R.string.measurement_export_progress_export_failed);
                    }
                    return new MeasureMngTaskResult(false, errorMessage);
                }



                    // Looks up the layer row whose data_table_name equals the layer file and uses
                    // the first match. Only the first monitoring of that row is dumped, to
                    // <layer>_monit.json, with the filter passed only when it is non-empty.
                    Dao<LayerVector, Integer> tempDao = metaDatabaseHelper.getDaoFor(LayerVector.class);

                    QueryBuilder<LayerVector, Integer> queryBuilder = tempDao.queryBuilder();
                    Where<LayerVector, Integer> where = queryBuilder.where();
                    where.eq("data_table_name", layerDto.layerFile);
                    List<LayerVector> result = queryBuilder.query();

                    LayerVector layerVector = result.get(0);

                    Collection<LayerVectorMonit> monitColl = layerVector.getMonitorings();

                    if (monitColl != null && !monitColl.isEmpty()) {
                        LayerVectorMonit layerVectorMonit = monitColl.iterator().next();

                        AMLDatabase.getInstance().dumpMonitoringToJson(
                                layerVectorMonit.getMonitTableName(),
                                layerVectorMonit.getName(),
                                new File(tempDir, layerDto.layerFile + MONIT_APPENDIX + JSON_EXTENTION),
                                filterParameters != null && filterParameters.isNotEmpty() ?
                                        filterParameters.getFilter() : null);
                    }

                }
            }catch(IOException e) {
                // Read or write errors abort the task with the generic export failure message.
                e.printStackTrace();
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
            }catch(NoSuchAlgorithmException | SQLException | JSONException | dorvoza.Exception e) {
                // These exceptions are only logged, and execution continues to zipping with
                // whatever files exist in the temp folder.
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }

            // Layer names are the keys zipFiles uses to pick files out of the temp folder.
            List<String> layerFileLst = new ArrayList<String>();
            for (LayerDTO layerDto : layerDtos) {
                layerFileLst.add(layerDto.layerFile);
            }

            MeasureMngTaskResult zipResult = zipFiles(layerFileLst.toArray(new String[0]), mediaFiles);
            // The zip itself survives this cleanup because its name starts with getFileName().
            clearTempFiles();
            if (zipResult.success) {
                // zipResult.resultMsg holds the absolute archive path here, while the result
                // returned to onPostExecute carries no message.
                onSuccessAction(zipResult.resultMsg);
                return new MeasureMngTaskResult(true, null);
            } else {
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
            }
    }

    /**
     * This runs on the worker thread, so the share picker is shown on the UI thread.
     */
    protected void onSuccessAction(final String filePath) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where the fragment transaction in
                // showIntentPickerDialog is committed.
                showIntentPickerDialog(filePath);
            }
        });
    }

    private String getFileName() {
        return activity.getString(R.string.measurement_export_file_name);
    }

    /**
     * Deletes every file and subfolder in tempDir except entries whose names begin with the export
     * file name, which keeps archives from this and earlier runs.
     */
    private void clearTempFiles() {
        for (File tempFile : tempDir.listFiles()) {
            if (!tempFile.getName().startsWith(getFileName())) {
                if (tempFile.isDirectory()) {
                    FileHelper.deleteDirectoryWithContent(tempFile);
                } else {
                    tempFile.delete();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult taskResult) {
        // Runs on the UI thread with the value returned by doInBackground, reporting it under the
        // export task tag before orientation is unlocked.
        measureMngFeedback.onTaskFinish(TAG, taskResult.success, taskResult.resultMsg);
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(taskResult);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is forwarded; every publishProgress call in this class passes
        // exactly one string.
        onProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    private void showIntentPickerDialog(final String fileUri) {
        ShareIntentPicker shareIntentPicker = new ShareIntentPicker();

        Bundle bundle = new Bundle();
        // The archive path reaches the picker as a fragment argument under the key fileUriKey.
        bundle.putString("fileUriKey", fileUri);
        shareIntentPicker.setArguments(bundle);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final String INTENT_PICKER_DIALOG_FRAGMENT_TAG = "intent_picker_dialog_fragment";
        // Any picker already added under the same tag is removed in the same transaction, so at
        // most one is attached.
        Fragment fragment = fragmentManager.findFragmentByTag(INTENT_PICKER_DIALOG_FRAGMENT_TAG);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.add(shareIntentPicker, INTENT_PICKER_DIALOG_FRAGMENT_TAG);
        // The user may have left the screen while the export ran.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds two parallel lists, where filesToZip holds source files and filesToZipPaths holds the
     * entry name at the same index. It then sums their sizes and streams each one into the archive
     * in 2048-byte chunks.
     */
    private MeasureMngTaskResult zipFiles(String[] layerFileNames, HashSet<String> mediaFiles) {
        long totalFilesSize = 0;
        long zippedSize = 0;

        String nowString = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date());

        // The archive name is the export file name followed by the timestamp and .zip, and the
        // file is created inside tempDir.
        String zipFilePath = getFileName()+ nowString + ZIP_EXTENSION;

        List<File> filesToZip = new ArrayList<File>();
        List<File> filesToZipPaths = new ArrayList<File>();
        // For layer "roads", files such as roads.shp, roads.dbf, roads.xml and roads.sld all match
        // the case-sensitive base-name test first. The later case-insensitive branches catch names
        // like Roads.SLD, and roads_monit.json, whose base name is roads_monit, only matches the
        // monitoring branch.
        for (String layerFileName : layerFileNames) {
            for (File tempFile : tempDir.listFiles()) {
                if (layerFileName.equals((FilenameUtils.getBaseName(tempFile.getName())))) {
                    filesToZip.add(new File(tempDir, tempFile.getName()));
                    filesToZipPaths.add(new File(tempFile.getName()));
                }else if (tempFile.getName().equalsIgnoreCase(layerFileName + STRUCTURE_EXTENTION)) {

                    if (!measureMngExportHelper.containsStructureFile(filesToZipPaths, layerFileName)) {
                        filesToZip.add(new File(tempDir, tempFile.getName()));
                        filesToZipPaths.add(new File(tempFile.getName()));
                    }

                }else if (tempFile.getName().equalsIgnoreCase(layerFileName + SLD_EXTENTION)
                        && !measureMngExportHelper.alreadyContains(filesToZipPaths, tempFile.getName())) {
                    filesToZip.add(new File(tempDir, tempFile.getName()));
                    filesToZipPaths.add(new File(tempFile.getName()));
                }else if (tempFile.getName().equalsIgnoreCase(layerFileName + CSV_EXTENTION)
                        && !measureMngExportHelper.alreadyContains(filesToZipPaths, tempFile.getName())) {
                    filesToZip.add(new File(tempDir, tempFile.getName()));
                    filesToZipPaths.add(new File(tempFile.getName()));
                }else if (tempFile.getName().equalsIgnoreCase(layerFileName+MONIT_APPENDIX + JSON_EXTENTION)
                        && !measureMngExportHelper.alreadyContains(filesToZipPaths, tempFile.getName())) {
                    filesToZip.add(new File(tempDir, tempFile.getName()));
                    filesToZipPaths.add(new File(tempFile.getName()));
                }
            }
        }

        if (mediaFiles.size() > 0) {
            for (String filePath : mediaFiles) {
                File mediaFile = new File(filePath);
                filesToZip.add(mediaFile);
                filesToZipPaths.add(new File(mediaDir.getName(), mediaFile.getName()));
            }
        }

        File zipFile = new File(tempDir, zipFilePath);

        try {
            BufferedInputStream origin = null;
            File dest = new File(zipFile.getPath());
            FileOutputStream fileOutputStream = new FileOutputStream(dest);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
            try {
                byte data[] = new byte[BUFFER];

                // The total is computed up front so each chunk can be reported as a share of all
                // bytes.
                for (Iterator<File> it = filesToZip.iterator(); it.hasNext();) {
                    totalFilesSize += it.next().length();
                }
                int i = 0;
                for (File fileToZip : filesToZip) {
                    FileInputStream fileInputStream = new FileInputStream(fileToZip);
                    origin = new BufferedInputStream(fileInputStream, BUFFER);

                    // Entry names come from the parallel list at the same index as the source
                    // file.
                    ZipEntry entry = new ZipEntry(filesToZipPaths.get(i).getPath());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                        // The value is computed before zippedSize is incremented, so it reflects
                        // bytes written before this chunk: 4096 of 8192 bytes gives 50. The 100L
                        // keeps the multiplication in long arithmetic.
                        publishProgress(
                                String.format(Locale.ENGLISH, activity.getString(R.string.measurement_export_progress_zipping),
                                        100L * zippedSize / totalFilesSize));
                        zippedSize += count;
                    }
                    out.closeEntry();
                    origin.close();
                    i++;
                }

            } finally {
                // Closing the zip stream writes the archive's central directory; the file stream
                // and the last input stream are closed after it.
                out.close();
                fileOutputStream.close();
                if (origin != null) {
                    origin.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
        } catch (IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
        }

        // On success the message field carries the absolute archive path rather than display text.
        return new MeasureMngTaskResult(true, zipFile.getAbsolutePath());
    }

    /**
     * Writes the layer's shape files filtered by the given range. When multimedia is on, it adds
     * existing media paths to the shared set, and when meta is on, it writes <layer>.csv from the
     * <layer>_meta table. Any failure is returned as an unsuccessful result instead of being
     * thrown.
     */
    private MeasureMngTaskResult exportLayer(MetaDatabaseHelper metaDatabaseHelper, final String layerFileName,
                          HashSet<String> mediaFiles, ExportFilterParameters filterParameters) {
        try {
            AttributeMaxLength[] attributeMaxLengths = measureMngExportHelper.getAttributeMaxLengths(metaDatabaseHelper, layerFileName, encoding);

            boolean createShapeFileSuccess = AMLDatabase.getInstance().createShapeFilesWithFilteredData(layerFileName,
                    encoding, tempDir, attributeMaxLengths, metaDatabaseHelper, filterParameters);

            if (!createShapeFileSuccess) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
            }

            if (attachMultimedia) {
                List<AttributeTableItem> attributeTableItems;
                try {
                    attributeTableItems = AMLDatabase.getInstance().getAttributeTableItems(metaDatabaseHelper, layerFileName, null,
                            0, null, false);
                } catch (dorvoza.Exception e) {
                    e.printStackTrace();
                    return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_attributes_error));
                }
                List<LayerVectorAttributeType> types = null;
                ArrayList<Integer> multimediaColumnIndexes = null;
                if (attributeTableItems != null && attributeTableItems.size() > 0) {
                    // The types of the first row decide which column indexes are read from every
                    // row.
                    types = attributeTableItems.get(0).getTypes();
                    multimediaColumnIndexes = new ArrayList<Integer>();
                    for (int i = 0; i < types.size(); i++) {
                        LayerVectorAttributeType type = types.get(i);
                        if (type.equals(LayerVectorAttributeType.PHOTO) || type.equals(LayerVectorAttributeType.MOVIE)
                                || type.equals(LayerVectorAttributeType.RECORD)) {
                            multimediaColumnIndexes.add(i);
                        }
                    }
                    for (AttributeTableItem attributeTableItem : attributeTableItems) {
                        for (int index : multimediaColumnIndexes) {
                            String mediaFileName = attributeTableItem.getValues().get(index);
                            // A cell like a.jpg;b.jpg yields two names, and each is resolved
                            // against mediaDir; a missing file is logged and skipped, not treated
                            // as an error.
                            ArrayList<String> mediaFiles2 = StringUtils.splitStringByChar(mediaFileName, ';');
                            if (mediaFiles2.size() > 0) {
                                for (String filename : mediaFiles2) {
                                    File mediaFile = new File(mediaDir, filename);
                                    if (mediaFile.exists()) {
                                        mediaFiles.add(mediaFile.getAbsolutePath());
                                    } else {
                                        Log.w(TAG.toString(), "File " + mediaFile.getName() + " doesnt exist!");
                                    }
                                }
                            }
                        }
                    }
                }

            }

            if (attachMeta) {
                //Export meta
                AMLDatabase.getInstance().dumpTableToCsv(layerFileName+"_meta", new File(tempDir, layerFileName + CSV_EXTENTION),
                        prepareFilter(layerFileName, filterParameters));

            }
        } catch (SQLException | dorvoza.Exception | IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        }
        return new MeasureMngTaskResult(true, null);
    }

    /**
     * Builds a JOIN clause so meta rows are filtered through their layer rows. For layer roads it
     * yields " JOIN roads ON roads.<uuid>=roads_meta.<uuid> WHERE <filter>", and it returns null
     * when the filter is empty. filterParameters must be non-null.
     */
    private String prepareFilter(String layerFileName, ExportFilterParameters filterParameters) {
        String where = null;
        if (filterParameters.isNotEmpty()) {
            where = " JOIN " + layerFileName + " ON " + layerFileName + "." + LayerVectorAttributeType.UUID.defaultName
                    + "=" + layerFileName + "_meta." + LayerVectorAttributeType.UUID.defaultName
                    + " WHERE " + filterParameters.getFilter();
        }
        return where;
    }
}
