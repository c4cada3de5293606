/*
 * Exports one or more measurement layers, given as table names, into a single timestamped zip in
 * the app cache and then offers that zip through a share picker. As an AsyncTask it locks the
 * screen orientation first, does all database and file work in doInBackground, and reports
 * progress text and the final result to the feedback object on the UI thread. For each table, the
 * helper writes a structure file, and exportLayer writes shapefiles plus an optional meta CSV and
 * monitoring JSON, adding multimedia paths to one shared set. zipFiles then packs the matching
 * temp files and those media paths. The temp directory is only set at the start of doInBackground,
 * and every later step depends on it.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.android.apptools.OpenHelperManager;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.list.UpdatableMapOfLists;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The varargs input is the list of table names to export, progress values are ready-formatted
 * strings, and the result carries a success flag plus a message or zip path.
 */
public class MeasureMngExportTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask {

    /**
     * Identifies this task to the feedback object when onPostExecute reports completion.
     */
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;
    /**
     * Charset used both to compute attribute maximum lengths and to write the shapefiles; fixed
     * once by the constructor.
     */
    private final String encoding;
    private MeasureMngTaskFeedback measureMngFeedback;
    /**
     * Read on every use for strings, cache directories, the fragment manager and the UI thread, so
     * a reference swapped in through updateContext applies to later calls.
     */
    private AppCompatActivity activity;

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String ZIP_EXTENSION = ".zip";
    private static final String SLD_EXTENTION = ".sld";
    private static final String CSV_EXTENTION = ".csv";
    private static final String STRUCTURE_EXTENTION = ".xml";
    private static final String JSON_EXTENSION = ".json";
    private static final String MONIT_APPENDIX = "_monit";
    /**
     * Size in bytes of the zip copy array and also of each BufferedInputStream buffer.
     */
    private static final int BUFFER = 512000;

    /**
     * Resolves to a "temp/shapes" folder under a cache directory; it holds all intermediate files
     * and the final zip.
     */
    private File tempDir;
    private boolean attachMultimedia = true;
    private boolean attachMeta = false;
    /**
     * Writes structure files, computes attribute length limits and checks whether an entry name is
     * already queued for zipping.
     */
    MeasureMngExportHelper measureMngExportHelper = new MeasureMngExportHelper();
    /**
     * Export attribute extended filter
     */
    private ExportFilterParameters filterParameters;
    /**
     * Constructor
     * @param activity instance
     */
    public MeasureMngExportTask(AppCompatActivity activity,
                                MeasureMngTaskFeedback measureMngFeedback, boolean attachMultimedia, boolean attachMeta) {
        // The charset comes from the application's measurement setting, unlike the constructor
        // that takes an explicit charset.
        encoding = AppProperties.getInstance().getMeasurementCharset();
        this.attachMultimedia = attachMultimedia;
        this.attachMeta = attachMeta;
        updateContext(activity, measureMngFeedback);
    }

    /**
     * Constructor
     * @param activity instance
     */
    public MeasureMngExportTask(AppCompatActivity activity,
                                MeasureMngTaskFeedback measureMngFeedback, boolean attachMultimedia, boolean attachMeta,
                                ExportFilterParameters filterParameters) {
        encoding = AppProperties.getInstance().getMeasurementCharset();
        this.attachMultimedia = attachMultimedia;
        this.attachMeta = attachMeta;
        this.filterParameters = filterParameters;
        updateContext(activity, measureMngFeedback);
    }
    /**
     * Constructor
     * @param activity instance
     */
    public MeasureMngExportTask(AppCompatActivity activity,
                                MeasureMngTaskFeedback measureMngFeedback, boolean attachMultimedia, boolean attachMeta,
                                ExportFilterParameters filterParameters, String charset) {
        // An explicit charset here overrides the application's measurement setting.
        this.encoding = charset;
        this.attachMultimedia = attachMultimedia;
        this.attachMeta = attachMeta;
        this.filterParameters = filterParameters;
        updateContext(activity, measureMngFeedback);
    }

    /**
     * Only rebinds the two references; work already running is not restarted.
     */
    @Override
    public void updateContext(AppCompatActivity activity,
                              MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    /**
     * Reached from onProgressUpdate, so the feedback object receives progress on the UI thread.
     */
    public void onProgressChange(String msg) {
        measureMngFeedback.onTaskProgressChange(msg);
    }

    public void onTaskFinish(MeasureMngTaskTag task, boolean success,
                             String finishMsg) {
        measureMngFeedback.onTaskFinish(task, success, finishMsg);
    }

    @Override
    protected void onPreExecute() {
        // Paired with the unlock in onPostExecute, so the orientation stays fixed for the whole
        // export.
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... tables) {

        // Prefers external cache storage and falls back to internal cache when getExternalCacheDir
        // returns null.
        tempDir = activity.getExternalCacheDir();
        if ( tempDir == null ) {
            tempDir = activity.getCacheDir();
        }
        tempDir = new File(tempDir, "temp");
        tempDir = new File(tempDir, "shapes");
        // An existing folder is emptied except for earlier export zips; otherwise the whole path
        // is created.
        if (tempDir.exists()) {
            clearTempFiles();
        } else {
            tempDir.mkdirs();
        }
        // Starts at 1 so the first report is already a share of the total, for example 33, 66 and
        // 100 for three tables; the percentage is published before that layer is actually
        // exported.
        int finished = 1;
        int tablesCount = tables.length;
        // With no tables the task returns before a database helper is acquired, so no release is
        // needed.
        if (tablesCount == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_settings_nothing_to_export));
        }

        // Acquired once for all tables and released in the finally block, whatever the outcome.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        // Shared across all layers and monitoring tables; being a set, a media file referenced
        // from several places is zipped once.
        HashSet<String> multiMediaFilePathsSet = new HashSet<>();
        MeasureMngTaskResult measureMngTaskResult = null;
        try {
            for (String table : tables) {
                measureMngExportHelper.createStructureFile(helper,table, attachMultimedia, tempDir);
                publishProgress(String.format(Locale.ENGLISH, activity.getString(R.string.measurement_export_progress_layer), finished * 100 / tablesCount));
                measureMngTaskResult = exportLayer(helper, table, multiMediaFilePathsSet, filterParameters);
                finished++;
                // The first failing layer stops the loop, keeping its own message when it has one
                // and falling back to the generic failure text otherwise.
                if (!measureMngTaskResult.success) {
                    return new MeasureMngTaskResult(false,
                            StringUtils.isNullOrEmpty(measureMngTaskResult.resultMsg) ? activity.getString(R.string.measurement_export_progress_export_failed)
                                                                                      : measureMngTaskResult.resultMsg);
                }
            }
        } catch (IOException e) {
            // A failure while writing a structure file ends the export before any zipping.
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Zipping runs only after every layer has written its files into the temp folder.
        measureMngTaskResult = zipFiles(tables, multiMediaFilePathsSet);

        // Removes the intermediate files; the new zip survives because its name starts with the
        // export file name.
        clearTempFiles();
        if (measureMngTaskResult.success) {
            // On success the result message holds the zip's absolute path, which is handed on,
            // while the task itself reports success with a null message.
            onSuccessAction(measureMngTaskResult.resultMsg);
        } else {
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
        }
        return new MeasureMngTaskResult(true, null);
    }

    /**
     * This hook receives the absolute path of the created zip and can be overridden to do
     * something other than show the share picker. It runs on the worker thread, so the picker is
     * shown on the UI thread.
     */
    protected void onSuccessAction(final String filePath) {
        // Posting to the UI thread is required because the picker is added through a fragment
        // transaction.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showIntentPickerDialog(filePath);
            }
        });
    }

    /**
     * Serves both as the zip name prefix and as the prefix clearTempFiles uses to spare earlier
     * zips.
     */
    private String getFileName() {
        return activity.getString(R.string.measurement_export_file_name);
    }

    /**
     * Delete old files from cache directory
     */
    private void clearTempFiles() {
        // Uses the tempDir set by doInBackground, so it must not run before that assignment.
        File[] files = tempDir.listFiles();
        for (File f : files) {
            // Files and folders starting with the export file name are kept, so zips from previous
            // runs stay available.
            if (!f.getName().startsWith(getFileName())) {
                if (f.isDirectory()) {
                    FileHelper.deleteDirectoryWithContent(f);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // Reports through the feedback object directly, then releases the orientation lock taken
        // in onPreExecute.
        measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg);
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is forwarded; every publishProgress call in this class passes a
        // single string.
        onProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    private void showIntentPickerDialog(String zipFilePath) {
        ShareIntentPicker shareIntentPicker = new ShareIntentPicker();
        Bundle args = new Bundle();
        args.putString("fileUriKey", zipFilePath);
        shareIntentPicker.setArguments(args);

        final String intent_picker_tag = "intent_picker_dialog_fragment";

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Remove previous fragment from transaction
        Fragment prev = fm.findFragmentByTag(intent_picker_tag);
        // Dropping any earlier picker with the same tag leaves at most one attached after the
        // commit.
        if (prev != null) {
            ft.remove(prev);
        }

        ft.add(shareIntentPicker, intent_picker_tag);
        // The user may have left the screen while the export ran.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds two parallel lists, source files and their entry names inside the zip, which stay
     * aligned by index; temp files keep their bare names, and media files get paths under "media".
     */
    private MeasureMngTaskResult zipFiles(String[] tables, HashSet<String> multiMediaFilePathsSet) {
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
        // The name is the export file name, then the current time in the yyyy-MM-dd_HH.mm.ss
        // pattern, then ".zip".
        String zipFileName = getFileName() + formatter.format(new Date()) + ZIP_EXTENSION;
        List<File> filesToZip = new ArrayList<>();
        List<File> newFilesPath = new ArrayList<>();
        File[] tempFilesArray;
        for (String table : tables) {
            tempFilesArray = tempDir.listFiles();
            for (File file : tempFilesArray) {
                // For table "roads", files such as roads.shp, roads.dbf, roads.xml and roads.csv
                // all have the base name "roads" and are taken here, so the later branches only
                // catch names that differ in case, plus "roads_monit.json", whose base name is
                // "roads_monit".
                if (table.equals(FilenameUtils.getBaseName(file.getName()))) { // shapefiles
                    filesToZip.add(new File(tempDir, file.getName()));
                    newFilesPath.add(new File(file.getName()));

                } else if (file.getName().equalsIgnoreCase(table + STRUCTURE_EXTENTION) && !measureMngExportHelper.containsStructureFile(newFilesPath, table)) { // structure file, added only once
                    filesToZip.add(new File(tempDir, file.getName()));
                    newFilesPath.add(new File(file.getName()));
                } else if (file.getName().equalsIgnoreCase(table + SLD_EXTENTION) && !measureMngExportHelper.alreadyContains(newFilesPath, file.getName())) { // *.sld
                    filesToZip.add(new File(tempDir, file.getName()));
                    newFilesPath.add(new File(file.getName()));
                } else if (file.getName().equalsIgnoreCase(table + CSV_EXTENTION) && !measureMngExportHelper.alreadyContains(newFilesPath, file.getName())) { // *.csv
                    filesToZip.add(new File(tempDir, file.getName()));
                    newFilesPath.add(new File(file.getName()));
                } else if (file.getName().equalsIgnoreCase(table + MONIT_APPENDIX + JSON_EXTENSION) && !measureMngExportHelper.alreadyContains(newFilesPath, file.getName())) { // *_monit.json
                    filesToZip.add(new File(tempDir, file.getName()));
                    newFilesPath.add(new File(file.getName()));
                }
            }
        }

        try {
            // Media entries are appended after the temp files, keeping both lists the same length.
            if (multiMediaFilePathsSet.size() > 0) {
                for (String multiMediaPath : multiMediaFilePathsSet) {
                    filesToZip.add(new File(multiMediaPath));
                    newFilesPath.add(determineInZipPathByLocalPath(multiMediaPath));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_multimedia_zipping_failed));
        }

        // The zip is written into the temp folder itself, which is why the cleanup keeps files
        // with the export prefix.
        File zipFile = new File(tempDir, zipFileName);
        try {
            File fileLocation = new File(zipFile.getPath());
            FileOutputStream dest = new FileOutputStream(fileLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            BufferedInputStream origin = null;
            try {
                byte data[] = new byte[BUFFER];
                long byteWritten = 0;
                long totalFileLength = 0;
                // All lengths are summed up front so zipping progress can be given as a percentage
                // of total bytes.
                for (File file : filesToZip) { totalFileLength += file.length(); }
                int i = 0;
                for (File file : filesToZip) {
                    FileInputStream fi = new FileInputStream(file);
                    origin = new BufferedInputStream(fi, BUFFER);

                    // The entry name is taken from newFilesPath at the same index as the source
                    // file.
                    out.putNextEntry(new ZipEntry(newFilesPath.get(i).getPath()));
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                        // The percentage is computed before the chunk is counted; with 1,024,000
                        // total bytes read in 512,000-byte chunks it reports 0 and then 50.
                        publishProgress(String.format(Locale.ENGLISH, activity.getString(R.string.measurement_export_progress_zipping), byteWritten * 100 / totalFileLength));
                        byteWritten += count;
                    }
                    out.closeEntry();
                    origin.close();
                    i++;
                }
            } finally {
                out.close();
                dest.close();
                // Closing origin here covers an exception thrown partway through an entry.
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

        // The message field carries the zip's absolute path for onSuccessAction rather than
        // user-facing text.
        return new MeasureMngTaskResult(true, zipFile.getAbsolutePath());
    }

    /**
     * Replaces the canonical multimedia directory inside the path with "media", so "<media
     * dir>/roads/a.jpg" becomes "media/roads/a.jpg"; this matches because the collected paths are
     * canonical too.
     */
    private File determineInZipPathByLocalPath(String multiMediaPath) throws IOException {
        final String mediaPatternToRemove = MultimediaStorage.getInstance().getMultimediaDir().getCanonicalPath();
        return new File(multiMediaPath.replace(mediaPatternToRemove, "media"));
    }

    /**
     * Writes the shapefiles first, then optionally collects multimedia and writes the meta CSV,
     * then writes the JSON for the first monitoring, returning a failure result instead of
     * throwing.
     */
    private MeasureMngTaskResult exportLayer(MetaDatabaseHelper helper,
                                             String table,
                                             HashSet<String> multiMediaFilePathsSet,
                                             ExportFilterParameters filterParameters) {
        AttributeMaxLength[] metaLimit;
        MeasureMngTaskResult measureMngTaskResult;
        try {
            // Length limits are computed per table in the task's charset and passed into shapefile
            // creation.
            metaLimit = measureMngExportHelper.getAttributeMaxLengths(helper, table, encoding);
            if (!AMLDatabase.getInstance().createShapeFilesWithFilteredData(
                                        table,
                                        encoding,
                                        tempDir,
                                        metaLimit,
                                        helper,
                                         filterParameters)) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
            } else {
                if (attachMultimedia) {
                    Collection<? extends GenericAttribute> attributes = QueryHelper.getAttributesForVectorLayer(helper, table);
                    attachMultimediaFiles(table, attributes, multiMediaFilePathsSet, filterParameters);
                }
                if (attachMeta) {
                    // Reads the table named with the "_meta" suffix into "<table>.csv", which
                    // zipFiles picks up by base name; the join filter is null when no filter is
                    // set.
                    AMLDatabase.getInstance().dumpTableToCsv(table + "_meta", new File(tempDir, table + ".csv"), prepareFilterForMeta(table, filterParameters));
                }
                // The layer record is looked up by its data table name, and the first match is
                // used.
                List<LayerVector> layerVectors = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", table);
                LayerVector layerVector = layerVectors.get(0);
                if ( layerVector.getMonitorings() != null && !layerVector.getMonitorings().isEmpty() ) {
                    // Only the first monitoring in the collection is exported.
                    LayerVectorMonit monitoring = layerVector.getMonitorings().iterator().next();
                    // Writes "<table>_monit.json"; the filter text is passed only when filter
                    // parameters exist and are not empty, and null otherwise.
                    AMLDatabase.getInstance().dumpMonitoringToJson(monitoring.getMonitTableName(), monitoring.getName(), new File(tempDir,
                            table + MONIT_APPENDIX + JSON_EXTENSION), filterParameters != null && filterParameters.isNotEmpty() ? filterParameters.getFilter() : null);
                    if (attachMultimedia) {
                        Collection<? extends GenericAttribute> attributes = monitoring.getAttributes();
                        // Monitoring media is looked up under the monitoring table's name, not the
                        // layer's.
                        attachMultimediaFiles(monitoring.getMonitTableName(), attributes, multiMediaFilePathsSet, filterParameters);
                    }
                }
            }
        } catch (SQLException e) {
            // Each checked failure from the database, shapefile writing, file access or JSON is
            // reported as the same generic export failure.
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        } catch (IOException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        } catch (JSONException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
        }
        measureMngTaskResult = new MeasureMngTaskResult(true, null);
        return measureMngTaskResult;
    }

    private void attachMultimediaFiles(String tableName, Collection<? extends GenericAttribute> attributes, HashSet<String> multiMediaFilePathsSet, ExportFilterParameters filterParameters) throws SQLException, IOException, dorvoza.Exception {
        // With no attributes nothing is added, not even the layer's whole media folder.
        if (attributes == null || attributes.size() <= 0) {
            return;
        }
        // parse attribute list for multimedia data type
        ArrayList<GenericAttribute> multimediaAttributes = new ArrayList<GenericAttribute>();
        for ( GenericAttribute lvAttribute : attributes ) {
            // Only attributes whose type enum is flagged as multimedia take part in record-level
            // matching.
            if ( lvAttribute.getTypeEnum().isMultimedia ) {
                multimediaAttributes.add(lvAttribute);
            }
        }

        // Record-level matching is used only when a start date is set; any other filter setting
        // still attaches every media file for the table.
        if ( filterParameters != null && filterParameters.getDateFrom() != null ) {
            //get all multimedia files but related with record in table filtered by date
            Map<String, List<String>> attributeWithRecords = queryForMatchingGuids(tableName, multimediaAttributes, filterParameters);
            // The map is copied into a HashMap before includeMultimedia iterates it.
            multiMediaFilePathsSet.addAll(includeMultimedia(tableName, new HashMap<>(attributeWithRecords)));
        } else {
            // filter not enabled
            multiMediaFilePathsSet.addAll(includeMultimedia(tableName, null));
        }
    }

    /**
     *
     * @return map of multimedia attribute column names to GUIDs of records matching the filter
     * @throws dorvoza.Exception
     */
    private Map<String, List<String>>  queryForMatchingGuids(String tableName, ArrayList<GenericAttribute> attributes, ExportFilterParameters filterParameters) throws dorvoza.Exception {
        // Fetches the GUID list once and gives every attribute the same full list; two attributes
        // and three GUIDs give two keys with three GUIDs each, so six storage lookups follow, and
        // no multimedia attributes gives an empty map and no files.
        UpdatableMapOfLists<String, String> result = new UpdatableMapOfLists<>();
        List<String> guids = AMLDatabase.getInstance().getSurveyGuids(tableName, filterParameters);
        for (GenericAttribute attribute : attributes) {
            for(String guid: guids) {
                result.addItem(attribute.getColumnName(), guid);
            }
        }
        return result.getMap();
    }

    /***
     *
     * @return add multimedia only if exist record with defined UUID in table or if map is null
     * @throws IOException
     */
    private List<String> includeMultimedia(String tableName, Map<String, List<String>> attributeWithRecords) throws IOException {
        // include all files
        List<String> files = new ArrayList<>();
        // A null map means no filtering, so every media file stored for the table is included.
        if ( attributeWithRecords == null ) {
            List<File> multimediaDir = MultimediaStorage.getInstance().loadFilesFromStorageForLayer(tableName);
            for ( File multimedia : multimediaDir ) {
                // Canonical absolute paths let duplicates collapse in the shared set and let
                // determineInZipPathByLocalPath strip the canonical media directory.
                files.add(multimedia.getCanonicalFile().getAbsolutePath());
            }
        } else {
            // get only files from media dir referenced by exported records
            for ( String attribute: attributeWithRecords.keySet() ) {
                for ( String recordUUID : attributeWithRecords.get(attribute)) {
                    // Looks up files for one table, attribute column and record GUID at a time.
                    List<File> multimediaList = MultimediaStorage.getInstance().loadFilesFromStorageForSurvey(tableName, attribute, recordUUID);
                    for ( File multimedia : multimediaList ) {
                        files.add(multimedia.getCanonicalFile().getAbsolutePath());
                    }
                }
            }
        }

        return files;
    }

    /**
     * Builds a clause joining the meta table to its layer table on the UUID column, then appends
     * the export filter verbatim; for table "roads" it reads " JOIN roads ON
     * roads.<uuid>=roads_meta.<uuid> WHERE <filter>". It returns null when no filter parameters
     * are set or they are empty.
     */
    private String prepareFilterForMeta(String tableName, ExportFilterParameters filterParameters){
        if ( filterParameters != null && filterParameters.isNotEmpty() ) {
            StringBuilder _filter = new StringBuilder();
            _filter.append(" JOIN ")
                    .append(tableName)
                    .append(" ON ")
                    .append(tableName)
                    .append(".")
                    .append(LayerVectorAttributeType.UUID.defaultName)
                    .append("=")
                    .append(tableName)
                    .append("_meta")
                    .append(".")
                    .append(LayerVectorAttributeType.UUID.defaultName)
                    .append(" WHERE ")
                    .append(filterParameters.getFilter());
            return _filter.toString();
        } else {
            return null;
        }
    }
}
