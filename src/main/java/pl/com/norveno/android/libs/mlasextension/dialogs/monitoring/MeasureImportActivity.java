/*
 * Drives a multi-step import of monitoring measure data, reporting each step in a progress bar and
 * a status text, and closes the activity when the import ends or fails. On a fresh start it first
 * checks for earlier data: it may run MeasureExportActivity and then MeasureDefRemoveService
 * before logging in through MeasureDefImportService to get a session cookie. With the cookie it
 * downloads a definition file, moves it next to the vector database, parses it into layers and
 * then downloads one file per layer. Downloaded zips are unpacked by MeasureDefExtractService, and
 * each shapefile is imported in turn by VectorAndRasterImporterService. After that
 * MeasureDefImportTask runs, and the flow ends in a toast, cleanup of the temporary folders and
 * finish. Background tasks report back through the feedback interfaces, and services report back
 * through local broadcasts caught by the inner receivers, which share the fields below as state.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefDownloadTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefExtractService;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportService;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefImportTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefLayer;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefParserTask;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.MeasureDefRemoveService;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class MeasureImportActivity extends Activity implements MeasureDefParserTask.MeasureDefParserTaskFeedback,
        MeasureDefDownloadTask.DownloadTaskFeedback, MeasureDefImportTask.MeasureDefImportTaskFeedback {

    public static final int IMPORT_MONITORING_REQUEST = 3485;
    /**
     * Request code used to start MeasureExportActivity and matched again in onActivityResult.
     */
    public static final int EXPORT_FIRST_REQUEST = 789;

    /**
     * Name of the working subfolder, used both under the download folder and directly under the
     * external cache folder (see getTempDir).
     */
    private static final String M_LAS_PRO_DPN_DIR = "mLasProDpn";
    private static final String DOWNLOAD_DIR = "download";
    private static final String ZIP_FILE_EXTENSION = ".zip";
    private static final String SHP_FILE_EXTENSION = ".shp";

    /**
     * Bundle keys used to carry state across re-creation in onSaveInstanceState and onCreate.
     */
    private static final String DOWNLOAD_MEASURE_DEF_PATH_KEY = "downloadMeasureDefPathKey";
    private static final String MEASURE_DEF_LAYERS_KEY = "measureDefLayersKey";
    private static final String SERVICE_COOKIE_KEY = "serviceCookieKey";
    private static final String LAST_INFO_MESSAGE_KEY = "lastInfoMessageKey";
    private static final String SHP_FILES_TO_IMPORT_KEY = "shpFilesToImportKey";

    private static final String DEFAULT_ENCODING = "UTF-8";

    private ProgressBar mProgressBar;
    private TextView infoText;

    /**
     * Set when a finished download has the def extension, and stays null until then, so processDef
     * does nothing while it is null.
     */
    private File downloadMeasureDefPath = null;
    private MeasureDefParserTask parserTask = null;
    private ArrayList<MeasureDefLayer> loadedLayers;

    private int totalDownloads;
    /**
     * A boxed Integer that stays null until onParseFinish sets it to 0, so onFileDownloaded must
     * not run before the layer download has started.
     */
    private Integer downloadedFiles;
    /**
     * Session cookie, taken from the login broadcast or from the export activity result, and
     * passed to every download task.
     */
    private String cookie;
    private MeasureDefDownloadTask downloadTask;
    /**
     * Queue of absolute shapefile paths still waiting for import. The head is removed as each
     * import starts.
     */
    private ArrayList<String> shpFilesToImport = new ArrayList<>();
    /**
     * Number of shapefiles found after extraction, used as the base for the import progress.
     */
    private int totalFilesToImport;

    private ImportResultReceiver importReceiver;
    private RemoveResultReceiver removeReceiver;
    private ExtractBroadcastReceiver extractReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before any restore step, because showInfo and updateProgresState write
        // to them straight away.
        setContentView(R.layout.activity_measure_import);
        mProgressBar = findViewById(R.id.activity_measure_import_progressBar);
        // A value of -1 makes the bar indeterminate until a step reports real progress.
        updateProgresState(-1, -1);
        infoText = findViewById(R.id.activity_measure_import_textView);

        super.onCreate(savedInstanceState);

        // This is the only setResult call here, so callers receive RESULT_OK however the flow
        // ends.
        setResult(Activity.RESULT_OK);

        // On re-creation only fields and the status text are restored; no step is started again,
        // and later results reach the receivers that the new instance registers in onResume.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(DOWNLOAD_MEASURE_DEF_PATH_KEY) && !StringUtils.isNullOrEmpty(savedInstanceState.getString(DOWNLOAD_MEASURE_DEF_PATH_KEY))) {
                downloadMeasureDefPath = new File(savedInstanceState.getString(DOWNLOAD_MEASURE_DEF_PATH_KEY));
            }

            if(savedInstanceState.containsKey(SERVICE_COOKIE_KEY)) {
                cookie = savedInstanceState.getString(SERVICE_COOKIE_KEY);
            }

            if(savedInstanceState.containsKey(LAST_INFO_MESSAGE_KEY)){
                showInfo(savedInstanceState.getString(LAST_INFO_MESSAGE_KEY));
            }

            if(savedInstanceState.containsKey(MEASURE_DEF_LAYERS_KEY)) {
                loadedLayers = savedInstanceState.getParcelableArrayList(MEASURE_DEF_LAYERS_KEY);
            }

            if (savedInstanceState.containsKey(SHP_FILES_TO_IMPORT_KEY)) {
                shpFilesToImport = savedInstanceState.getStringArrayList(SHP_FILES_TO_IMPORT_KEY);
            }
        } else {
            // Orientation is locked only on a fresh start and released in onStop.
            ScreenOrientationHelper.lockScreenOrientation(this);
            // If a definition file exists and the user-change flag is set, old data is removed at
            // once. If the file exists without that flag, an export runs first. With no file, the
            // flow goes straight to login.
            if (MonitoringLoginCredentialsPersister.getUserChangeState(this) && shouldExportFirst()) {
                removeData();
            } else if (shouldExportFirst()) {
                Intent exportIntent = new Intent(this, MeasureExportActivity.class);
                exportIntent.putExtra("requestCode", EXPORT_FIRST_REQUEST);
                startActivityForResult(exportIntent, EXPORT_FIRST_REQUEST);
            } else {
                startImport();
            }
        }
        // A parser task kept across a configuration change comes back here; its feedback is
        // pointed at this new instance so that onParseFinish reaches the live activity.
        Object parsertTaskData = getLastNonConfigurationInstance();
        if(parsertTaskData != null)
        {
            parserTask = (MeasureDefParserTask)parsertTaskData;
            parserTask.setFeedback(this);
        }
    }

    @Override
    protected void onStop() {
        ScreenOrientationHelper.unlockScreenOrientation(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(downloadMeasureDefPath != null) {
            outState.putString(DOWNLOAD_MEASURE_DEF_PATH_KEY, downloadMeasureDefPath.getAbsolutePath());
        }
        if(!StringUtils.isNullOrEmpty(cookie)) {
            outState.putString(SERVICE_COOKIE_KEY, cookie);
        }

        if(loadedLayers != null) {
            outState.putParcelableArrayList(MEASURE_DEF_LAYERS_KEY, loadedLayers);
        }
        if (shpFilesToImport != null && shpFilesToImport.size() > 0) {
            outState.putStringArrayList(SHP_FILES_TO_IMPORT_KEY, shpFilesToImport);
        }
        // The status text is always saved, so onCreate can show it again after re-creation.
        outState.putString(LAST_INFO_MESSAGE_KEY, infoText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    private void startImport() {
        // Clears and recreates download/mLasProDpn, then asks the import service to log in; the
        // cookie comes back to ImportResultReceiver.
        final File measureDefDir = new File(getDownloadDir(), M_LAS_PRO_DPN_DIR);
        if (measureDefDir.exists()) {
            FileHelper.deleteDirectoryWithContent(measureDefDir);
        }
        measureDefDir.mkdirs();
        showInfo(getString(R.string.measure_def_import_login));
        updateProgresState(-1, -1);
        Intent serviceIntent = new Intent(this, MeasureDefImportService.class);
        serviceIntent.putExtra("serviceLoginKey", true);
        startService(serviceIntent);
    }

    /**
     * Data from an earlier import exists when measures.def sits in the same folder as the vector
     * database file.
     */
    private boolean shouldExportFirst() {
        AppProperties appProperties = AppProperties.getInstance();
        File dbFile = new File(appProperties.getVectorDbPath());
        File projectDir = dbFile.getParentFile();
        File measdefFile = new File(projectDir, "measures.def");
        if (measdefFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Receivers are registered once, on the first onResume, and unregistered in onDestroy, so
     * service results sent while paused are still delivered here.
     */
    @Override
    protected void onResume() {
        if (importReceiver != null) {
            super.onResume();
            return;
        }
        importReceiver = new ImportResultReceiver();
        IntentFilter intentFilter = new IntentFilter("MeasureDefImportServiceBroadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, intentFilter);

        removeReceiver = new RemoveResultReceiver();
        IntentFilter removeFilter =new IntentFilter("removeServiceBroadcastKey");
        LocalBroadcastManager.getInstance(this).registerReceiver(removeReceiver, removeFilter);

        extractReceiver = new ExtractBroadcastReceiver();
        IntentFilter extractIntentFilter =new IntentFilter("MeasureDefExtractServiceBroadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(extractReceiver, extractIntentFilter);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the export activity returns the session cookie, which is then used for the
        // removal and download steps; an empty cookie or a failed export ends the activity.
        if (requestCode == MeasureImportActivity.EXPORT_FIRST_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                String cookieResult = data.getStringExtra("MeasureExportServiceCookie");
                this.cookie = cookieResult;
                if (StringUtils.isNullOrEmpty(cookieResult)) {
                    Toast.makeText(getApplicationContext(), R.string.measure_login_error, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    removeData();
                }
            } else {
                Toast.makeText(this, R.string.measure_def_export_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void removeData() {
        showInfo(getString(R.string.measure_def_removing_data));
        final Intent serviceIntent = new Intent(this, MeasureDefRemoveService.class);
        // Removal results and progress are reported to RemoveResultReceiver.
        serviceIntent.putExtra("removeServiceMonitoringOnlyKey", false);
        startService(serviceIntent);
    }

    @Override
    public void onFileDownloaded(MeasureDefLayer layer) {
        // Each downloaded layer file moves the bar forward; with 4 layers, the third callback
        // shows 3 of 4.
        downloadedFiles++;
        updateProgresState(downloadedFiles, totalDownloads);
    }

    @Override
    public void onDownloadTaskFinished(File file) {

        // The toast reuses the login-error message for any failed download.
        if(file == null) {
            //error on downloading
            Toast.makeText(getApplicationContext(), R.string.measure_login_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The extension tells the two download phases apart: a def file comes from the first
        // download, which has no layers; any other file means the per-layer download has finished.
        final String zipCode = FileHelper.getExtensionOfFile(file);
        if(zipCode.equalsIgnoreCase("def")) {
            downloadMeasureDefPath = file;
            processDef();
        } else { updateProgresState(-1, -1);
            processZips();
        }
    }

    @Override
    public void onMeasureDefProgress(int progress) {
        // The maximum is fixed at 200, so a progress value of 100 fills half the bar.
        updateProgresState(progress, 200);
    }

    @Override
    public void onMeasureDefFinish(boolean importResult) {
        if(importResult) {
            Toast.makeText(getApplicationContext(), R.string.measure_def_import_succeed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.measure_def_import_failed, Toast.LENGTH_LONG).show();
        }
        final File measureDefDir = new File(getDownloadDir(), M_LAS_PRO_DPN_DIR);
        FileHelper.deleteDirectoryWithContent(measureDefDir);
        FileHelper.deleteDirectoryWithContent(getTempDir());
        finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Hands the running parser task to the next instance; onCreate takes it back with
        // getLastNonConfigurationInstance.
        return parserTask;
    }

    private void startDownloadMeasureDef() {
        try {
            // Started without layers, unlike the call in onParseFinish; onDownloadTaskFinished
            // receives the resulting file and sends it to processDef when its extension is def.
            downloadTask = new MeasureDefDownloadTask(this, this, cookie);
            downloadTask.execute();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs loadedLayers to be set by onParseFinish or restored state; the task reports back
     * through onMeasureDefFinish.
     */
    private void startMeasureImport() {
        showInfo(getString(R.string.measure_def_import_in_progress));
        updateProgresState(-1, -1);
        MeasureDefImportTask task = new MeasureDefImportTask(this);
        task.execute(loadedLayers.toArray(new MeasureDefLayer[loadedLayers.size()]));
    }

    //region checking_and_download

    private File getTempDir() {
        // The temp folder is cache/mLasProDpn, while the working folder used in startImport is
        // cache/download/mLasProDpn.
        return new File(getExternalCacheDir(), M_LAS_PRO_DPN_DIR);
    }

    private File getDownloadDir() {
        return new File(getExternalCacheDir(), DOWNLOAD_DIR);
    }

    /**
     * Empties the temp folder, moves the downloaded definition into the project folder, replacing
     * any file with the same name, and parses it on a background task that calls onParseFinish.
     */
    private void processDef() {
        if(downloadMeasureDefPath == null) {
            return;
        }

        File tempDir = getTempDir();
        if(tempDir.exists()) {
            FileHelper.deleteDirectoryWithContent(tempDir);
        }
        tempDir.mkdirs();

        AppProperties appProperties = AppProperties.getInstance();
        File dbFile = new File(appProperties.getVectorDbPath());
        File projectDir = dbFile.getParentFile();
        // The file keeps its downloaded name; shouldExportFirst looks for measures.def in this
        // same folder, so a file stored under that name sends the next fresh start through the
        // export step.
        File measdefFile = new File(projectDir, downloadMeasureDefPath.getName());
        if (measdefFile.exists()) {
            measdefFile.delete();
        }
        try {
            FileHelper.move(downloadMeasureDefPath, measdefFile);
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed move the path is cleared, so a later processDef call does nothing.
            downloadMeasureDefPath = null;
            showInfo(getString(R.string.measure_def_download_failed));
            finish();
            return;
        }

        showInfo(getString(R.string.measure_def_download_def_parse_in_progress));
        parserTask = new MeasureDefParserTask(this);
        parserTask.execute(measdefFile);
    }

    private void processZips() {
        // Zips are looked for only in a subfolder of the download folder, named by a string
        // resource.
        File targetDir = new File(getDownloadDir(), getString(R.string.measure_def_measures_shp_dir));
        if (hasZipFiles(targetDir)) {
            showInfo(getString(R.string.measure_def_unzip_in_progress));
            Intent intent = new Intent(this, MeasureDefExtractService.class);
            intent.putExtra("measureExtractServiceZipKey", targetDir.getAbsolutePath());
            startService(intent);
        } else {
            startMeasureImport();
        }
    }

    private boolean hasZipFiles(File targetDir) {
        final File[] files = targetDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The suffix match is case-sensitive, so "roads.ZIP" would not count.
                return pathname.getAbsolutePath().endsWith(ZIP_FILE_EXTENSION);
            }
        });
        // listFiles returns null when the folder is missing or cannot be read, which counts as
        // having no zips and leads straight to the measure import.
        return files != null && files.length > 0;
    }

    //endregion checking_and_download

    @Override
    protected void onPause() {
        if(downloadTask != null){
            // Any download still running is cancelled whenever the activity is paused.
            downloadTask.cancelDownload();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(importReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
        }
        if (extractReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(extractReceiver);
        }
        if (removeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(removeReceiver);
        }
        super.onDestroy();
    }

    private void showInfo(String info) {
        infoText.setText(info);
    }

    /**
     * Matches on the bare file name only: a path ending in roads.shp matches the layer whose file
     * is roads.shp. If no layer matches, an IllegalStateException is thrown.
     */
    private MeasureDefLayer getLayerDefByFile(File file) {
        for (MeasureDefLayer layer : loadedLayers) {
            if (layer.file.equals(file.getName())) {
                return layer;
            }
        }
        throw new IllegalStateException("No layer def for " + file.getName());
    }

    @Override
    public void onParseFinish(List<MeasureDefLayer> loadedLayers) {
        // An empty or null layer list counts as a failed download and ends the activity.
        if (loadedLayers == null || loadedLayers.size() == 0) {
            Toast.makeText(this, R.string.measure_def_download_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Copied into an ArrayList so it can be saved with putParcelableArrayList.
        this.loadedLayers = new ArrayList<>(loadedLayers);


        // The counters are reset before the download starts, which onFileDownloaded depends on.
        totalDownloads = loadedLayers.size();
        downloadedFiles = 0;

        updateProgresState(downloadedFiles, totalDownloads);
        showInfo(getString(R.string.measure_def_import_description));

        try {
            downloadTask = new MeasureDefDownloadTask(this, this, cookie);
            downloadTask.execute(loadedLayers.toArray(new MeasureDefLayer[loadedLayers.size()]));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void updateProgresState(int value, int maxValue) {
        // A -1 in either argument means indeterminate, so callers can pass (-1, -1) to show
        // activity without a known amount.
        if (value == -1 || maxValue == -1) {
            setProgressIndeterminate();
        } else {
            setProressValue(value, maxValue);
        }
    }

    private void setProressValue(int value, int maxValue) {
        // The bar is changed only when a value differs, which avoids extra updates on every
        // progress callback.
        if (mProgressBar.isIndeterminate()) {
            mProgressBar.setIndeterminate(false);
        }
        if (mProgressBar.getMax() != maxValue) {
            mProgressBar.setMax(maxValue);
        }

        mProgressBar.setProgress(value);
    }

    private void setProgressIndeterminate() {
        if (!mProgressBar.isIndeterminate()) {
            mProgressBar.setIndeterminate(true);
        }
    }

    //region Receivers
    private class ImportResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Two kinds of broadcast arrive here. One that carries the cookie key is the login
            // result; any other is treated as the final result from the import service.
            if(intent == null)
                return;
            if(intent.getExtras().containsKey("serviceLoginResultCookieKey")) {
                cookie = intent.getExtras().getString("serviceLoginResultCookieKey");
                // An empty cookie means the login failed, so the flow stops here.
                if(StringUtils.isNullOrEmpty(cookie)){
                    Toast.makeText(getApplicationContext(), R.string.measure_login_error, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    showInfo(getString(R.string.measure_def_download_def_in_progress));
                    startDownloadMeasureDef();
                }
            } else {
                if(intent.getBooleanExtra("MeasureDefImportServiceResult", false)) {
                    Toast.makeText(getApplicationContext(), R.string.measure_def_import_succeed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.measure_def_import_failed, Toast.LENGTH_LONG).show();
                }
                final File measureDefDir = new File(getDownloadDir(), M_LAS_PRO_DPN_DIR);
                FileHelper.deleteDirectoryWithContent(measureDefDir);
                FileHelper.deleteDirectoryWithContent(getTempDir());
                finish();
            }
        }
    }

    private class RemoveResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            // Three cases: a progress update out of 100, a success flag, and anything else, which
            // is treated as a failed removal.
            if (intent.hasExtra("removeServiceProgressKey")) {
                showInfo(getString(R.string.measure_def_removing_data));
                updateProgresState(intent.getIntExtra("removeServiceProgressKey", 0), 100);
            } else if (intent.getBooleanExtra("removeServiceResultKey", false)) {
                File downloadDir = getDownloadDir();
                final File measureDefDir = new File(downloadDir, M_LAS_PRO_DPN_DIR);
                // The working folder is recreated empty before the next download.
                if (measureDefDir.exists()) {
                    FileHelper.deleteDirectoryWithContent(measureDefDir);
                }
                measureDefDir.mkdirs();

                showInfo(getString(R.string.measure_def_download_def_in_progress));
                // After a user change the flag is cleared and a fresh login runs through
                // startImport. Otherwise the cookie returned by the export activity is reused for
                // the download.
                if (MonitoringLoginCredentialsPersister.getUserChangeState(MeasureImportActivity.this)){
                    MonitoringLoginCredentialsPersister.setUserChangeState(MeasureImportActivity.this, false);
                    startImport();
                } else {
                    try {
                        downloadTask = new MeasureDefDownloadTask(MeasureImportActivity.this, MeasureImportActivity.this, cookie);
                        downloadTask.execute();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.measure_def_remove_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private class ExtractBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On success the extracted folder is scanned for .shp files; a progress-only broadcast
            // updates the bar.
            if (intent.getBooleanExtra("MeasureDefExtractServiceResult", false)) {
                final File[] files = new File(intent.getStringExtra("MeasureDefExtractServiceResultDir"))
                        .listFiles(new FileFilter() {
                            public boolean accept(File pathname) {
                                return pathname.getAbsolutePath().endsWith(SHP_FILE_EXTENSION);
                            }
                        });
                // With no shapefiles there is nothing to import into tables, so the measure import
                // starts directly.
                if (files == null || files.length == 0) {
                    startMeasureImport();
                } else {
                    for (File file : files) {
                        shpFilesToImport.add(file.getAbsolutePath());
                    }
                    showInfo(getString(R.string.measure_def_import_in_progress));
                    totalFilesToImport = shpFilesToImport.size();
                    updateProgresState(0, totalFilesToImport);

                    // The first file starts importing at once and is then dropped from the head of
                    // the queue, so the queue only holds files not yet started, which
                    // ImportStatusReceiver continues from.
                    MeasureDefLayer layerDef = getLayerDefByFile(files[0]);
                    loadShp(layerDef.name, layerDef.visible_name, files[0]);
                    shpFilesToImport.remove(0);
                }
            } else if (intent.hasExtra("MeasureDefExtractServiceProgress")) {
                // The default of -1 makes the bar indeterminate if the progress extra cannot be
                // read as an int.
                updateProgresState(intent.getIntExtra("MeasureDefExtractServiceProgress", -1), 100);
            } else {
                Toast.makeText(getApplicationContext(), R.string.measure_def_import_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each call registers a new ImportStatusReceiver for both importFinished and
     * tableAlreadyExists, so either outcome moves the queue forward. The EPSG code is parsed from
     * a string resource and must be numeric, or Integer.valueOf throws.
     */
    private void loadShp(String tableName, String layerName, File file) {
        Intent intent = new Intent(this, VectorAndRasterImporterService.class);
        intent.putExtra("importLayerType", "vector");
        intent.putExtra("fileName", file.getAbsolutePath());
        intent.putExtra("tableName", tableName);
        intent.putExtra("layerName", layerName);
        intent.putExtra("epsg", Integer.valueOf(getString(R.string.default_epsg)));
        intent.putExtra("encoding", DEFAULT_ENCODING);
        intent.putExtra("layerEditable", true);
        final ImportStatusReceiver importStatusReceiver = new ImportStatusReceiver();
        IntentFilter statusIntentFilter = new IntentFilter("importFinished");
        IntentFilter existsStatusIntentFilter = new IntentFilter("tableAlreadyExists");
        LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, statusIntentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(importStatusReceiver, existsStatusIntentFilter);
        startService(intent);
    }

    private class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering removes both filter registrations of this receiver, so each receiver
            // handles only one result.
            LocalBroadcastManager.getInstance(MeasureImportActivity.this).unregisterReceiver(this);
            if (shpFilesToImport.size() > 0) {
                // Progress is started files over twice the total. With 3 files, the first result
                // arrives when 2 are still queued and shows 1 of 6.
                updateProgresState(totalFilesToImport - shpFilesToImport.size(), totalFilesToImport * 2);

                final File file = new File(shpFilesToImport.get(0));
                shpFilesToImport.remove(0);

                final MeasureDefLayer layerDef = getLayerDefByFile(file);
                loadShp(layerDef.name, layerDef.visible_name, file);
            } else {
                // An empty queue means every shapefile has been handled, so the final measure
                // import begins.
                updateProgresState(-1, -1);
                startMeasureImport();
            }
        }
    }

    //endregion Receivers
}
