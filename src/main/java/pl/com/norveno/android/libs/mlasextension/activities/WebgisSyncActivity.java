/*
 * Runs a WebGIS synchronization for the layer lists and date range passed in the launching intent,
 * then returns the outcome to the caller through setResult. Storage permission is checked first,
 * and the WebgisSynchronizator is created either in onCreate or in onRequestPermissionsResult. The
 * activity passes itself as the feedback object. When sync finishes, layers to be created locally
 * are first unzipped and imported by a service. That import's "importFinished" local broadcast
 * then triggers the map refresh, multimedia work scheduling and finish. Without such layers,
 * multimedia work is scheduled on success and the activity finishes straight away.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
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
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.services.webgis.WebgisFeedback;
import pl.com.norveno.android.services.webgis.WebgisSyncResult;
import pl.com.norveno.android.services.webgis.WebgisSynchronizator;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorker;

/**
 * Keeps the sync inputs and the last result in fields because later callbacks (sync finished,
 * import broadcast, back press) all read them.
 */
public class WebgisSyncActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements WebgisFeedback {
    private static final String TAG = WebgisSyncActivity.class.getSimpleName();

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, where the
     * Integer is unboxed for the comparison.
     */
    private static final Integer PICKER_REQUEST_STORAGE_PERMISSION = 12252;

    /**
     * The four LAYERS_* keys are looked up inside the nested bundle stored under "BUNDLE", not in
     * the intent extras themselves.
     */
    public static final String LAYERS_TO_SYNC = "layers_to_sync_webgis";

    public static final String LAYERS_TO_CREATE_IN_MLAS = "layers_to_create_in_mlas_from_webgis";

    public static final String LAYERS_TO_CREATE_IN_WEBGIS = "layers_to_create_in_webgis";

    public static final String LAYERS_TO_DELETE = "layers_to_delete_in_webgis";

    /**
     * Unlike the layer keys, DATE_FROM and DATE_TO are read directly from the intent extras.
     */
    public static final String DATE_FROM = "date_from";

    public static final String DATE_TO = "date_to";

    private String dateFrom;

    private String dateTo;

    /**
     * layersToCreateInMLas must be non-null, because onSyncFinished calls isEmpty on it without a
     * check; prepareLayersWithMultimedia tolerates null for all four lists.
     */
    private List<LayerDTO> layersToSync;
    private List<LayerDTO> layersToCreateInMLas;
    private List<LayerDTO> layersToCreateInWebgis;
    private List<LayerDTO> layersToDelete;

    private TextView webgisProgressText;
    private WebgisSynchronizator webgisSynchronizator;

    /**
     * Stays null until onSyncFinished runs, which is why onBackPressed adds "sync_result" only
     * when it is set.
     */
    private WebgisSyncResult result;
    private String additionalMessage;

    private ImportStatusReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.webgis_sync);

        // Requires the launching intent to carry the "BUNDLE" extra; the casts to List<LayerDTO>
        // are unchecked.
        Bundle extra = getIntent().getBundleExtra("BUNDLE");
        layersToSync = (List<LayerDTO>) extra.getSerializable(LAYERS_TO_SYNC);
        layersToCreateInMLas = (List<LayerDTO>) extra.getSerializable(LAYERS_TO_CREATE_IN_MLAS);
        layersToCreateInWebgis = (List<LayerDTO>) extra.getSerializable(LAYERS_TO_CREATE_IN_WEBGIS);
        layersToDelete = (List<LayerDTO>) extra.getSerializable(LAYERS_TO_DELETE);
        dateFrom = getIntent().getExtras().getString(DATE_FROM);
        dateTo = getIntent().getExtras().getString(DATE_TO);

        // The receiver registered here is removed in onDestroy. It only reacts once
        // startImportNewLayers has started the import service.
        statusReceiver = new ImportStatusReceiver();
        final IntentFilter intentFilterSchemaFile = new IntentFilter("importFinished");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilterSchemaFile);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_webgis_sync);

        webgisProgressText = findViewById(R.id.webgis_progress_text);

        // If permission is still missing, the request has already been issued and the
        // synchronizator is created later in onRequestPermissionsResult.
        if (isStoragePermissionGranted()) {
            webgisSynchronizator = new WebgisSynchronizator(this, this, getHelper(), layersToSync, layersToCreateInMLas, layersToCreateInWebgis, layersToDelete, dateFrom, dateTo);
            webgisSynchronizator.startSynchronization();
        }
    }

    /**
     * Below API 23 the permissions are granted at install time, so true is returned. Otherwise
     * both read and write must be held. If either is missing, both are requested and false is
     * returned.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission
                        .READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only grantResults[0], the write permission by the request's order, is checked. An empty
        // array, as after a dismissed request, falls to the else branch and closes the activity.
        if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            webgisSynchronizator = new WebgisSynchronizator(this, this, getHelper(), layersToSync, layersToCreateInMLas, layersToCreateInWebgis, layersToDelete, dateFrom, dateTo);
            webgisSynchronizator.startSynchronization();
        } else {
            Toast.makeText(this, R.string.satmonitor_sync_cancel_no_storage_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Without a synchronizator, as while permission is pending, only the default back handling
        // runs. Otherwise the sync is cancelled and whatever result is known so far is returned.
        // super.onBackPressed is called in both cases.
        if (webgisSynchronizator != null) {
            webgisSynchronizator.cancelSynchronization();
            Intent intent = new Intent();
            if (result != null) {
                intent.putExtra("sync_result", result.toString());
            }
            intent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    private void updateProgressText(String progressString){
        webgisProgressText.setText(progressString);
    }

    @Override
    public void onSyncProgressUpdate(String progressText) {
        updateProgressText(progressText);
    }

    /**
     * Stores the result and message in fields because the import path finishes later in
     * syncNewLayers, which reads them from there. With new layers to create, the activity stays
     * open until the import broadcast arrives. In that path multimedia sync is scheduled whatever
     * the result, while here it is scheduled only on SUCCESS.
     */
    @Override
    public void onSyncFinished(WebgisSyncResult result, String additionalMessage) {
        this.result = result;
        this.additionalMessage = additionalMessage;
        if (!layersToCreateInMLas.isEmpty()) {
            startImportNewLayers();
        } else {
            if (WebgisSyncResult.SUCCESS.equals(result)) {
                triggerMultimediaSynchronization();
            }
            Intent intent = new Intent();
            intent.putExtra("sync_result", result.toString());
            intent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Builds a vector-group import request for the folder that webgis.zip is extracted into. The
     * service is started only from unzipFinished, so the import never begins before extraction
     * reports back.
     */
    private void startImportNewLayers() {
        // prepare the import service request
        Intent importIntent = new Intent(this, VectorAndRasterImporterService.class);
        boolean isSurveyReadOnly = false;
        importIntent.putExtra("isSurveyReadOnly", isSurveyReadOnly);
        boolean ignoreXmlDefinition = false;
        importIntent.putExtra("ignoreXmlDefinition", ignoreXmlDefinition);

        importIntent.putExtra("importLayerType", "vectorGroup");
        String selectedFolderPath = new File("/storage/emulated/0/temp/webgis").getAbsolutePath();
        importIntent.putExtra("fileName", selectedFolderPath);
        importIntent.putExtra("encoding", "UTF-8");

        final boolean layerEditable = true;
        importIntent.putExtra("layerEditable", layerEditable);
        importIntent.putExtra("layerAlterable", 2);
        // The table name is the normalized form of the layer name, while "layerName" keeps the raw
        // string.
        String dataTableName = VectorDatabase.getNormalizedTableName("nowe_pomiary");
        importIntent.putExtra("layerName", "nowe_pomiary");
        importIntent.putExtra("tableName", dataTableName);
        importIntent.putExtra("epsg", AppProperties.getInstance().getSelectedMapCrs());
        importIntent.putExtra("ignoreExistingLayers", true);

        // Extracts webgis.zip from the external cache into the same folder passed as "fileName".
        // unzipFinished starts the import even when success is false.
        new UnzipTask(new File(getExternalCacheDir(), "webgis.zip"), new File("/storage/emulated/0/temp/webgis"), new UnzipTask.UnzipTaskFeedback() {
            @Override
            public void unzipProgress(Integer progress) {

            }

            @Override
            public void unzipFinished(boolean success) {
                startService(importIntent);
            }
        });
    }

    /**
     * Reached only through ImportStatusReceiver. Any action other than "importFinished" is ignored
     * and the activity stays open.
     */
    private void syncNewLayers(Intent intent) {
        final String action = intent.getAction();
        if ("importFinished".equals(action)) {
            if (WebgisSyncResult.SUCCESS.equals(this.result)) {
                // The map is refreshed only after a successful sync and only when a MapComponent
                // exists and is initialized. Both caches are cleared before the refresh broadcast
                // is sent.
                final MapComponent mapComponent = MapComponent.getInstance();
                // refresh map
                if (mapComponent != null && mapComponent.isInitialized()) {
                    mapComponent.clearMeasurementCache(true);
                    mapComponent.clearMemoryCache(true);
                    mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
                }
            }
            // Scheduled even when the sync result is not SUCCESS, unlike the direct path in
            // onSyncFinished.
            triggerMultimediaSynchronization();
            Intent finalIntent = new Intent();
            finalIntent.putExtra("sync_result", result.toString());
            finalIntent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, finalIntent);
            finish();
        }
    }

    /**
     * Collects table names for the three worker inputs: synced, uploaded and downloaded layers.
     * With ExistingWorkPolicy.KEEP, a request is dropped while unfinished work named
     * "WEBGIS_MULTIMEDIA_SYNC" already exists. The expedited request falls back to ordinary work
     * when the expedited quota is used up.
     */
    private void triggerMultimediaSynchronization() {
        List<String> keysToUpdate = prepareLayersWithMultimedia(layersToSync);
        List<String> keysToUpload = prepareLayersWithMultimedia(layersToCreateInWebgis);
        List<String> keysToDownload = prepareLayersWithMultimedia(layersToCreateInMLas);
        OneTimeWorkRequest multimediaSyncWork = new OneTimeWorkRequest.Builder(WebgisMultimediaSyncWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(WebgisMultimediaSyncWorker.TAG)
                .setInputData(
                        new Data.Builder()
                                .putStringArray("tables_to_sync", keysToUpdate.toArray(new String[0]))
                                .putStringArray("tables_to_upload", keysToUpload.toArray(new String[0]))
                                .putStringArray("tables_to_download", keysToDownload.toArray(new String[0]))
                                .build()
                ).build();
        WorkManager.getInstance(this).enqueueUniqueWork("WEBGIS_MULTIMEDIA_SYNC", ExistingWorkPolicy.KEEP, multimediaSyncWork);
    }

    /**
     * Returns an empty list for null or empty input. Layers with a null attribute list are skipped
     * entirely, including the monitoring check. A layer can appear several times: for example, one
     * multimedia attribute plus two monitorings with multimedia attributes adds its layerFile
     * three times.
     */
    private List<String> prepareLayersWithMultimedia(List<LayerDTO> layers) {
        List<String> layersWithMultimedia = new ArrayList<>();
        if (layers == null || layers.isEmpty()) {
            return layersWithMultimedia;
        }
        for (LayerDTO layer : layers) {
            if (layer.attribute != null) {
                searchForMediaAttrs(layersWithMultimedia, layer);
                searchForMediaAttrsInMonitoring(layersWithMultimedia, layer);
            }
        }
        return layersWithMultimedia;
    }

    /**
     * valueOf throws IllegalArgumentException for a fieldType that names no
     * LayerVectorAttributeType constant. The break limits this method to one entry per layer.
     */
    private void searchForMediaAttrs(List<String> layersWithMultimedia, LayerDTO layer) {
        for (AttributeDTO attribute : layer.attribute) {
            if (LayerVectorAttributeType.valueOf(attribute.fieldType).isMultimedia) {
                layersWithMultimedia.add(layer.layerFile);
                break;
            }
        }
    }

    private void searchForMediaAttrsInMonitoring(List<String> layersWithMultimedia, LayerDTO layer) {
        try {
            // The in() clause with a single value acts as an equality match of data_table_name
            // against layerFile.
            LayerVector layerVector = getHelper().getDaoFor(LayerVector.class)
                    .queryBuilder()
                    .where().in("data_table_name", layer.layerFile)
                    .queryForFirst();
            // queryForFirst returns null when no row matches, so a layer without a stored
            // LayerVector is skipped here.
            if (layerVector == null || layerVector.getMonitorings() == null || layerVector.getMonitorings().isEmpty()) {
                return;
            }
            for (LayerVectorMonit layerVectorMonit : layerVector.getMonitorings()) {
                // The break exits only this inner loop, so each monitoring holding a multimedia
                // attribute adds the layer again.
                for (LayerVectorAttributeMonit attribute : layerVectorMonit.getAttributes()) {
                    if (attribute.getTypeEnum().isMultimedia) {
                        layersWithMultimedia.add(layer.layerFile);
                        break;
                    }
                }
            }
        } catch (SQLException exception) {
            // A database error is rethrown unchecked, so it is not caught by any caller in this
            // class.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Forwards every broadcast matching the "importFinished" filter to syncNewLayers, which checks
     * the action again.
     */
    private class ImportStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            syncNewLayers(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration made unconditionally in onCreate, so the receiver is
        // registered whenever this runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }
}
