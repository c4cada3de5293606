/*
 * Runs a two-way sync of survey layers between the device and a remote web GIS service as a chain
 * of asynchronous steps, each started from the previous step's callback. The order is: optionally
 * delete layers on the server, export local surveys to an archive and upload it, clear local data
 * flagged for removal, download the server's package, then validate, unzip and import it. The
 * layer lists, the isCanceled flag and the exported archive path are shared state read across
 * these steps, and every callback checks isCanceled before it goes on. Each path ends in
 * finishSync or cancelSynchronization, which store the result and report it to the feedback.
 * Upload and download each retry once after a login refresh when the server answers 401.
 */
package pl.com.norveno.android.services.webgis;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.webgis.WebgisSynchronizatorHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.webgis.WebgisDeletedAfterSyncPersister;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngExportTaskWithDatesByLayer;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.services.WebgisSatMonitorSyncResultPersister;
import pl.com.norveno.android.settings.WebgisPersister;

/**
 * @see WebgisSynchronizatorHelper
 */
public class WebgisSynchronizator {

    private static final String TAG = WebgisSynchronizator.class.getSimpleName();

    /**
     * Public keys and a request code for callers; nothing in this class reads them.
     */
    public static final String SYNC_RESULT = "sync_result";
    public static final String SYNC_ADDITIONAL_MESSAGE = "sync_additional_message";
    public static final Integer SYNC_REQUEST_CODE = 5585;
    /**
     * Created once in the constructor and shared by every request. Headers added with addHeader
     * stay on the client, so the Authorization header is set again before each post that needs it,
     * with the token read at that moment.
     */
    private AsyncHttpClient httpClient;
    private MetaDatabaseHelper metaHelper;
    private Context context;
    private WebgisFeedback feedback;
    /**
     * Roles of the lists: layersToSync are both uploaded and downloaded, layersToCreateInWebgis
     * are only uploaded, layersToCreateInMLas are only requested in the download, and
     * layersToDelete are removed on the server before anything else.
     */
    private List<LayerDTO> layersToSync, layersToCreateInMLas, layersToCreateInWebgis, layersToDelete;
    private String dateFrom, dateTo;
    /**
     * Set when the download answers 204 and read again in syncDownloadedSurveys.
     */
    private boolean noDataFromWebgis;
    /**
     * Filled by the export task's onSuccessAction and checked in that task's onTaskFinish before
     * uploading.
     */
    private File localSurveysToSend = null;
    /**
     * Once true, every pending callback returns without starting the next step, so a cancel stops
     * the chain at the next step boundary.
     */
    private boolean isCanceled = false;


    /**
     * Only stores the arguments and builds the HTTP client; no work starts until
     * startSynchronization is called. The lists must be non-null, because every step iterates or
     * sizes them.
     */
    public WebgisSynchronizator(Context context,
                                WebgisFeedback feedback,
                                MetaDatabaseHelper metaHelper,
                                List<LayerDTO> layersToSync,
                                List<LayerDTO> layersToCreateInMLas,
                                List<LayerDTO> layersToCreateInWebgis,
                                List<LayerDTO> layersToDelete,
                                String dateFrom,
                                String dateTo) {
        this.context = context;
        this.feedback = feedback;
        this.metaHelper = metaHelper;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.layersToSync = layersToSync;
        this.layersToCreateInMLas = layersToCreateInMLas;
        this.layersToCreateInWebgis = layersToCreateInWebgis;
        this.layersToDelete = layersToDelete;
        this.initHttpClient();
    }

    /**
     * 1. Export surveys from device and wrap into a zip archive
     * 2. Send archive to server
     * 3. Download surveys from webgis
     * 4. Execute check valid sync package from webgis
     * 5. Unzip data and import it to local db and file system
     * 6. Reports synchronization result
     */
    public void startSynchronization() {
        // Deletion runs first, and its success handler calls exportSurveys, so both branches go on
        // to the export step.
        if (!layersToDelete.isEmpty()) {
            deleteLayersOnServer(layersToDelete);
        } else {
            exportSurveys();
        }
    }

    /**
     * Try to just delete layers from Webgis
     */
    private void deleteLayersOnServer(List<LayerDTO> layersToDelete) {
        StringEntity entity = null;
        try {
            // Uses the same per-layer JSON as the upload's data part: layerFile, accessCd and the
            // attribute definitions of each layer to delete.
            entity = new StringEntity(prepareJSONForExportRequest(layersToDelete), "UTF-8");
            entity.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (isCanceled) return;
        httpClient.addHeader("Authorization", "Bearer " + WebgisPersister.getToken(context));
        httpClient.post(context,
                WebgisPersister.getServiceUrl(context) + "/webgis/api/mlas/layersToDelete",
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (isCanceled) return;
                        exportSurveys();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (isCanceled) return;

                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                        if (responseBody != null && responseBody.length > 0) {
                            Log.w(TAG, "responseBody: " + new String(responseBody));
                        }
                        Log.w(TAG, "------=================== END =======================----------");
                        // A failed deletion ends the whole sync, so no export or download happens.
                        finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
                    }
                });
    }


    /**
     * getExternalCacheDir can return null when external storage is not available. The file built
     * from it then has no parent, which importSurveys checks for.
     */
    private File getCacheDir() {
        return context.getExternalCacheDir();
    }

    @NonNull
    private File getDownloadedSurveys() {
        // A fixed file name, so each download writes over the place of the previous package.
        return new File(getCacheDir(), "webgis.zip");
    }

    private String getString(Integer stringId) {
        return context.getString(stringId);
    }

    /**
     * isFirstTry allows exactly one retry after a 401 answer. The retry passes false, so a second
     * 401 ends the sync as a failure.
     */
    private void importSurveys(final boolean isFirstTry) {
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_prepare));
        File downloadedSurveys = getDownloadedSurveys();
        if (downloadedSurveys.getParentFile() == null) {
            Log.e(TAG, "external cache directory not available");
            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_no_storage_permission);
            return;
        }
        // A leftover package is deleted so it can't pass for a fresh download; if there was none,
        // the cache directory is created instead.
        if (downloadedSurveys.exists()) {
            //noinspection ResultOfMethodCallIgnored
            downloadedSurveys.delete();
        } else if (!downloadedSurveys.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            downloadedSurveys.getParentFile().mkdirs();
        }

        // After the step above the directory must exist and the file must not. If either check
        // fails, storage is not writable, and the sync stops before any request is sent.
        if (!downloadedSurveys.getParentFile().exists() || downloadedSurveys.exists()) {
            Log.e(TAG, downloadedSurveys.getParentFile().getAbsolutePath() + " not exist");
            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_no_storage_permission);
            return;
        }

        // request json for download
        if (isCanceled) return;

        try {
            String json = prepareJSONForImportRequest();
            StringEntity entity = new StringEntity(json);
            entity.setContentType("application/json");
            Log.w(TAG, "importSurveys: json: " + json);
            final File downloadedSurveysFinal = downloadedSurveys;
            feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_downloading));
            // The client is shared, so each request sets its own timeout before posting; this one
            // is set very high because the download can be a large archive.
            httpClient.setTimeout(400000000);
            // Authenticates with the login headers from the helper rather than the Bearer header
            // that the other posts add.
            httpClient.post(context,
                    WebgisPersister.getServiceUrl(context) + getString(R.string.webgis_url_export),
                    WebgisSynchronizatorHelper.prepareLoginHeaders(context),
                    entity,
                    "application/json",
                    new FileAsyncHttpResponseHandler(downloadedSurveysFinal) {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e,
                                              File file) {
                            if (isCanceled) return;

                            Log.w(TAG, "------=================== BEGIN =======================----------");
                            Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                            Log.w(TAG, "------=================== END =======================----------");
                            if (statusCode == 401) {
                                if (isFirstTry) {
                                    WebgisSynchronizatorHelper.refreshLoginToWebgis(context);
                                    importSurveys(false);
                                } else {
                                    finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_error_while_import);
                                }
                            } else {
                                finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_error_while_import);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            if (isCanceled) return;

                            // 204 No Content means the server has nothing to send. This counts as
                            // success, and the sync dates are saved without any import.
                            if (statusCode == 204) {
                                noDataFromWebgis = true;
                                saveDateTimeOfCurrentSync();
                                finishSync(WebgisSyncResult.SUCCESS, R.string.satmonitor_sync_finished_successfully);
                            } else {
                                // A success status alone is not enough; the downloaded file must
                                // exist on disk before validation starts.
                                if (getDownloadedSurveys().exists()) {
                                    syncDownloadedSurveys();
                                } else {
                                    finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_downloading_failed);
                                }
                            }
                        }
                    });
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_unknown_error);
        }
    }

    /**
     * Saves the current date as the last sync date of every synchronized layer
     */
    private void saveDateTimeOfCurrentSync(){
        // Stamps each synchronized layer with its own new Date(), so stamps can differ by a few
        // milliseconds. Layers in layersToDelete get no stamp.
        for(LayerDTO layerDTO : layersToSync)
            WebgisPersister.saveSyncDateTimeForLayer(layerDTO.layerFile, new Date(), context);
        for(LayerDTO layerDTO : layersToCreateInWebgis)
            WebgisPersister.saveSyncDateTimeForLayer(layerDTO.layerFile, new Date(), context);
        for(LayerDTO layerDTO : layersToCreateInMLas)
            WebgisPersister.saveSyncDateTimeForLayer(layerDTO.layerFile, new Date(), context);
    }

    /**
     * Requests only layersToSync and layersToCreateInMLas, the two lists that receive data from
     * the server. layerName carries the same value as layerFile, and syncFrom and syncTo come from
     * each layer's own fields rather than from the class-wide date range.
     */
    private String prepareJSONForImportRequest() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray layers = new JSONArray();
        for (LayerDTO layersToCreate : layersToSync) {
            JSONObject layer = new JSONObject();
            layer.put("layerFile", layersToCreate.layerFile);
            layer.put("layerName", layersToCreate.layerFile);
            layer.put("syncFrom", layersToCreate.syncFrom);
            layer.put("syncTo", layersToCreate.syncTo);
            layers.put(layer);
        }

        for (LayerDTO layersToCreateInMLas : layersToCreateInMLas) {
            JSONObject layer = new JSONObject();
            layer.put("layerFile", layersToCreateInMLas.layerFile);
            layer.put("layerName", layersToCreateInMLas.layerFile);
            layer.put("syncFrom", layersToCreateInMLas.syncFrom);
            layer.put("syncTo", layersToCreateInMLas.syncTo);
            layers.put(layer);
        }

        json.put("layers", layers);
        return json.toString();
    }

    /**
     * Builds the layers array fully before putting it into the root object. If any put fails, the
     * catch returns the root still empty, so the server gets an object with no layers key.
     */
    private String prepareJSONForExportRequest(List<LayerDTO> layersToExport) {
        JSONObject json = new JSONObject();
        try {
            JSONArray layers = new JSONArray();
            for (LayerDTO layersToCreate : layersToExport) {
                JSONObject layer = new JSONObject();
                layer.put("layerFile", layersToCreate.layerFile);
                layer.put("accessCd", layersToCreate.accessCd);
                JSONArray attributes = new JSONArray();

                // Each layer must have a non-null attribute list; an empty list yields an empty
                // attributes array.
                for (AttributeDTO attributeDTO : layersToCreate.attribute) {
                    JSONObject attribute = new JSONObject();
                    attribute.put("fieldName", attributeDTO.fieldName);
                    attribute.put("fieldType", attributeDTO.fieldType);
                    attribute.put("fieldLength", attributeDTO.fieldLength);
                    attributes.put(attribute);
                }

                layer.put("attributes", attributes);
                layers.put(layer);
            }

            json.put("layers", layers);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Uploads only when there is something to send. With both upload lists empty, for example a
     * sync that only creates layers in MLas, it goes straight to the download with a fresh retry
     * allowance.
     */
    private void exportSurveys() {
        if (isCanceled) return;
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_exporting_surveys));
        if ((layersToSync.size() + layersToCreateInWebgis.size()) <= 0) {
            importSurveys(true);
            return;
        }

        // The context is cast to AppCompatActivity, so the synchronizer must be built with an
        // activity context whenever there is something to export.
        MeasureMngExportTaskWithDatesByLayer exportTask =
                new MeasureMngExportTaskWithDatesByLayer((AppCompatActivity) context,
                        new MeasureMngTaskFeedback() {
                            @Override
                            public void onTaskProgressChange(String message) {
                                Log.d(TAG, message);
                            }

                            @Override
                            public void onTaskFinish(MeasureMngTaskTag tag, boolean success, String message) {
                                Log.d(TAG, tag.toString() + " : " + success + " : " + message);
                                if (isCanceled) return;

                                // An upload needs all three conditions: the export tag, reported
                                // success, and an archive that onSuccessAction recorded and that
                                // is still on disk. Anything else ends the sync as a failure.
                                if (MeasureMngTaskTag.EXPORT_TASK.equals(tag) && success && localSurveysToSend != null
                                        && localSurveysToSend.exists()) {
                                    sendSurveys(localSurveysToSend, true);
                                } else {
                                    finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_export_surveys);
                                }
                            }
                        }, null, false, false, "UTF-8") {

                    @Override
                    protected void onSuccessAction(String filePath) {
                        localSurveysToSend = new File(filePath);
                    }
                };

        if (isCanceled) return;

        // The export set is layersToSync plus layersToCreateInWebgis, the same set that
        // sendSurveys describes in its data part.
        List<LayerDTO> layersToExport = new ArrayList<>();
        layersToExport.addAll(layersToSync);
        layersToExport.addAll(layersToCreateInWebgis);

        exportTask.execute(layersToExport.toArray(new LayerDTO[0]));
    }

    /**
     * Sends a multipart request with a JSON description of the layers under data and the zip
     * archive under file. isFirstTry works as in importSurveys.
     */
    private void sendSurveys(final File surveysFile, final boolean isFirstTry) {
        final File exportedSurveys = surveysFile;
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_sending));
        RequestParams params = new RequestParams();
        try {
            List<LayerDTO> layersToSendToServer = new ArrayList<>();
            layersToSendToServer.addAll(layersToSync);
            layersToSendToServer.addAll(layersToCreateInWebgis);
            params.put("data", prepareJSONForExportRequest(layersToSendToServer));
            params.put("file", surveysFile, "application/zip");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (isCanceled) return;

        httpClient.addHeader("Authorization", "Bearer " + WebgisPersister.getToken(context));
        // Milliseconds, so 300000 is five minutes for the upload. It has to be set here because
        // the shared client keeps whatever timeout was set last.
        httpClient.setTimeout(300000);
        httpClient.post(context,
                WebgisPersister.getServiceUrl(context) + getString(R.string.webgis_url_import),
                params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (isCanceled) return;

                        // The local archive is deleted only after the server has accepted it, so a
                        // failed upload keeps the file.
                        if (exportedSurveys.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            exportedSurveys.delete();
                        }

                        try {
                            List<LayerDTO> layers = new ArrayList<>();
                            layers.addAll(layersToSync);
                            layers.addAll(layersToCreateInWebgis);
                            // Local data is cleared only after a successful upload, so flagged
                            // records are removed only once the server has them. A failure here
                            // ends the sync before the download.
                            clearSurveyAndMonitoringData(layers);
                        } catch (SQLException | dorvoza.Exception | IOException e) {
                            e.printStackTrace();
                            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_export_surveys);
                            return;
                        }
                        // Runs on a background task that importSurveys does not wait for, so the
                        // download can start before these updates finish.
                        changeLayersAlterableTo2(layersToCreateInWebgis);
                        changeLayersAlterableTo2(layersToSync);
                        importSurveys(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (isCanceled) return;

                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                        if (responseBody != null && responseBody.length > 0) {
                            Log.w(TAG, "responseBody: " + new String(responseBody));
                        }
                        Log.w(TAG, "------=================== END =======================----------");
                        if (statusCode == 401) {
                            if (isFirstTry) {
                                WebgisSynchronizatorHelper.refreshLoginToWebgis(context);
                                sendSurveys(surveysFile, false);
                            } else {
                                finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
                            }
                        } else {
                            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
                        }
                    }
                });
    }
    /**
     * Removes the local surveys and monitoring data of the given layers that are marked
     * to be deleted after sync, remembering their ids as deleted.
     */
    private void clearSurveyAndMonitoringData(List<LayerDTO> layersToExport) throws SQLException, dorvoza.Exception, IOException {
        // Restores the stored state first so that new ids are added to those kept from earlier
        // syncs, and writes it back only after every layer is processed. An exception in the loop
        // skips that final write.
        WebgisDeletedAfterSyncPersister webgisDeletedAfterSyncPersister = new WebgisDeletedAfterSyncPersister();

        webgisDeletedAfterSyncPersister.restoreState();

        Dao<LayerVector, Integer> layerVectorDao = metaHelper.getDaoFor(LayerVector.class);
        for (int i = 0; i < layersToExport.size(); i++) {
            // Finds the layer's metadata row whose data_table_name equals the DTO's layerFile; the
            // first match is used.
            LayerVector layerVector = layerVectorDao.queryBuilder()
                    .where().eq("data_table_name", layersToExport.get(i).layerFile).queryForFirst();

            // Survey guids are recorded before the tables are emptied, because they can't be read
            // afterwards. The layer's metadata table, named with the suffix _meta, is emptied
            // along with its data table.
            if (Boolean.TRUE.equals(layerVector.isDeleteDataAfterSync())) {
                webgisDeletedAfterSyncPersister.addDeletedSurveys(layerVector.getDataTableName(),
                        AMLDatabase.getInstance().getSurveyGuids(layerVector.getDataTableName(), null));
                AMLDatabase.getInstance().removeTableItems(Collections.singletonList(layersToExport.get(i).layerFile + "_meta"));
                AMLDatabase.getInstance().removeTableItems(Collections.singletonList(layersToExport.get(i).layerFile));
            }
            if (layerVector.getMonitorings() != null) {
                for (LayerVectorMonit monit : layerVector.getMonitorings()) {
                    // A monitoring table is emptied when either the whole layer or that monitoring
                    // is flagged, so a flagged layer clears all its monitorings too.
                    if (Boolean.TRUE.equals(layerVector.isDeleteDataAfterSync())
                            || Boolean.TRUE.equals(monit.isDeleteDataAfterSync())) {
                        webgisDeletedAfterSyncPersister.addDeletedObservations(AMLDatabase.getInstance().getObservationUuids(
                                layerVector.getDataTableName(), monit.getMonitTableName(), monit.getLocalColumn(), monit.getReferenceId()));
                        AMLDatabase.getInstance().removeTableItems(Collections.singletonList(monit.getMonitTableName()));
                    }
                }
            }
        }
        webgisDeletedAfterSyncPersister.persistState();
    }

    /**
     * A valid package is imported. An invalid one still counts as success when the server sent no
     * data or no layer was to be synced, for example when only layers for MLas were requested.
     * Otherwise the sync fails.
     */
    private void syncDownloadedSurveys() {
        if (isCanceled) return;
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_in_progress));
        try {
            if (MeasureMngTasksHelper.isValidSyncPackage(getDownloadedSurveys(), QueryHelper.getMeasurementMapLayers(metaHelper))) {
                startSync(getDownloadedSurveys());
            } else if (noDataFromWebgis || layersToSync.size() == 0) {
                saveDateTimeOfCurrentSync();
                finishSync(WebgisSyncResult.SUCCESS, R.string.satmonitor_sync_finished_successfully);
            } else {
                finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_sync_surveys);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            finishSync(WebgisSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_sync_surveys);
        }
    }

    /**
     * Runs in two passes: the first call receives the zip and reports UNZIP_TASK with the unpacked
     * directory in message, and that directory is fed back into startSync. The second pass reports
     * IMPORT_TASK, which ends the sync.
     */
    private void startSync(final File surveysFile) {
        if (isCanceled) return;
        new MeasureMngTasksHelper((AppCompatActivity) context,
                new MeasureMngTaskFeedback() {
                    @Override
                    public void onTaskProgressChange(String message) {
                        Log.d(TAG, message);
                    }

                    @Override
                    public void onTaskFinish(MeasureMngTaskTag tag, boolean success, String message) {
                        Log.d(TAG, tag.toString() + " : " + success + " : " + message);
                        if (MeasureMngTaskTag.UNZIP_TASK.equals(tag) && success) {
                            if (isCanceled) {
                                // A cancel that comes after unzipping removes the unpacked
                                // directory so it does not stay in storage.
                                if (new File(message).exists() && new File(message).isDirectory()) {
                                    FileHelper.deleteDirectoryWithContent(new File(message));
                                }
                                return;
                            }
                            startSync(new File(message));
                        } else if (MeasureMngTaskTag.IMPORT_TASK.equals(tag)
                                && (success
                                || message.startsWith(context.getResources().getQuantityString(R.plurals.survey_import_missmatch_structure, 1).substring(0, 8)))) {
                            // a structure mismatch is also treated as a successful sync
                            if (isCanceled) return;
                            // The match uses only the first eight characters of the singular
                            // mismatch text, so the message is recognized whatever count it
                            // carries. Dates are then saved as for a clean import.
                            saveDateTimeOfCurrentSync();
                            finishSync(WebgisSyncResult.SUCCESS, getString(R.string.satmonitor_sync_finished_successfully));
                        } else {
                            if (isCanceled) return;
                            // The task's own message is passed on. A null message becomes the
                            // unknown-error text in the String overload of finishSync.
                            finishSync(WebgisSyncResult.FAIL, message);
                        }
                    }
                }, "UTF-8").syncMeasurement(surveysFile, false);
    }

    /**
     * The flag is set first, so callbacks that fire during or after cancelAllRequests return
     * early. The failure is stored and reported at once rather than waiting for a step to finish.
     */
    public void cancelSynchronization() {
        isCanceled = true;
        WebgisSatMonitorSyncResultPersister.putResult(context,
                WebgisSyncResult.FAIL.toString(),
                getString(R.string.satmonitor_sync_cancel_on_demand));
        httpClient.cancelAllRequests(true);
        feedback.onSyncFinished(WebgisSyncResult.FAIL, getString(R.string.satmonitor_sync_cancel_on_demand));
    }

    /**
     * Turns the resource id into text, stores the result with WebgisSatMonitorSyncResultPersister
     * and then notifies the feedback.
     */
    private void finishSync(WebgisSyncResult syncResult, @Nullable Integer messageId) {
        if (messageId == null && WebgisSyncResult.FAIL.equals(syncResult)) {
            WebgisSatMonitorSyncResultPersister.putResult(context, syncResult.toString(), getString(R.string.satmonitor_sync_unknown_error));
            feedback.onSyncFinished(syncResult, getString(R.string.satmonitor_sync_unknown_error));
        }
        WebgisSatMonitorSyncResultPersister.putResult(context,
                syncResult.toString(),
                messageId == null ? null : getString(messageId));
        feedback.onSyncFinished(syncResult, messageId != null ? getString(messageId) : null);
    }

    /**
     * A null message on FAIL is replaced by the unknown-error text both in the stored result and
     * in the feedback, while a null message on SUCCESS is passed on unchanged.
     */
    private void finishSync(WebgisSyncResult syncResult, @Nullable String message) {
        WebgisSatMonitorSyncResultPersister.putResult(context,
                syncResult.toString(),
                message == null && WebgisSyncResult.FAIL.equals(syncResult) ? getString(R.string.satmonitor_sync_unknown_error) : message);
        feedback.onSyncFinished(syncResult, message == null && WebgisSyncResult.FAIL.equals(syncResult) ? getString(R.string.satmonitor_sync_unknown_error) : message);
    }

    private void initHttpClient() {
        httpClient = new AsyncHttpClient();
    }

    /**
     * Updates each layer by its layerName through QueryHelper on a background thread, with 2 as
     * the value. An SQLException on one layer is logged, and the loop goes on with the rest.
     */
    private void changeLayersAlterableTo2(final List<LayerDTO> layersDTO) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (LayerDTO layerDTO : layersDTO) {
                    try {
                        QueryHelper.changeLayerAlterableIfNot0(metaHelper, layerDTO.layerName, 2);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }
}
