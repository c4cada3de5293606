/*
 * Runs as a WorkManager job that syncs attachment files between local multimedia storage and the
 * SatMonitor server. When valid input data is present, doWork loads layers and asks the server for
 * each table's state through queryForWebgisState. It then compares that with local state to build
 * sets of files to download, upload and delete. It merges these with the pending lists saved by an
 * earlier run, saves the merged lists, and hands them to transferFiles, which calls downloadFile
 * and uploadFile for each file. Each exit method saves what is left, posts a notification, and
 * records result data, so a later run without input data can resume from the saved lists.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.services.webgis.WebgisMultimediaSyncResult;
import pl.com.norveno.android.services.webgis.multimedia.FilesToTransfer;
import pl.com.norveno.android.services.webgis.multimedia.SyncDirection;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMediaSyncSummaryTextCreator;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorker;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorkerEndState;
import pl.com.norveno.android.services.webgis.multimedia.WorkerAwareStreamToFileCopy;
import pl.com.norveno.android.services.webgis.multimedia.exceptions.MultimediaSyncCancelledException;
import pl.com.norveno.android.services.webgis.multimedia.exceptions.MultimediaSyncFailedException;
import pl.com.norveno.android.services.webgis.multimedia.model.AttachmentResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.BasicResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.ExtendedAttachmentListResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.RemovedAttachmentResponse;
import pl.com.norveno.android.settings.SatMonitorMultimediaSyncStatusPersister;
import pl.com.norveno.android.settings.SatMonitorPersister;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class SatMonitorMultimediaSyncWorker extends WebgisMultimediaSyncWorker {

    /**
     * Log tag taken from the class name.
     */
    public static final String TAG = SatMonitorMultimediaSyncWorker.class.getSimpleName();

    public static final String UNIQUE_WORK_NAME = "SATMONITOR_MULTIMEDIA_SYNC";
    /**
     * Set only by initRestService; it stays null until then, so every network method relies on
     * that call having run first.
     */
    private SatMonitorMultimediaRestService satMonitorMultimediaRestService;

    public SatMonitorMultimediaSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected void initRestService() {
        ObjectMapper mapper = new ObjectMapper();
        // Extra fields in server JSON are ignored instead of failing the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Stops Jackson from writing final fields through reflection when it fills response
        // objects.
        mapper.configure(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS, false);

        // The endpoint paths start with "/", so Retrofit resolves them against the host of this
        // base URL and drops any path the base URL has.
        Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(getApplicationContext().getString(R.string.satmonitor_base_url))
                                        .addConverterFactory(JacksonConverterFactory.create(
                                                mapper))
                                        .build();
        satMonitorMultimediaRestService = retrofit.create(SatMonitorMultimediaRestService.class);
    }

    @Override
    public Result doWork() {
        try {
            // False means the input keys were missing but saved pending transfers exist, so the
            // refresh below is skipped and only the saved lists are transferred.
            boolean tryToRefreshFileList = validateInputData();

            updateOnProgress(SyncDirection.PREPARING, -1, -1);

            // These sets start empty and are filled in place by the helper calls below, which act
            // as out-parameters.
            ArrayList<LayerVector> allLayerList = new ArrayList<>();
            ArrayList<LayerVector> tablesToUpload = new ArrayList<>();
            ArrayList<LayerVector> tablesToDownload = new ArrayList<>();
            Set<AttachmentResponse> missingAttachments = new HashSet<>();
            Set<AttachmentResponse> surveysToUpload = new HashSet<>();
            Set<RemovedAttachmentResponse> remainedAttachmentsToDelete = new HashSet<>();

            if (tryToRefreshFileList) {
                // Fills all three layer lists in one pass; the lists for sync, upload and download
                // are then used separately by the state queries.
                loadLayers(allLayerList, tablesToUpload, tablesToDownload);

                // Checkpoint between stages, so a stop request is handled before the next,
                // possibly long, network or disk pass starts.
                amIRunning();

                // first holds the attachments the server lists, and second holds the ones the
                // server reports as removed.
                Pair<Set<AttachmentResponse>, Set<RemovedAttachmentResponse>>
                        webgisState = getWebgisState(allLayerList, tablesToDownload);
                remainedAttachmentsToDelete.addAll(webgisState.second);
                Set<AttachmentResponse> existingWebgisAttachments =
                        purgeNonExistingSurveyAttachments(webgisState.first);

                amIRunning();

                Set<AttachmentResponse> localAttachments = getLocalState(allLayerList, tablesToUpload);

                amIRunning();

                // Files on the server but not on the device become downloads; prepareFilesToUpload
                // also gets the removed set, so it can take it into account when picking uploads.
                missingAttachments.addAll(
                        prepareFilesToDownload(existingWebgisAttachments, localAttachments));
                surveysToUpload.addAll(
                        prepareFilesToUpload(existingWebgisAttachments, localAttachments,
                                             remainedAttachmentsToDelete));
            }
            // Adds the lists saved by an earlier, unfinished run, so that its leftover work is not
            // lost when a fresh diff is computed.
            mergeLists(missingAttachments, surveysToUpload, remainedAttachmentsToDelete,
                       SatMonitorMultimediaSyncStatusPersister.getFilesToTransfer());
            // Saved before any transfer starts, so if the process dies mid-transfer, the next run
            // still finds the full pending lists.
            SatMonitorMultimediaSyncStatusPersister.putFilesToTransfer(
                    new FilesToTransfer(missingAttachments, surveysToUpload, remainedAttachmentsToDelete));

            amIRunning();
            // The set order here is upload, download, delete, which differs from the order used by
            // mergeLists just above.
            return transferFiles(surveysToUpload, missingAttachments, remainedAttachmentsToDelete);

        } catch (MultimediaSyncCancelledException e) {
            e.printStackTrace();
            // Null when reading fails, and keepSavedFilesToTransfer then leaves whatever the exit
            // call wrote.
            FilesToTransfer pending = readSavedFilesToTransfer();
            Result result = exitWithCancel(0, 0, new HashSet<>(), new HashSet<>());
            keepSavedFilesToTransfer(pending);
            return result;
        } catch (MultimediaSyncFailedException e) {
            e.printStackTrace();
            FilesToTransfer pending = readSavedFilesToTransfer();
            Result result = exitWithFailure(0, 0, new HashSet<>(), new HashSet<>());
            keepSavedFilesToTransfer(pending);
            return result;
        }
    }

    /**
     * Turns any exception from the status store into null, so the catch blocks in doWork cannot
     * throw again while they exit.
     */
    private static FilesToTransfer readSavedFilesToTransfer() {
        try {
            return SatMonitorMultimediaSyncStatusPersister.getFilesToTransfer();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the saved lists back. A null input or a write error is ignored, because this runs
     * only on paths that are already ending the work.
     */
    private static void keepSavedFilesToTransfer(FilesToTransfer pending) {
        if (pending == null) {
            return;
        }
        try {
            SatMonitorMultimediaSyncStatusPersister.putFilesToTransfer(pending);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean validateInputData() throws MultimediaSyncFailedException {
        // Input counts as valid only when all three keys hold String arrays; if any one is missing
        // or of another type, the fallback below is used.
        boolean rightInputData = getInputData().hasKeyWithValueOfType(
                "tables_to_sync",
                String[].class) &&
                                 getInputData().hasKeyWithValueOfType(
                                         "tables_to_upload",
                                         String[].class) &&
                                 getInputData().hasKeyWithValueOfType(
                                         "tables_to_download",
                                         String[].class);
        if (!rightInputData) {
            FilesToTransfer filesToTransfer =
                    SatMonitorMultimediaSyncStatusPersister.getFilesToTransfer();
            // With no input and no saved uploads or downloads there is nothing to do, so the run
            // fails. If either saved list has entries, the run goes on with the saved lists only.
            if (filesToTransfer.getFilesToUpload().isEmpty() &&
                filesToTransfer.getFilesToDownload().isEmpty()) {
                throw new MultimediaSyncFailedException();
            } else return false;
        } else return true;
    }

    @Override
    protected boolean downloadFile(AttachmentResponse attachment) throws IOException {
        // Runs synchronously on the worker thread through execute, with credentials read again for
        // each file.
        Call<ResponseBody> attachmentReq = satMonitorMultimediaRestService.getAttachmentFile(
                SatMonitorPersister.getUsername(getApplicationContext()),
                SatMonitorPersister.getPassword(getApplicationContext()), attachment.getId());

        Response<ResponseBody> attachmentRes = attachmentReq.execute();

        // A non-2xx status or a missing body is logged with the attachment and response, then
        // turned into an IOException for the caller.
        if (!attachmentRes.isSuccessful() || attachmentRes.body() == null) {
            logAllTheThings(attachment);
            logAllTheThings(attachmentRes);
            throw new IOException("Can't download file");
        }

        // Files are stored in a folder per table, column and object, so the same filename can
        // exist under different objects.
        File destinationDir =
                MultimediaStorage.getInstance()
                                 .getMultimediaDirForSurvey(attachment.getTableName(),
                                                            attachment.getColumnName(),
                                                            attachment.getObjectId());

        // A stop request after the response arrives returns false before anything is written to
        // disk.
        if (isStopped()) {
            return false;
        }
        if (!destinationDir.exists()) {
            // The mkdirs result is not checked; if the folder cannot be made, the copy below fails
            // instead.
            destinationDir.mkdirs();
        }

        // The filename comes from the server, so it must resolve inside destinationDir or an
        // IOException is thrown.
        File destinationFile = resolveInsideDir(destinationDir, attachment.getFilename());

        // The result of the worker-aware copy becomes this method's result, so a stop during the
        // copy shows up as its return value.
        return WorkerAwareStreamToFileCopy.copy(attachmentRes.body(), destinationFile, this);
    }

    @Override
    protected void uploadFile(AttachmentResponse attachment) throws IOException {
        // Uses the same folder layout as downloadFile, so a file that was downloaded can later be
        // found for upload.
        File sourceDir = MultimediaStorage.getInstance()
                                          .getMultimediaDirForSurvey(attachment.getTableName(), attachment.getColumnName(),
                                                                     attachment.getObjectId());
        File sourceFile = resolveInsideDir(sourceDir, attachment.getFilename());
        // A missing local file returns without an exception or a request, so the caller sees no
        // error for it.
        if (!sourceFile.exists()) {
            return;
        }

        // The file's MIME type comes from the attachment, which queryForWebgisState sets from the
        // layer attributes.
        MultipartBody.Part filePart =
                MultipartBody.Part.createFormData("attachment", attachment.getFilename(),
                                                  RequestBody.create(MediaType.parse(attachment.getMediaType()), sourceFile));

        // Table, column, object id and creation date are each sent as a plain-text part, using the
        // default text MIME type of the file picker types.
        Call<BasicResponse> attachmentReq =
                satMonitorMultimediaRestService.addAttachmentToAttributeTable(
                        SatMonitorPersister.getUsername(getApplicationContext()),
                        SatMonitorPersister.getPassword(getApplicationContext()), RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachment.getTableName()), RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachment.getColumnName()), RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachment.getObjectId()), filePart, RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachment.getCreatedDate()));

        Response<BasicResponse> attachmentRes = attachmentReq.execute();

        // Besides HTTP success and a non-null body, the server's own success flag must be set, or
        // the upload counts as failed.
        if (!attachmentRes.isSuccessful() || attachmentRes.body() == null ||
            !attachmentRes.body().isSuccess()) {
            logAllTheThings(attachment);
            logAllTheThings(attachmentRes);
            throw new IOException("Can't upload file");
        }
    }

    @Override
    protected void queryForWebgisState(Set<AttachmentResponse> webgisState,
                                       Set<RemovedAttachmentResponse> remainingRemovedAttachments,
                                       String tableName,
                                       Collection<? extends GenericAttribute> attributesForMediaType)
            throws IOException {
        // Called once per table, so both sets passed in collect results for all tables across
        // calls.
        Call<ExtendedAttachmentListResponse> attachmentRequest =
                satMonitorMultimediaRestService.getAttachmentListForAttributeTable(SatMonitorPersister.getUsername(getApplicationContext()), SatMonitorPersister.getPassword(getApplicationContext()), tableName);

        Response<ExtendedAttachmentListResponse> attachmentResponse =
                attachmentRequest.execute();
        // Any of the three failure checks ends the whole state query with an IOException; the
        // table name is logged to show which one failed.
        if (!attachmentResponse.isSuccessful() || attachmentResponse.body() == null ||
            !attachmentResponse.body().isSuccess()) {
            Log.d(TAG, "attachmentRequest: " + tableName);
            logAllTheThings(attachmentResponse);
            throw new IOException("Can't retrieve state from WebGis");
        }

        for (AttachmentResponse attachmentResponseAttachment : attachmentResponse.body()
                                                                                  .getAttachments()) {
            // The media type must be set before the attachment goes into the set, because a later
            // upload of it needs that type.
            setMediaType(attachmentResponseAttachment, attributesForMediaType);
            webgisState.add(attachmentResponseAttachment);
            // Breaking on stop leaves the set only partly filled; the next checkpoint in doWork is
            // relied on to stop the run.
            if (isStopped()) {
                break;
            }
        }
        // Removed attachments go into the caller's set, which doWork passes on to the upload and
        // delete steps.
        for (RemovedAttachmentResponse removedAttachmentResponseRemovedAttachment : attachmentResponse.body()
                                                                                                      .getRemovedAttachments()) {
            remainingRemovedAttachments.add(removedAttachmentResponseRemovedAttachment);
            if (isStopped()) {
                break;
            }
        }
    }

    @Override
    protected Result exitWithSuccess(int filesDownloaded, int filesUploaded) {
        // A success means nothing is pending, so the saved lists are cleared before the result is
        // built.
        SatMonitorMultimediaSyncStatusPersister.clearFilesToTransfer();
        // With nothing transferred, no notification is posted, but the result is still recorded.
        if (filesDownloaded > 0 || filesUploaded > 0) {
            int priority;
            // Maximum priority on API 24 (Android N) and above, low priority on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                priority = NotificationCompat.PRIORITY_MAX;
            } else {
                priority = NotificationCompat.PRIORITY_LOW;
            }
            Notification notification =
                    new NotificationCompat.Builder(getApplicationContext(), "WEBGIS_MULTIMEDIA_NOTIFICATIONS")
                            .setPriority(priority)
                            .setContentTitle(getApplicationContext()
                                                     .getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_multimedia_sync_result_notification_success_title))
                            .setContentText(WebgisMediaSyncSummaryTextCreator.createText(getApplicationContext(), false, WebgisMultimediaSyncWorkerEndState.SUCCESS, filesDownloaded, filesUploaded, 0, 0))
                            .setSmallIcon(pl.com.norveno.android.libs.mlas.R.drawable.ic_stat_notify)
                            .build();
            // Uses the same notification id as the failure and cancel paths, so this posting
            // replaces any earlier failure notice still shown.
            notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);
        }
        // Success passes empty sets, so the recorded remaining counts are both 0.
        return Result.success(
                prepareResultData(WebgisMultimediaSyncWorkerEndState.SUCCESS, filesDownloaded, filesUploaded, new HashSet<>(), new HashSet<>()));
    }

    @Override
    protected Result exitWithCancel(int filesDownloaded, int filesUploaded,
                                    Set<AttachmentResponse> missing, Set<AttachmentResponse> toUpload) {
        // The two-set form is saved here, and a write failure is only logged, so the notification
        // and result are still produced.
        try {
            SatMonitorMultimediaSyncStatusPersister.putFilesToTransfer(
                    new FilesToTransfer(missing, toUpload));
        } catch (MultimediaSyncFailedException e) {
            e.printStackTrace();
        }

        int priority;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            priority = NotificationCompat.PRIORITY_MAX;
        } else {
            priority = NotificationCompat.PRIORITY_LOW;
        }
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "WEBGIS_MULTIMEDIA_NOTIFICATIONS")
                        .setPriority(priority)
                        .setContentTitle(getApplicationContext()
                                                 .getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_multimedia_sync_result_notification_cancelled_title))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                          .bigText(WebgisMediaSyncSummaryTextCreator.createText(getApplicationContext(), false, WebgisMultimediaSyncWorkerEndState.CANCELLED, filesDownloaded, filesUploaded, missing.size(), toUpload.size())))
                        .setSmallIcon(pl.com.norveno.android.libs.mlas.R.drawable.ic_stat_notify)
                        .build();
        notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);
        // A cancel is returned to WorkManager as a failure, not a retry; the CANCELLED state goes
        // only into the result data.
        return Result.failure(
                prepareResultData(WebgisMultimediaSyncWorkerEndState.CANCELLED, filesDownloaded,
                                  filesUploaded, missing, toUpload));
    }

    @Override
    protected Result exitWithFailure(int filesDownloaded, int filesUploaded,
                                     Set<AttachmentResponse> missing, Set<AttachmentResponse> toUpload) {
        // Saves the leftover sets just like exitWithCancel; a write failure is only logged.
        try {
            SatMonitorMultimediaSyncStatusPersister.putFilesToTransfer(
                    new FilesToTransfer(missing, toUpload));
        } catch (MultimediaSyncFailedException e) {
            e.printStackTrace();
        }

        int priority;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            priority = NotificationCompat.PRIORITY_MAX;
        } else {
            priority = NotificationCompat.PRIORITY_LOW;
        }
        Notification notification =
                new NotificationCompat.Builder(getApplicationContext(), "WEBGIS_MULTIMEDIA_NOTIFICATIONS")
                        .setPriority(priority)
                        .setContentTitle(getApplicationContext()
                                                 .getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_multimedia_sync_result_notification_failure_title))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                          .bigText(WebgisMediaSyncSummaryTextCreator.createText(getApplicationContext(), false, WebgisMultimediaSyncWorkerEndState.FAILED, filesDownloaded, filesUploaded, missing.size(), toUpload.size())))
                        .setSmallIcon(pl.com.norveno.android.libs.mlas.R.drawable.ic_stat_notify)
                        .build();
        notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);
        // Reports FAILED with the same counts and leftover sets that were just saved and shown in
        // the notification.
        return Result.failure(
                prepareResultData(WebgisMultimediaSyncWorkerEndState.FAILED, filesDownloaded,
                                  filesUploaded, missing, toUpload));
    }

    /**
     * Compares canonical paths. For example, with dir /a/b and name "../x", the file resolves to
     * /a/x, which does not start with "/a/b/", so it throws. A name of "" or "." resolves to /a/b
     * itself, which lacks the trailing separator and is also rejected.
     */
    private static File resolveInsideDir(File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(dirPath + File.separator)) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return file;
    }

    /**
     * Builds the WorkManager output data and saves the same figures as the last sync result, so a
     * later reader sees them without the work's output.
     */
    private Data prepareResultData(WebgisMultimediaSyncWorkerEndState endState, int filesDownloaded,
                                   int filesUploaded, Set<AttachmentResponse> missing,
                                   Set<AttachmentResponse> toUpload) {
        Data data = new Data.Builder()
                .putLong("result_end_time", System.currentTimeMillis())
                .putInt("result_downloaded_number",
                        filesDownloaded)
                .putInt("result_uploaded_number", filesUploaded)
                .putInt("result_remained_to_download", missing.size())
                .putInt("result_remained_to_upload", toUpload.size())
                .build();
        // The end time is read back from the built Data, so the saved result and the output data
        // share the same timestamp.
        SatMonitorMultimediaSyncStatusPersister.putResult(getApplicationContext(),
                                                          new WebgisMultimediaSyncResult(
                                                                  endState,
                                                                  data.getLong(
                                                                          "result_end_time",
                                                                          0),
                                                                  filesDownloaded,
                                                                  filesUploaded, missing,
                                                                  toUpload));
        return data;
    }

}
