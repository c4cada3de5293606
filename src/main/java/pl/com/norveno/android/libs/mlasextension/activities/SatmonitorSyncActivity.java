/*
 * Runs a Satmonitor synchronization for the layer lists passed in by the caller, shows its
 * progress text, and returns the outcome as the activity result. onCreate reads four layer lists
 * and a date range and registers a local receiver for "importFinished". Once storage permission is
 * granted, either at once or through onRequestPermissionsResult, it builds a
 * SatmonitorSynchronizator with this activity as its feedback. Progress then arrives through
 * onSyncProgressUpdate and the end through onSyncFinished. If layers must be created locally,
 * onSyncFinished hands off to an archive import and the activity finishes when the import
 * broadcast arrives; otherwise it finishes at once, and both routes can enqueue a unique
 * WorkManager job that syncs multimedia for tables whose layers have multimedia attributes.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeMonit;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatMonitorMultimediaSyncWorker;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorFeedback;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSyncResult;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSynchronizator;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class SatmonitorSyncActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements SatmonitorFeedback {
    /**
     * Keys of the four LayerDTO lists inside the nested "BUNDLE" extra; each list is read with
     * getSerializable and cast to List<LayerDTO>.
     */
    public static final String LAYERS_TO_SYNC = "layers_to_sync";
    public static final String LAYERS_TO_CREATE_IN_MLAS = "layers_to_create_in_mlas";
    public static final String LAYERS_TO_CREATE_IN_SATMONITOR = "layers_to_create_in_satmonitor";
    public static final String LAYERS_TO_DELETE = "layers_to_delete";

    private static final String TAG = "SatmonitorSyncActivity";
    /**
     * Unlike the layer lists, the date keys are read from the top-level intent extras, not from
     * the nested bundle.
     */
    public static final String DATE_FROM = "date_from";
    public static final String DATE_TO = "date_to";
    /**
     * Request code for the storage permission request; onRequestPermissionsResult starts the
     * synchronization only when this code comes back with a grant.
     */
    private static final Integer PICKER_REQUEST_STORAGE_PERMISSION = 12252;

    private TextView satmonitorProgressText;

    /**
     * Stays null until storage permission is granted, and onBackPressed uses that to tell whether
     * a synchronization was started.
     */
    private SatmonitorSynchronizator satmonitorSynchronizator;

    private List<LayerDTO> layersToSync;
    private List<LayerDTO> layersToCreateInMLas;
    private List<LayerDTO> layersToCreateInSatMonitor;
    private List<LayerDTO> layersToDelete;

    private String dateFrom;
    private String dateTo;

    /**
     * Set by onSyncFinished; onBackPressed and syncNewLayers read it later to build the activity
     * result.
     */
    private SatmonitorSyncResult result;
    private String additionalMessage;

    private ImportStatusReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.satmonitor_sync);

        Intent intent = getIntent();
        // The caller must supply both the "BUNDLE" extra and the top-level extras, because neither
        // is checked for null before use.
        Bundle bundle = intent.getBundleExtra("BUNDLE");

        layersToSync = (List<LayerDTO>) bundle.getSerializable(LAYERS_TO_SYNC);
        layersToCreateInMLas = (List<LayerDTO>) bundle.getSerializable(LAYERS_TO_CREATE_IN_MLAS);
        layersToCreateInSatMonitor = (List<LayerDTO>) bundle.getSerializable(LAYERS_TO_CREATE_IN_SATMONITOR);
        layersToDelete = (List<LayerDTO>) bundle.getSerializable(LAYERS_TO_DELETE);

        dateFrom = getIntent().getExtras().getString(DATE_FROM);
        dateTo = getIntent().getExtras().getString(DATE_TO);

        statusReceiver = new ImportStatusReceiver();
        IntentFilter intentFilter = new IntentFilter("importFinished");
        // Registered before the synchronization starts, so the import service's broadcast cannot
        // arrive before a receiver exists; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_satmonitor_sync);
        satmonitorProgressText = findViewById(R.id.satmonitor_progress_text);

        // When permission is missing, the check has already issued the request, so starting the
        // synchronization is left to onRequestPermissionsResult.
        if (isStoragePermissionGranted()) {
            // start import satmonitor
            satmonitorSynchronizator =
                    new SatmonitorSynchronizator(this, this, getHelper(), layersToSync,
                            layersToCreateInMLas, layersToCreateInSatMonitor,
                            layersToDelete, dateFrom, dateTo);
            satmonitorSynchronizator.startSynchronization();
        }
    }

    /**
     * On API 23 and above it returns true only if both write and read storage are granted;
     * otherwise it requests both and returns false. Below API 23 it always returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked, which is the write permission because it was requested
        // first. A denial, an empty result or another request code shows a toast and closes the
        // activity.
        if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {

            satmonitorSynchronizator =
                    new SatmonitorSynchronizator(this, this, getHelper(), layersToSync,
                            layersToCreateInMLas, layersToCreateInSatMonitor,
                            layersToDelete, dateFrom, dateTo);
            satmonitorSynchronizator.startSynchronization();

        } else {
            Toast.makeText(this, R.string.satmonitor_sync_cancel_no_storage_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With no synchronizator yet (permission still pending), back behaves as usual; otherwise
        // the running synchronization is cancelled and a RESULT_OK result is sent.
        if (satmonitorSynchronizator != null) {
            satmonitorSynchronizator.cancelSynchronization();

            Intent result = new Intent();
            // This reads the result stored by onSyncFinished; until a sync has reported back it
            // is null and the extra is left out.
            if (this.result != null) {
                result.putExtra("sync_result", this.result.toString());
            }
            // additionalMessage is null until onSyncFinished has run.
            result.putExtra("sync_additional_message", additionalMessage);
            setResult(Activity.RESULT_OK, result);

            finish();
        }
        super.onBackPressed();
    }


    private void updateProgressText(String progress) {
        satmonitorProgressText.setText(progress);
    }

    @Override
    public void onSyncProgressUpdate(String progress) {
        updateProgressText(progress);
    }

    @Override
    public void onSyncFinished(SatmonitorSyncResult result, String additionalMessage) {
        this.result = result;
        this.additionalMessage = additionalMessage;

        // The caller must pass a non-null layersToCreateInMLas, since isEmpty is called on it. A
        // non-empty list postpones finishing until the import broadcast arrives; result and
        // additionalMessage stay in the fields for syncNewLayers.
        if (!layersToCreateInMLas.isEmpty()) {
            startImportNewLayers();
        } else {
            // On this route multimedia synchronization is enqueued only on SUCCESS; after an
            // import it is enqueued whatever the result.
            if (SatmonitorSyncResult.SUCCESS.equals(result)) {
                triggerMultimediaSynchronization();
            }

            // end activity
            Intent intent = new Intent();
            // Calls result.toString() without a null check, so the synchronizator must report a
            // non-null result.
            intent.putExtra("sync_result", result.toString());
            intent.putExtra("sync_additional_message", additionalMessage);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Prepares a vector-group import into a layer named "nowe_pomiary" in the selected map CRS,
     * read from the directory satmonit.zip is extracted to. The service is started only from
     * unzipFinished, after the UnzipTask has extracted the archive from the external cache dir.
     */
    private void startImportNewLayers() {
        Intent importGroupMessengerIntent = new Intent(this, VectorAndRasterImporterService.class);
        importGroupMessengerIntent.putExtra("isSurveyReadOnly", false);
        importGroupMessengerIntent.putExtra("ignoreXmlDefinition", false);
        importGroupMessengerIntent.putExtra("importLayerType", "vectorGroup");
        File selectedFile = new File("/storage/emulated/0/temp/satmonit");
        importGroupMessengerIntent.putExtra("fileName", selectedFile.getAbsolutePath());
        importGroupMessengerIntent.putExtra("encoding", "UTF-8");
        importGroupMessengerIntent.putExtra("layerEditable", true);
        importGroupMessengerIntent.putExtra("layerAlterable", 2);

        // The table name is derived from the same layer name through VectorDatabase normalization,
        // so layerName and tableName stay consistent.
        String normalizedTableName = VectorDatabase.getNormalizedTableName("nowe_pomiary");
        importGroupMessengerIntent.putExtra("layerName", "nowe_pomiary");
        importGroupMessengerIntent.putExtra("tableName", normalizedTableName);
        importGroupMessengerIntent.putExtra("epsg", AppProperties.getInstance().getSelectedMapCrs());
        importGroupMessengerIntent.putExtra("ignoreExistingLayers", true);

        // unzip vector layers
        UnzipTask unzipTask = new UnzipTask(new File(this.getExternalCacheDir(), "satmonit.zip"), selectedFile, new UnzipTask.UnzipTaskFeedback() {
            @Override
            public void unzipProgress(Integer progress) {
                // do nothing
            }

            @Override
            public void unzipFinished(boolean success) {
                // import vector
                startService(importGroupMessengerIntent);
            }
        });
    }

    /**
     * Ignores any action other than "importFinished". On SUCCESS, and only if the map component
     * exists and is initialized, it clears the measurement and memory caches and asks the map view
     * to refresh so the imported layers show up.
     */
    private void syncNewLayers(Intent intent) {
        if ("importFinished".equals(intent.getAction())) {
            if (SatmonitorSyncResult.SUCCESS.equals(result)) {
                MapComponent mapComponent = MapComponent.getInstance();
                if(mapComponent != null && mapComponent.isInitialized()){
                    mapComponent.clearMeasurementCache(true);
                    mapComponent.clearMemoryCache(true);
                    mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
                }
            }

            triggerMultimediaSynchronization();

            // end activity
            Intent result = new Intent();
            result.putExtra("sync_result", this.result.toString());
            result.putExtra("sync_additional_message", additionalMessage);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    /**
     * Gathers three table lists: tables of synced layers, layers created in Satmonitor (upload)
     * and layers created locally (download). They are passed as string arrays in the worker's
     * input Data.
     */
    private void triggerMultimediaSynchronization() {
        List<String> tablesToSync = prepareLayersWithMultimedia(layersToSync);
        List<String> tablesToUpload = prepareLayersWithMultimedia(layersToCreateInSatMonitor);
        List<String> tablesToDownload = prepareLayersWithMultimedia(layersToCreateInMLas);

        // Asks for expedited execution; when the expedited quota is used up, the request runs as
        // ordinary work instead of failing.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SatMonitorMultimediaSyncWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(SatMonitorMultimediaSyncWorker.TAG)
                .setInputData(new Data.Builder()
                        .putStringArray("tables_to_sync", tablesToSync.toArray(new String[0]))
                        .putStringArray("tables_to_upload", tablesToUpload.toArray(new String[0]))
                        .putStringArray("tables_to_download", tablesToDownload.toArray(new String[0]))
                        .build())
                .build();
        // With ExistingWorkPolicy.KEEP, a pending or running job under this name is kept and this
        // new request is dropped, so tables from a later sync wait until that job ends.
        WorkManager.getInstance(this).enqueueUniqueWork("SATMONITOR_MULTIMEDIA_SYNC", ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Returns an empty list for a null or empty input, and skips layers with no attribute list,
     * including their monitoring check. A table can appear more than once: a layer with a photo
     * attribute and two monitorings that each have a multimedia attribute is added three times.
     */
    private List<String> prepareLayersWithMultimedia(List<LayerDTO> layersToSync) {
        List<String> layers = new ArrayList<>();

        if (layersToSync != null && !layersToSync.isEmpty()) {
            for (LayerDTO layer : layersToSync) {
                if (layer.attribute != null) {
                    searchForMediaAttrs(layers, layer);
                    searchForMediaAttrsInMonitoring(layers, layer);
                }
            }
        }

        return layers;
    }

    private void searchForMediaAttrs(List<String> layers, LayerDTO layer) {
        for (AttributeDTO attr : layer.attribute) {
            // Enum.valueOf throws IllegalArgumentException if fieldType is not exactly the name of
            // a LayerVectorAttributeType constant.
            if (LayerVectorAttributeType.valueOf(attr.fieldType).isMultimedia) {
                layers.add(layer.layerFile);
                // Stops at the first multimedia attribute, so the base attributes add a layer at
                // most once.
                break;
            }
        }
    }

    private void searchForMediaAttrsInMonitoring(List<String> layers, LayerDTO layer) {
        try {
            // Finds the first LayerVector whose data_table_name matches layerFile; the monitorings
            // attached to it are then scanned.
            LayerVector baseLayer = getHelper().getDaoFor(LayerVector.class).queryBuilder().where().in("data_table_name", layer.layerFile).queryForFirst();

            if (baseLayer != null && baseLayer.getMonitorings() != null && !baseLayer.getMonitorings().isEmpty()) {
                for (LayerVectorMonit monitoringLayer : baseLayer.getMonitorings()) {
                    for (LayerVectorAttributeMonit attr : monitoringLayer.getAttributes()) {
                        if (attr.getTypeEnum().isMultimedia) {
                            layers.add(layer.layerFile);
                            // This break leaves only the attribute loop, so each monitoring with a
                            // multimedia attribute adds layerFile again.
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, which aborts the whole table collection.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * An inner class, so that it can call syncNewLayers and read the activity's result fields.
     */
    private class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            syncNewLayers(intent);
        }
    }

}
