/*
 * Synchronizes map measurement layers with the SatMonitor server as a chain of asynchronous steps,
 * each started from the previous step's callback. The chain is an optional delete of layers on the
 * server, a local export of surveys to a zip, a multipart upload of that zip, a download of the
 * server's package into the external cache, and finally validation, unzip and import through
 * MeasureMngTasksHelper. Callbacks check the shared isCanceled flag first, so
 * cancelSynchronization stops the chain at the next step, and outcomes are reported through
 * finishSync, which persists the result and notifies SatmonitorFeedback. isCanceled and
 * localSurveysToSend are never reset, so a cancelled instance cannot be restarted.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlas.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngExportTaskWithDatesByLayer;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.services.WebgisSatMonitorSyncResultPersister;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * The four layer lists passed to the constructor decide which steps run and which layers are
 * exported, uploaded, requested for download, marked alterable and date-stamped.
 */
public class SatmonitorSynchronizator {
    private static final String TAG = SatmonitorSynchronizator.class.getSimpleName();
    /**
     * File name under the external cache directory that the downloaded server package is written
     * to and later validated and synced.
     */
    public static final String DOWNLOADED_SURVEY_ZIP = "satmonit.zip";
    public static final String SYNC_RESULT = "sync_result";
    public static final String SYNC_ADDITIONAL_MESSAGE = "sync_additional_message";
    public static final Integer SYNC_REQUEST_CODE = 5585;

    /**
     * Layers exported, uploaded, listed in the download request, set to alterable 2 after upload
     * and date-stamped on success.
     */
    private List<LayerDTO> layersToSync;
    /**
     * Layers only listed in the download request and date-stamped; they are never exported or
     * uploaded.
     */
    private List<LayerDTO> layersToCreateInMLas;
    /**
     * Layers exported and uploaded, set to alterable 2 and date-stamped, but not listed in the
     * download request.
     */
    private List<LayerDTO> layersToCreateInSatMonitor;
    /**
     * Layers sent to the delete endpoint; a non-empty list makes the deletion the first step.
     */
    private List<LayerDTO> layersToDelete;
    private MetaDatabaseHelper metaHelper;
    private String dateFrom, dateTo;
    private Context context;
    private SatmonitorFeedback feedback;
    private AsyncHttpClient httpClient;
    /**
     * Built once in the constructor from the persisted credentials and passed explicitly only with
     * the download request.
     */
    private Header[] loginHeaders;
    /**
     * Set by the export task's onSuccessAction and read in its onTaskFinish; null there means the
     * export produced no file and the sync fails.
     */
    private File localSurveysToSend = null;
    /**
     * Set only by cancelSynchronization; every callback returns early once it is true, so no later
     * step runs and no second result is stored.
     */
    private boolean isCanceled = false;
    /**
     * Set when the download answers 204; also accepted in syncDownloadedSurveys as a reason to
     * treat an invalid package as success.
     */
    private boolean noDataFromSatMonitor;

    /**
     * All four lists must be non-null because sizes and iterations run on them without checks; the
     * credentials for loginHeaders are read here, while the delete and upload steps read them
     * again when they run.
     */
    public SatmonitorSynchronizator(Context context, SatmonitorFeedback feedback, MetaDatabaseHelper metaHelper, List<LayerDTO> layersToSync, List<LayerDTO> layersToCreateInMLas, List<LayerDTO> layersToCreateInSatMonitor, List<LayerDTO> layersToDelete, String dateFrom, String dateTo) {
        this.context = context;
        this.feedback = feedback;
        this.metaHelper = metaHelper;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this. layersToSync = layersToSync;
        this.layersToCreateInMLas = layersToCreateInMLas;
        this.layersToCreateInSatMonitor = layersToCreateInSatMonitor;
        this.layersToDelete = layersToDelete;
        initHttpClient();
    }

    /**
     * Entry point: the delete step runs only when layersToDelete is non-empty and continues to
     * exportSurveys on success, otherwise the chain starts directly at the export.
     */
    public void startSynchronization() {
        if (!layersToDelete.isEmpty())
            deleteLayersOnServer(layersToDelete);
        else
            exportSurveys();
    }

    private void deleteLayersOnServer(List<LayerDTO> layersToDelete) {
        StringEntity jsonRequestData = null;
        try {
            // Java always supports UTF-8, so the catch below is not reached in practice.
            jsonRequestData = new StringEntity(prepareJSONForExportRequest(layersToDelete), "UTF-8");
            jsonRequestData.setContentType("application/json");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        if (isCanceled) {
            return;
        }
        // addHeader sets client-wide headers, which are then also sent with every later request of
        // this client.
        httpClient.addHeader(getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(context));
        httpClient.addHeader(getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(context));
        // Any non-2xx answer or network error lands in onFailure and ends the sync with FAIL,
        // reusing the "failed to send exported surveys" message.
        httpClient.post(context, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_url_delete), jsonRequestData, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (isCanceled) {
                    return;
                }
                exportSurveys();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (isCanceled) {
                    return;
                }
                Log.w(TAG, "------=================== BEGIN =======================----------");
                Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                if (responseBody != null && responseBody.length > 0) {
                    Log.w(TAG, "responseBody: " + new String(responseBody));
                }
                Log.w(TAG, "------=================== END =======================----------");
                finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
            }
        });
    }

    /**
     * getExternalCacheDir can return null when external storage is unavailable; importSurveys
     * detects that through the missing parent directory.
     */
    private File getCacheDir() {
        return context.getExternalCacheDir();
    }

    private File getDownloadedSurveys() {
        return new File(getCacheDir(), DOWNLOADED_SURVEY_ZIP);
    }

    private String getString(Integer stringId) {
        return context.getString(stringId);
    }

    /**
     * Download step: prepares an empty target file, posts the list of wanted layers and date
     * ranges, and lets the response handler stream the body into satmonit.zip before deciding how
     * to continue.
     */
    private void importSurveys() {
        feedback.onSyncProgressUpdate(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_prepare));
        File downloadedSurveyFile = getDownloadedSurveys();
        // The previous package is removed so that an old download is never synced again; when it
        // did not exist, the cache directory is created instead.
        if (downloadedSurveyFile.exists()) {
            downloadedSurveyFile.delete();
        } else {
            if (downloadedSurveyFile.getParentFile() != null && !downloadedSurveyFile.getParentFile().exists()) {
                downloadedSurveyFile.getParentFile().mkdirs();
            }
        }
        // Fails when the cache directory is null (new File(null, "satmonit.zip") has no parent),
        // could not be created, or the old file could not be deleted.
        if (downloadedSurveyFile.getParentFile() == null || !downloadedSurveyFile.getParentFile().exists() || downloadedSurveyFile.exists()) {
            Log.e(TAG, downloadedSurveyFile.getParentFile() + " not exist");
            finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_no_storage_permission);
            return;
        }

        if (isCanceled) {
            return;
        }

        try {
            // Body lists layersToSync and layersToCreateInMLas with their syncFrom and syncTo
            // values; layersToCreateInSatMonitor are not requested.
            String uploadPackage = prepareJSONForImportRequest();
            StringEntity jsonRequestData = new StringEntity(uploadPackage);
            jsonRequestData.setContentType("application/json");
            Log.w(TAG, "importSurveys: json: " +uploadPackage);

            feedback.onSyncProgressUpdate(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_downloading));

            // AsyncHttpClient timeouts are in milliseconds and this setting stays on the client
            // for later requests.
            httpClient.setTimeout(300000000);
            // Uses the explicit loginHeaders captured in the constructor together with any
            // client-wide headers added earlier.
            httpClient.post(context, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_url_export), loginHeaders, jsonRequestData, "application/json", new FileAsyncHttpResponseHandler(downloadedSurveyFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    if (isCanceled) {
                        return;
                    }
                    Log.w(TAG, "------=================== BEGIN =======================----------");
                    Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                    Log.w(TAG, "------=================== END =======================----------");
                    finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_error_while_import);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    if (isCanceled) {
                        return;
                    }
                    if (statusCode == 204) { // no content
                        // With nothing to import the sync still counts as successful, so all
                        // participating layers get a new sync time.
                        noDataFromSatMonitor = true;
                        saveDateTimeOfCurrentSync();
                        finishSync(SatmonitorSyncResult.SUCCESS, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_finished_successfully);
                    } else {
                        // A non-204 success continues only when the handler actually left a file
                        // at the expected path.
                        if (getDownloadedSurveys().exists()) {
                            syncDownloadedSurveys();
                        } else {
                            finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_downloading_failed);
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException | JSONException uee) {
            uee.printStackTrace();
            finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error);
        }
    }

    /**
     * Each layer gets its own new Date, so stamps within one sync can differ by milliseconds;
     * layersToDelete are not stamped.
     */
    private void saveDateTimeOfCurrentSync() {
        for (LayerDTO layer: layersToSync) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }

        for (LayerDTO layer: layersToCreateInSatMonitor) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }

        for (LayerDTO layer: layersToCreateInMLas) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }
    }

    /**
     * For one layer in layersToSync and none to create, the result is
     * {"layers":[{"layerFile":…,"syncFrom":…,"syncTo":…}]}; org.json drops a key whose value is
     * null, so a missing syncFrom is simply omitted.
     */
    private String prepareJSONForImportRequest() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray layers = new JSONArray();

        for (LayerDTO layer: layersToSync) {
            JSONObject layerItem = new JSONObject();
            layerItem.put("layerFile", layer.layerFile);
            layerItem.put("syncFrom", layer.syncFrom);
            layerItem.put("syncTo", layer.syncTo);

            layers.put(layerItem);
        }

        for (LayerDTO layer: layersToCreateInMLas) {
            JSONObject layerItem = new JSONObject();
            layerItem.put("layerFile", layer.layerFile);
            layerItem.put("syncFrom", layer.syncFrom);
            layerItem.put("syncTo", layer.syncTo);

            layers.put(layerItem);
        }
        json.put("layers", layers);
        return json.toString();
    }

    /**
     * Describes each layer with its access code and attribute schema; used both as the delete
     * request body and as the "data" part of the upload. A JSONException anywhere leaves "layers"
     * unset, so the result is then "{}".
     */
    private String prepareJSONForExportRequest(List<LayerDTO> layersToExport) {
        JSONObject json = new JSONObject();
        try {
            JSONArray layers = new JSONArray();

            for (LayerDTO layer: layersToExport) {
                JSONObject layerItem = new JSONObject();
                layerItem.put("layerFile", layer.layerFile);
                layerItem.put("accessCd", layer.accessCd);
                JSONArray attributes = new JSONArray();
                for (AttributeDTO attribute: layer.attribute) {
                    JSONObject attributeItem = new JSONObject();
                    attributeItem.put("fieldName", attribute.fieldName);
                    attributeItem.put("fieldType", attribute.fieldType);
                    attributeItem.put("fieldLength", attribute.fieldLength);
                    attributes.put(attributeItem);
                }
                layerItem.put("attributes", attributes);
                layers.put(layerItem);
            }
            json.put("layers", layers);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Export step: when nothing needs uploading it skips straight to the download, otherwise it
     * runs the local export task and continues to sendSurveys from the task's callback.
     */
    private void exportSurveys() {
        if (isCanceled) {
            return;
        }
        feedback.onSyncProgressUpdate(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_exporting_surveys));

        // Example: no layers to sync and two to create only in MLas gives 0 + 0, so no export or
        // upload happens.
        if (layersToSync.size() + layersToCreateInSatMonitor.size() <= 0) {
            importSurveys();
        } else {
            // The context must be an AppCompatActivity, otherwise this cast throws
            // ClassCastException.
            MeasureMngExportTaskWithDatesByLayer task = new MeasureMngExportTaskWithDatesByLayer(
                    (AppCompatActivity) context,
                    new MeasureMngTaskFeedback() {
                        @Override
                        public void onTaskProgressChange(String s) {
                            Log.d(TAG, s);
                        }

                        @Override
                        public void onTaskFinish(MeasureMngTaskTag measureMngTaskTag, boolean success, String result) {
                            Log.d(TAG, measureMngTaskTag.toString() + " : " + success + " : " + result);
                            if (isCanceled) {
                                return;
                            }
                            if (MeasureMngTaskTag.EXPORT_TASK.equals(measureMngTaskTag)) {
                                // Success alone is not enough: the zip path recorded by
                                // onSuccessAction must also exist on disk before it is uploaded.
                                if (!success || localSurveysToSend == null || !localSurveysToSend.exists()) {
                                    finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_to_export_surveys);
                                } else {
                                    sendSurveys(localSurveysToSend);
                                }
                            } else {
                                // A finish reported under any tag other than EXPORT_TASK is
                                // treated as an export failure.
                                finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_to_export_surveys);
                            }
                        }
                    }, null,
                        false, false, "UTF-8"
                ) {
                    @Override
                    protected void onSuccessAction(String outputZipFileName) {
                        // Records the produced zip for onTaskFinish; if this is never called,
                        // localSurveysToSend stays null and the export is reported as failed.
                        localSurveysToSend = new File(outputZipFileName);
                    }
                };

            if (isCanceled) {
                return;
            }

            // layersToSync come first, then layersToCreateInSatMonitor; sendSurveys builds its
            // upload description in the same order.
            List<LayerDTO> layers = new ArrayList<>();
            layers.addAll(layersToSync);
            layers.addAll(layersToCreateInSatMonitor);


            task.execute(layers.toArray(new LayerDTO[]{}));
        }
    }

    /**
     * Upload step: posts a multipart form with the layer schema JSON as "data" and the exported
     * zip as "file", then on success cleans up, marks layers alterable and starts the download.
     */
    private void sendSurveys(final File exportedSurveys) {
        feedback.onSyncProgressUpdate(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_sending));
        RequestParams params = new RequestParams();
        try {
            List<LayerDTO> uploadedLayers = new ArrayList<>();
            uploadedLayers.addAll(layersToSync);
            uploadedLayers.addAll(layersToCreateInSatMonitor);
            params.put("data", prepareJSONForExportRequest(uploadedLayers));
            params.put("file", exportedSurveys, "application/zip");
        } catch  (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        if (isCanceled) {
            return;
        }
        httpClient.addHeader(getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(context));
        httpClient.addHeader(getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(context));

        // 300000 ms is five minutes; it also replaces the longer timeout on the shared client if
        // this runs after a download.
        httpClient.setTimeout(300000);
        httpClient.post(context, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_url_import), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (isCanceled) {
                    return;
                }
                // save all layers to alterable 2
                if (exportedSurveys.exists()) {
                    // The local zip is deleted only after a successful upload; on failure it stays
                    // on disk.
                    exportedSurveys.delete();
                }
                // These updates run on background tasks, so importSurveys starts without waiting
                // for them to finish.
                changeLayersAlterableTo2(layersToCreateInSatMonitor);
                changeLayersAlterableTo2(layersToSync);
                importSurveys();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (isCanceled) {
                    return;
                }
                Log.w(TAG, "------=================== BEGIN =======================----------");
                Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                if (responseBody != null && responseBody.length > 0) {
                    Log.w(TAG, "responseBody: " + new String(responseBody));
                }
                Log.w(TAG, "------=================== END =======================----------");
                finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
            }
        });
    }

    /**
     * Decides between importing the downloaded package and ending the sync, depending on whether
     * the package matches the local measurement layers.
     */
    private void syncDownloadedSurveys() {
        if (isCanceled) {
            return;
        }
        feedback.onSyncProgressUpdate(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_in_progress));
        try {
            // The package is checked against the measurement map layers currently registered in
            // the meta database.
            if (MeasureMngTasksHelper.isValidSyncPackage(getDownloadedSurveys(), QueryHelper.getMeasurementMapLayers(metaHelper))) {
                startSync(getDownloadedSurveys());
            } else {
                // An invalid package still counts as success when no existing layers were being
                // synced, so a sync that only created layers does not fail on it.
                if (noDataFromSatMonitor || layersToSync.size() == 0) {
                    saveDateTimeOfCurrentSync();
                    finishSync(SatmonitorSyncResult.SUCCESS, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_finished_successfully);
                } else {
                    finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_sync_surveys);
                }
            }
        } catch (SQLException se) {
            se.printStackTrace();
            finishSync(SatmonitorSyncResult.FAIL, pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_failed_sync_surveys);
        }
    }

    /**
     * Runs twice per successful sync: first with the downloaded zip, then again from the
     * UNZIP_TASK callback with the extracted folder path from its result.
     */
    private void startSync(File downloadedSurveyZip) {
        if (isCanceled) {
            return;
        }
        new MeasureMngTasksHelper((AppCompatActivity) context, new MeasureMngTaskFeedback() {
            @Override
            public void onTaskProgressChange(String s) {
                Log.d(TAG, s);
            }

            @Override
            public void onTaskFinish(MeasureMngTaskTag measureMngTaskTag, boolean success, String result) {
                Log.d(TAG, measureMngTaskTag.toString() + " : " + success + " : " + result);
                // The unzip task reports the extracted folder path in result, which is fed back
                // into startSync to run the import.
                if (MeasureMngTaskTag.UNZIP_TASK.equals(measureMngTaskTag) && success) {
                    if (isCanceled) {
                        // On cancellation after unzipping, the extracted folder is removed so that
                        // no partial data stays behind.
                        File unzipFolder = new File(result);
                        if (unzipFolder.exists() && unzipFolder.isDirectory()) {
                            FileHelper.deleteDirectoryWithContent(unzipFolder);
                        }
                        return;
                    }
                    startSync(new File(result));
                } else {
                    // The import also counts as successful when result starts with the first 8
                    // characters of the singular form of the structure-mismatch message.
                    if (MeasureMngTaskTag.IMPORT_TASK.equals(measureMngTaskTag) && (success || result.startsWith((context.getResources().getQuantityString(pl.com.norveno.android.libs.mlasextension.R.plurals.survey_import_missmatch_structure, 1)).substring(0, 8)))) {
                        if (isCanceled) // lets not remove sync result from canceling
                            return;
                        saveDateTimeOfCurrentSync();
                        finishSync(SatmonitorSyncResult.SUCCESS, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_finished_successfully));
                    } else {
                        if (isCanceled)
                            return;
                        // Any other failure or task tag ends the sync with the task's own result
                        // text as the message.
                        finishSync(SatmonitorSyncResult.FAIL, result);
                    }
                }
            }
        }, "UTF-8").syncMeasurement(downloadedSurveyZip, false);
    }

    /**
     * Stores and reports FAIL immediately instead of waiting for running steps; HTTP requests are
     * interrupted, while running export or sync tasks finish and then return early because of the
     * flag.
     */
    public void cancelSynchronization() {
        isCanceled = true;
        WebgisSatMonitorSyncResultPersister.putResult(context, SatmonitorSyncResult.FAIL.toString(), getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_on_demand));
        httpClient.cancelAllRequests(true);
        feedback.onSyncFinished(SatmonitorSyncResult.FAIL, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_cancel_on_demand));
    }

    /**
     * Resolves the resource id to its string and passes the same text to the persisted result and
     * to the feedback.
     */
    private void finishSync(SatmonitorSyncResult result, Integer userInfoResourceId)
    {
        if (userInfoResourceId == null && SatmonitorSyncResult.FAIL.equals(result)) {
            WebgisSatMonitorSyncResultPersister.putResult(context, result.toString(), getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error));
            feedback.onSyncFinished(result, getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error));
        }
        WebgisSatMonitorSyncResultPersister.putResult(context, result.toString(), userInfoResourceId == null ? null : getString(userInfoResourceId));
        feedback.onSyncFinished(result, userInfoResourceId != null ? getString(userInfoResourceId) : null);
    }

    private void finishSync(SatmonitorSyncResult result, String message)
    {
        // A null message on FAIL is replaced by the unknown-error text, while a null message on
        // SUCCESS is passed on as null.
        WebgisSatMonitorSyncResultPersister.putResult(context, result.toString(), message == null && SatmonitorSyncResult.FAIL.equals(result) ? getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error) : message);
        feedback.onSyncFinished(result, message == null && SatmonitorSyncResult.FAIL.equals(result) ? getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error) : message);
    }

    /**
     * Creates the client and the login headers; it runs from the constructor, so the context must
     * already be usable for string and credential lookups.
     */
    private void initHttpClient() {
        httpClient = new AsyncHttpClient();
        loginHeaders = new Header[2];
        loginHeaders[0] = new BasicHeader(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_header_login), SatMonitorPersister.getUsername(context));
        loginHeaders[1] = new BasicHeader(getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_header_password), SatMonitorPersister.getPassword(context));
    }

    /**
     * Ustawia zmienną 'alterable' na '2' dla listy warstw
     * @param layersDTOList lista warstw do modyfikacji.
     */
    private void changeLayersAlterableTo2 (final List<LayerDTO> layersDTOList) {
        // The list is iterated on the background thread, so it should not be changed until the
        // task completes.
        AsyncTask asynctask = new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... paramVarArgs) {
                for (LayerDTO lDto : layersDTOList) {
                    try {
                        QueryHelper.changeLayerAlterableIfNot0(metaHelper, lDto.layerName, 2);
                    } catch (SQLException e) {
                        // A database error on one layer is only logged and the remaining layers
                        // are still updated.
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        asynctask.execute(new Void[0]);
    }
}
