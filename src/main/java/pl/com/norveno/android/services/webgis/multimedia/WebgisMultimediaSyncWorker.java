/*
 * Runs as a WorkManager background job that reconciles multimedia attachments between on-device
 * survey storage and the WebGIS service for the tables named in the input data. doWork loads the
 * layer rows, asks the server for each table's attachments and removed attachments, scans local
 * storage, and takes set differences to decide what to download and upload. These sets are merged
 * with the lists saved by earlier runs and saved again before any transfer starts. transferFiles
 * then deletes server-removed files, downloads, refreshes per-survey file counters and uploads,
 * checking isStopped between items. Every exit saves what remains, posts a result notification and
 * returns the counts as output Data.
 */
package pl.com.norveno.android.services.webgis.multimedia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ListenableFuture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.GenericAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.services.webgis.WebgisMultimediaSyncResult;
import pl.com.norveno.android.services.webgis.multimedia.exceptions.MultimediaSyncCancelledException;
import pl.com.norveno.android.services.webgis.multimedia.exceptions.MultimediaSyncFailedException;
import pl.com.norveno.android.services.webgis.multimedia.model.AttachmentResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.AttrTableAttachmentTableRequestBody;
import pl.com.norveno.android.services.webgis.multimedia.model.BasicResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.ExtendedAttachmentListResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.RemovedAttachmentResponse;
import pl.com.norveno.android.settings.WebgisMultimediaSyncStatusPersister;
import pl.com.norveno.android.settings.WebgisPersister;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class WebgisMultimediaSyncWorker extends Worker {


    /**
     * Input keys; each must hold a String[] of data table names, and validateInputData treats the
     * run as a fresh sync only when all three are present.
     */
    public static final String PARAM_TABLES_TO_SYNC = "tables_to_sync";
    public static final String PARAM_TABLES_TO_UPLOAD = "tables_to_upload";
    public static final String PARAM_TABLES_TO_DOWNLOAD = "tables_to_download";

    /**
     * Progress keys published through setProgressAsync; the counter is the 1-based index across
     * downloads followed by uploads, with -1 for both while preparing.
     */
    public static final String PROGRESS_CURRENT_FILE = "current_file";
    public static final String PROGRESS_ALL_FILES_COUNTER = "all_files_counter";

    /**
     * Output keys written by prepareResultData; the same values are also persisted through
     * WebgisMultimediaSyncStatusPersister.
     */
    public static final String RESULT_UPLOADED_NUMBER = "result_uploaded_number";
    public static final String RESULT_DOWNLOADED_NUMBER = "result_downloaded_number";

    public static final String RESULT_REMAINED_TO_DOWNLOAD = "result_remained_to_download";
    public static final String RESULT_REMAINED_TO_UPLOAD = "result_remained_to_upload";

    public static final String RESULT_END_TIME = "result_end_time";


    public static final String UNIQUE_WORK_NAME = "WEBGIS_MULTIMEDIA_SYNC";
    public static final String TAG = "WebgisMultimediaSyncWorker";

    /**
     * The status id belongs to the ongoing foreground notification. All three result notifications
     * (success, cancel, failure) share the other id, so a new result notification replaces the
     * previous one instead of stacking.
     */
    protected static final String NOTIFICATION_CHANNEL_ID = "WEBGIS_MULTIMEDIA_NOTIFICATIONS";
    protected static final Integer NOTIFICATION_STATUS_ID = 58582;
    protected static final Integer NOTIFICATION_FAILURE_ID = 58581;

    private WebgisMultimediaRestService webgisMultimediaRestService;

    /**
     * Last progress passed to updateOnProgress, kept so getForegroundInfoAsync can rebuild the
     * same notification; the -1 counters mean no total is known yet.
     */
    private SyncDirection lastState_syncDirection = SyncDirection.PREPARING;
    private int lastState_allFiles = -1;
    private int lastState_currentFile = -1;

    protected NotificationManager notificationManager;

    /**
     * The REST client is built here, so the base URL is read once per worker instance; a service
     * URL changed later takes effect only on the next run.
     */
    public WebgisMultimediaSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        initRestService();
    }

    protected void initRestService() {
        //deserialization (or rather mapping) configuration
        ObjectMapper objectMapper = new ObjectMapper();

        // Ignoring unknown properties lets the server add fields to its JSON without every
        // response failing to map. Final fields are never written through reflection.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS, false);

        //Retrofit2 configuration
        webgisMultimediaRestService = new Retrofit
                .Builder()
                .baseUrl(WebgisPersister.getServiceUrl(getApplicationContext()))
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(WebgisMultimediaRestService.class);
    }

    /**
     * Fails fast with MultimediaSyncFailedException when there are no table parameters and nothing
     * is pending. Without parameters but with pending work, it skips the server and local scans
     * and only retries the saved lists.
     */
    @NonNull
    @Override
    public Result doWork() {

        try {
            // Must run before anything else: it decides whether the WebGIS and local state are
            // queried at all.
            boolean inputDataValid = validateInputData();

            // Shows the indeterminate "loading" notification while the server and storage are
            // scanned.
            updateOnProgress(SyncDirection.PREPARING, -1, -1);

            List<LayerVector> layersToSync = new ArrayList<>();
            List<LayerVector> layersToUpload = new ArrayList<>();
            List<LayerVector> layersToDownload = new ArrayList<>();

            Set<AttachmentResponse> webgisFiles = new HashSet<>();
            Set<AttachmentResponse> localFiles = new HashSet<>();
            Set<RemovedAttachmentResponse> removedFiles = new HashSet<>();

            Set<AttachmentResponse> newFilesToDownload = new HashSet<>();
            Set<AttachmentResponse> newFilesToUpload = new HashSet<>();

            if (inputDataValid) {
                loadLayers(layersToSync, layersToUpload, layersToDownload);

                amIRunning();
                // WebGIS state covers sync plus download-only layers, while local state below
                // covers sync plus upload-only layers, so each direction only looks at the layers
                // it applies to.
                Pair<Set<AttachmentResponse>, Set<RemovedAttachmentResponse>> statePair = getWebgisState(layersToSync, layersToDownload);
                // Removed attachments are taken before the purge, so server removals are applied
                // even for objects that no longer exist locally.
                removedFiles.addAll(statePair.second);
                // Drops server attachments whose object id is not a survey present in the local
                // database, so files are never downloaded for absent records.
                Set<AttachmentResponse> existingWebgisFiles = purgeNonExistingSurveyAttachments(statePair.first);

                amIRunning();
                webgisFiles.addAll(existingWebgisFiles);
                localFiles = getLocalState(layersToSync, layersToUpload);

                amIRunning();


                // Example: server {A, B}, local {B, C}, server-removed {C} gives download {A} and
                // upload {} because C was deleted on the server.
                newFilesToDownload = prepareFilesToDownload(webgisFiles, localFiles);
                newFilesToUpload = prepareFilesToUpload(webgisFiles, localFiles, removedFiles);
            }

            Set<AttachmentResponse> filesToDownload = new HashSet<>();
            Set<AttachmentResponse> filesToUpload = new HashSet<>();
            Set<RemovedAttachmentResponse> filesToRemove = new HashSet<>();

            filesToDownload.addAll(newFilesToDownload);
            filesToUpload.addAll(newFilesToUpload);
            filesToRemove.addAll(removedFiles);

            //merge with the persisted files still waiting for transfer
            FilesToTransfer filesToTransfer = WebgisMultimediaSyncStatusPersister.getFilesToTransfer();
            mergeLists(filesToDownload, filesToUpload, filesToRemove, filesToTransfer);


            // The full to-do list is saved before transferring, so a crash or kill mid-transfer
            // still leaves the work to resume on the next run.
            WebgisMultimediaSyncStatusPersister.putFilesToTransfer(new FilesToTransfer(
                    filesToDownload,
                    filesToUpload,
                    filesToRemove
            ));

            amIRunning();

            return transferFiles(filesToUpload, filesToDownload, filesToRemove);


        } catch (MultimediaSyncCancelledException canceledEx) {
            // A stop before the transfer starts reports zero transferred and everything still
            // pending as remaining.
            canceledEx.printStackTrace();
            FilesToTransfer pending = loadPendingFiles();
            return exitWithCancel(0,0, new HashSet<>(pending.getFilesToDownload()), new HashSet<>(pending.getFilesToUpload()));

        } catch (MultimediaSyncFailedException failEx) {
            failEx.printStackTrace();
            FilesToTransfer pending = loadPendingFiles();
            return exitWithFailure(0, 0, new HashSet<>(pending.getFilesToDownload()), new HashSet<>(pending.getFilesToUpload()));
        }
    }

    /**
     * The persisted lists still waiting for transfer, read once; empty lists when they cannot be
     * read.
     */
    private FilesToTransfer loadPendingFiles() {
        try {
            return WebgisMultimediaSyncStatusPersister.getFilesToTransfer();
        } catch (Exception e) {
            e.printStackTrace();
            return new FilesToTransfer(new HashSet<>(), new HashSet<>());
        }
    }

    /**
     * Keeps only attachments whose object id appears among the survey GUIDs of its table. The GUID
     * list is fetched once per table and cached in the map. For example, 50 attachments over 2
     * tables cost 2 database queries. Any database error ends the run as a failure.
     */
    protected Set<AttachmentResponse> purgeNonExistingSurveyAttachments(Set<AttachmentResponse> webgisFiles) throws MultimediaSyncFailedException {
        Set<AttachmentResponse> result = new HashSet<>();
        Map<String, List<String>> map = new HashMap<>();
        try {
            for (AttachmentResponse attachmentResponse : webgisFiles) {
                String tableName = attachmentResponse.getTableName();
                String objectId = attachmentResponse.getObjectId();
                if (!map.containsKey(tableName)) {
                    map.put(tableName, AMLDatabase.getInstance().getSurveyGuids(tableName, null));
                }
                if (map.get(tableName).contains(objectId)) {
                    result.add(attachmentResponse);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            throw new MultimediaSyncFailedException();
        }
        return result;
    }

    /**
     * Called only after validateInputData has returned true, so all three arrays are known to
     * exist.
     */
    protected void loadLayers(List<LayerVector> layersToSync, List<LayerVector> layersToUpload, List<LayerVector> layersToDownload) throws MultimediaSyncFailedException {
        layersToSync.addAll(loadLayersData(Arrays.asList(getInputData().getStringArray(PARAM_TABLES_TO_SYNC))));
        layersToUpload.addAll(loadLayersData(Arrays.asList(getInputData().getStringArray(PARAM_TABLES_TO_UPLOAD))));
        layersToDownload.addAll(loadLayersData(Arrays.asList(getInputData().getStringArray(PARAM_TABLES_TO_DOWNLOAD))));
    }

    protected boolean validateInputData() throws MultimediaSyncFailedException {
        if (getInputData().hasKeyWithValueOfType(PARAM_TABLES_TO_SYNC, String[].class)
                && getInputData().hasKeyWithValueOfType(PARAM_TABLES_TO_UPLOAD, String[].class)
                && getInputData().hasKeyWithValueOfType(PARAM_TABLES_TO_DOWNLOAD, String[].class)) {
            return true;
        }

        // Only pending downloads and uploads count here; pending removals alone do not prevent the
        // failure.
        FilesToTransfer filesToTransfer = WebgisMultimediaSyncStatusPersister.getFilesToTransfer();
        if (filesToTransfer.getFilesToUpload().isEmpty() && filesToTransfer.getFilesToDownload().isEmpty()) {
            throw new MultimediaSyncFailedException();
        } else {
            return false;
        }
    }

    /**
     * Checked between the stages of doWork; the checked exception unwinds straight to the cancel
     * branch there.
     */
    protected void amIRunning() throws MultimediaSyncCancelledException {
        if (isStopped()) {
            throw new MultimediaSyncCancelledException();
        }
    }

    protected void mergeLists(Set<AttachmentResponse> filesToDownload, Set<AttachmentResponse> filesToUpload, Set<RemovedAttachmentResponse> filesToRemove, FilesToTransfer filesToTransfer) {
        filesToDownload.addAll(filesToTransfer.getFilesToDownload());
        filesToUpload.addAll(filesToTransfer.getFilesToUpload());
        filesToRemove.addAll(filesToTransfer.getFilesToRemove());
    }

    /**
     * Returns every LayerVector whose data_table_name is in the given list. Names with no matching
     * row are simply absent from the result.
     */
    @NonNull
    private List<LayerVector> loadLayersData(List<String> layersToDownload) throws MultimediaSyncFailedException {

        try {
            // The helper is reference counted by OpenHelperManager, so the releaseHelper in
            // finally must pair with this get on every path, including the SQLException one.
            MetaDatabaseHelper databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), MetaDatabaseHelper.class);
            Dao dao = databaseHelper.getDaoFor(LayerVector.class);
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            return where.in("data_table_name", layersToDownload).query();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MultimediaSyncFailedException();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Order matters. Removals run first, downloads next, then file counters are refreshed for
     * downloaded and removed surveys before any upload starts. Per-file errors are only printed
     * and leave the file in the remaining set, so one bad file never stops the others. The outcome
     * is cancel if stopped, success if nothing remains, and failure otherwise.
     */
    protected Result transferFiles(Set<AttachmentResponse> filesToUpload, Set<AttachmentResponse> filesToDownload, Set<RemovedAttachmentResponse> filesToRemove) {
        // Example: 3 downloads and 2 uploads give a total of 5. Downloads report indexes 1 to 3
        // and uploads 4 to 5, because currentFile is shared by both loops.
        int allFilesToTransfer = filesToUpload.size() + filesToDownload.size();
        int currentFile = 1;
        Set<AttachmentResponse> downloadedFiles = new HashSet<>();
        Set<AttachmentResponse> uploadedFiles = new HashSet<>();

        // Removals are not checked against isStopped, counted in the progress, or tracked as
        // remaining. They are applied in full on every call.
        for (RemovedAttachmentResponse removedAttachmentResponse : filesToRemove) {
            MultimediaRemover.removeParticularFile(
                    removedAttachmentResponse.getTableName(),
                    removedAttachmentResponse.getColumnName(),
                    removedAttachmentResponse.getObjectId(),
                    removedAttachmentResponse.getFilename()
            );
        }

        for (AttachmentResponse attachmentResponse : filesToDownload) {
            // Checked both before and after each file, so a stop request is noticed without
            // starting another transfer.
            if (isStopped()) {
                break;
            }
            updateOnProgress(SyncDirection.DOWNLOADING, allFilesToTransfer, currentFile++);
            boolean downloadSuccessful = false;
            try {
                downloadSuccessful = downloadFile(attachmentResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (downloadSuccessful) {
                downloadedFiles.add(attachmentResponse);
            }
            if (isStopped()) {
                break;
            }
        }
        // Runs after the download loop even when it ended on a stop, so counters match the files
        // that actually reached storage.
        updateMediaMetadata(downloadedFiles, filesToRemove);
        for (AttachmentResponse attachmentResponse : filesToUpload) {
            if (isStopped()) {
                break;
            }
            updateOnProgress(SyncDirection.UPLOADING, allFilesToTransfer, currentFile++);

            try {
                // uploadFile returns quietly when the local file is missing, so such an entry is
                // still counted as uploaded and leaves the pending list.
                uploadFile(attachmentResponse);
                deleteIfNecessaryAfterUpload(attachmentResponse);
                uploadedFiles.add(attachmentResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isStopped()) {
                break;
            }
        }

        // What remains is the starting set minus the successes; this is what the cancel and
        // failure exits persist for the next run.
        Set<AttachmentResponse> remainedToDownload = new HashSet<>(filesToDownload);
        remainedToDownload.removeAll(downloadedFiles);

        Set<AttachmentResponse> remainedToUpload = new HashSet<>(filesToUpload);
        remainedToUpload.removeAll(uploadedFiles);
        if (isStopped()) {
            return exitWithCancel(downloadedFiles.size(), uploadedFiles.size(), remainedToDownload, remainedToUpload);
        } else if (remainedToDownload.isEmpty() && remainedToUpload.isEmpty()) {
            return exitWithSuccess(downloadedFiles.size(), uploadedFiles.size());
        } else {
            return exitWithFailure(downloadedFiles.size(), uploadedFiles.size(), remainedToDownload, remainedToUpload);
        }
    }

    /**
     * Removes the uploaded file only when its layer asks for deletion after sync and the object id
     * has no geometry row left in the local database. A record that still exists keeps its
     * attachments.
     */
    private void deleteIfNecessaryAfterUpload(AttachmentResponse attachmentResponse) {
        if (attachmentResponse.isDeleteAfterUpload()
                && AMLDatabase.getInstance().getGeometryPkUid(attachmentResponse.getTableName(), attachmentResponse.getObjectId()) == null) {
            MultimediaRemover.removeParticularFile(
                    attachmentResponse.getTableName(),
                    attachmentResponse.getColumnName(),
                    attachmentResponse.getObjectId(),
                    attachmentResponse.getFilename()
            );
        }
    }

    /**
     * Recounts the files in storage for each affected survey and writes that count through
     * DatabaseHelper.updateFilesCounter. The key "table;column;object" deduplicates across both
     * loops, so a survey touched by five downloads and one removal is recounted once.
     */
    private void updateMediaMetadata(Set<AttachmentResponse> downloadedFiles, Set<RemovedAttachmentResponse> filesToRemove) {
        Set<String> surveys = new HashSet<>();
        for (AttachmentResponse file : downloadedFiles) {
            String key = file.getTableName() + ";" + file.getColumnName() + ";" + file.getObjectId();
            if (!surveys.contains(key)) {
                List<File> files = MultimediaStorage.getInstance().loadFilesFromStorageForSurvey(file.getTableName(), file.getColumnName(), file.getObjectId());
                AMLDatabase amlDatabase = AMLDatabase.getInstance();
                DatabaseHelper.updateFilesCounter(amlDatabase, file.getTableName(), file.getColumnName(), file.getObjectId(), files.size());
                surveys.add(key);
            }
        }

        for (RemovedAttachmentResponse file : filesToRemove) {
            String key = file.getTableName() + ";" + file.getColumnName() + ";" + file.getObjectId();
            if (!surveys.contains(key)) {
                List<File> files = MultimediaStorage.getInstance().loadFilesFromStorageForSurvey(file.getTableName(), file.getColumnName(), file.getObjectId());
                AMLDatabase amlDatabase = AMLDatabase.getInstance();
                DatabaseHelper.updateFilesCounter(amlDatabase, file.getTableName(), file.getColumnName(), file.getObjectId(), files.size());
                surveys.add(key);
            }

        }

    }

    protected void uploadFile(AttachmentResponse attachmentResponse) throws IOException {

        // The local file is looked up in the survey's multimedia directory, using the same table,
        // column and object layout that downloads write to.
        File multimediaDirForSurvey = MultimediaStorage.getInstance().getMultimediaDirForSurvey(
                attachmentResponse.getTableName(),
                attachmentResponse.getColumnName(),
                attachmentResponse.getObjectId()
        );

        File localFile = new File(multimediaDirForSurvey, attachmentResponse.getFilename());
        if (!localFile.exists()) return;

        // The file is sent as the "attachment" multipart part, with the media type set by
        // setMediaType. Table, column, object id and created date go as plain-text parts.
        RequestBody body = RequestBody.create(MediaType.parse(attachmentResponse.getMediaType()), localFile);
        MultipartBody.Part multiPart = MultipartBody.Part.createFormData("attachment", attachmentResponse.getFilename(), body);
        Response<BasicResponse> response = webgisMultimediaRestService.addAttachmentToAttributeTable(
                prepareAuthHeader(),
                RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachmentResponse.getTableName()),
                RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachmentResponse.getColumnName()),
                RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachmentResponse.getObjectId()),
                multiPart,
                RequestBody.create(MediaType.parse(FilePickerTypes.TXT.getDefaultMime()), attachmentResponse.getCreatedDate())).execute();

        // A transport-level success is not enough. The body must be present and report isSuccess,
        // otherwise the details are logged and an IOException marks this file as not uploaded.
        if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
            logAllTheThings(attachmentResponse);
            logAllTheThings(response);
            throw new IOException("Can't upload file");
        }
    }

    protected void logAllTheThings(AttachmentResponse attachmentResponse) {
        Log.d(TAG, "attachmentRequest: " + attachmentResponse.toString());
    }

    /**
     * Returns true only when the whole body was copied into the survey directory. It returns false
     * when the worker stopped, and throws IOException on a bad response or a filename that would
     * land outside the directory.
     */
    protected boolean downloadFile(AttachmentResponse attachmentResponse) throws IOException {
        Response<ResponseBody> response = webgisMultimediaRestService.getAttachmentFile(
                prepareAuthHeader(),
                attachmentResponse.getId()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            logAllTheThings(attachmentResponse);
            logAllTheThings(response);
            throw new IOException("Can't download file");
        }
        File multimediaDirForSurvey = MultimediaStorage.getInstance().getMultimediaDirForSurvey(
                attachmentResponse.getTableName(),
                attachmentResponse.getColumnName(),
                attachmentResponse.getObjectId()
        );

        // The stop check comes after the request but before the directory is created, so a
        // cancelled run does not write a partial file.
        if (isStopped()) {
            return false;
        }

        if (!multimediaDirForSurvey.exists()) {
            // The mkdirs result is not checked; a failure to create the directory surfaces as an
            // error from the copy.
            multimediaDirForSurvey.mkdirs();
        }
        File targetFile = new File(multimediaDirForSurvey, attachmentResponse.getFilename());
        // The filename comes from the server response, so the resolved target is checked to stay
        // inside the survey directory.
        if (!isInsideDir(multimediaDirForSurvey, targetFile)) {
            logAllTheThings(attachmentResponse);
            throw new IOException("Can't download file");
        }
        // The copy takes the worker itself, and its boolean result becomes the method's result.
        return WorkerAwareStreamToFileCopy.copy(response.body(), targetFile, this);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The trailing
     * separator stops a sibling with a longer name from matching. For example, dir /a/b and file
     * /a/bc/x give prefix "/a/b/", which does not match, while "../x" resolves to /a/x and is
     * rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Local files not already on the server, minus anything the server reports as removed. Removed
     * entries are converted to a plain attachment so they compare equal to the local entries in
     * the set.
     */
    protected Set<AttachmentResponse> prepareFilesToUpload(Set<AttachmentResponse> webgisFiles, Set<AttachmentResponse> localFiles, Set<RemovedAttachmentResponse> removedFiles) {
        Set<AttachmentResponse> filesToUpload = new HashSet<>(localFiles);
        filesToUpload.removeAll(webgisFiles);
        //removed files
        for (RemovedAttachmentResponse removedAttachmentResponse : removedFiles) {
            filesToUpload.remove(RemovedAttachmentResponse.createGeneralAttachment(removedAttachmentResponse));
        }
        return filesToUpload;
    }

    /**
     * Server attachments that are not yet in local storage; equality is whatever
     * AttachmentResponse defines.
     */
    protected Set<AttachmentResponse> prepareFilesToDownload(Set<AttachmentResponse> webgisFiles, Set<AttachmentResponse> localFiles) {
        Set<AttachmentResponse> filesToDownload = new HashSet<>(webgisFiles);

        filesToDownload.removeAll(localFiles);


        return filesToDownload;
    }

    /**
     * Scans local storage for each layer's data table and all of its monitoring tables. Each file
     * is tagged with that table's delete-after-sync flag and the media type from its attributes. A
     * stop request returns a partial set, which doWork then discards at its next amIRunning check.
     */
    protected Set<AttachmentResponse> getLocalState(List<LayerVector> layersToSync, List<LayerVector> layersToUpload) {
        Set<AttachmentResponse> files = new HashSet<>();
        List<LayerVector> allLayers = new ArrayList<>(layersToSync);
        allLayers.addAll(layersToUpload);
        for (LayerVector layerVector : allLayers) {
            queryForLocalState(files, layerVector.getDataTableName(), layerVector.isDeleteDataAfterSync(), layerVector.getAttributes());
            for (LayerVectorMonit layerVectorMonit : layerVector.getMonitorings()) {
                queryForLocalState(files, layerVectorMonit.getMonitTableName(), layerVectorMonit.isDeleteDataAfterSync(), layerVectorMonit.getAttributes());
            }
            if (isStopped()) {
                break;
            }
        }
        return files;
    }

    /**
     * deleteDataAfterSync is a boxed Boolean passed through unchanged to the attachment.
     */
    private void queryForLocalState(Set<AttachmentResponse> files, String tableName, Boolean deleteDataAfterSync, Collection<? extends GenericAttribute> attributes) {

        // Every stored file for the table becomes an attachment through
        // AttachmentResponse.convertFile, so table, column and object id come from the file's
        // location.
        for (File localLayerFile : MultimediaStorage.getInstance().loadFilesFromStorageForLayer(tableName)) {
            AttachmentResponse attachmentResponse = AttachmentResponse.convertFile(localLayerFile);
            setMediaType(attachmentResponse, attributes);
            attachmentResponse.setDeleteAfterUpload(deleteDataAfterSync);
            files.add(attachmentResponse);
            if (isStopped()) {
                break;
            }
        }
    }

    /**
     * Makes one list request for each data table and monitoring table of the sync and download
     * layers. Any failure, including the IOException from a rejected response, becomes
     * MultimediaSyncFailedException, so a partial server view is never used.
     */
    protected Pair<Set<AttachmentResponse>, Set<RemovedAttachmentResponse>> getWebgisState(List<LayerVector> layersToSync, List<LayerVector> layersToDownload) throws MultimediaSyncFailedException {
        Set<AttachmentResponse> webgisAttachments = new HashSet<>();
        Set<RemovedAttachmentResponse> removedAttachments = new HashSet<>();
        try {
            List<LayerVector> allLayers = new ArrayList<>(layersToSync);
            allLayers.addAll(layersToDownload);
            for (LayerVector layerVector : allLayers) {
                queryForWebgisState(webgisAttachments, removedAttachments, layerVector.getDataTableName(), layerVector.getAttributes());
                for (LayerVectorMonit layerVectorMonit : layerVector.getMonitorings()) {
                    queryForWebgisState(webgisAttachments, removedAttachments, layerVectorMonit.getMonitTableName(), layerVectorMonit.getAttributes());
                }

                if (isStopped()) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MultimediaSyncFailedException();
        }

        return new Pair<>(webgisAttachments, removedAttachments);
    }

    /**
     * Server attachments get their media type from the layer's attributes here, so uploads and
     * downloads carry the same type.
     */
    protected void queryForWebgisState(Set<AttachmentResponse> webgisAttachments, Set<RemovedAttachmentResponse> removedAttachments, String tableName, Collection<? extends GenericAttribute> attributes) throws IOException {
        Response<ExtendedAttachmentListResponse> response = webgisMultimediaRestService.getAttachmentListForAttributeTable(
                prepareAuthHeader(),
                new AttrTableAttachmentTableRequestBody(tableName)
        ).execute();

        // The same three-part success test as uploads. A failed listing aborts the whole state
        // query instead of skipping the table.
        if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
            Log.d(TAG, "attachmentRequest: " + tableName);
            logAllTheThings(response);
            throw new IOException("Can't retrieve state from WebGis");
        } else {
            for (AttachmentResponse attachmentResponse : response.body().getAttachments()) {
                setMediaType(attachmentResponse, attributes);
                webgisAttachments.add(attachmentResponse);
                if (isStopped()) {
                    break;
                }
            }
            for (RemovedAttachmentResponse removedAttachmentResponse : response.body().getRemovedAttachments()) {
                removedAttachments.add(removedAttachmentResponse);
                if (isStopped()) {
                    break;
                }
            }
        }
    }

    /**
     * Uses the first attribute whose column name matches, ignoring case. PHOTO, MOVIE and RECORD
     * map to the default MIME of the matching picker type, and any other attribute type sets null.
     * With no matching attribute, the media type is left unchanged.
     */
    protected void setMediaType(AttachmentResponse attachmentResponse, Collection<? extends GenericAttribute> attributes) {
        for (GenericAttribute attribute : attributes) {
            if (attachmentResponse.getColumnName().equalsIgnoreCase(attribute.getColumnName())) {
                String mediaType = null;
                switch (attribute.getTypeEnum()) {
                    case PHOTO:
                        mediaType = FilePickerTypes.PHOTOS.getDefaultMime();
                        break;
                    case MOVIE:
                        mediaType = FilePickerTypes.MOVIES.getDefaultMime();
                        break;
                    case RECORD:
                        mediaType = FilePickerTypes.RECORDS.getDefaultMime();
                        break;
                }
                attachmentResponse.setMediaType(mediaType);
                break;
            }
        }
    }


    /**
     * The token is read on every call, so a token refreshed during a long run is used for the
     * following requests.
     */
    private String prepareAuthHeader() {
        return "Bearer " + WebgisPersister.getToken(getApplicationContext());
    }

    /**
     * Reading the error body may throw, for example when no body is present; that is printed and
     * the remaining log lines still run.
     */
    protected void logAllTheThings(Response<?> response) {
        if (response == null) {
            Log.d(TAG, "response == null");
            return;
        }
        Log.d(TAG, "response.isSuccessful(): " + response.isSuccessful());
        Log.d(TAG, "response.code(): " + response.code());
        Log.d(TAG, "response.message(): " + response.message());
        try {
            Log.d(TAG, "response.errorBody(): " + response.errorBody().string());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "response.errorBody(): " + response.raw());
    }

    /**
     * The last state is stored before the notification is posted, so getForegroundInfoAsync always
     * rebuilds the notification that is currently on screen.
     */
    protected void updateOnProgress(SyncDirection syncDirection, int allFiles, int currentFile) {
        setLastState(syncDirection, allFiles, currentFile);
        setForegroundAsync(createForegroundInfo(syncDirection, allFiles, currentFile));
        setProgressAsync(new Data.Builder()
                .putInt(PROGRESS_ALL_FILES_COUNTER, allFiles)
                .putInt(PROGRESS_CURRENT_FILE, currentFile)
                .build());
    }

    /**
     * Builds the ongoing notification with a cancel action backed by WorkManager's cancel intent
     * for this work id. On Android O and later the channel must exist before the notification is
     * posted, so it is created on every call.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo(SyncDirection syncDirection, int allFiles, int currentFile) {
        Context context = getApplicationContext();
        // This PendingIntent can be used to cancel the worker
        PendingIntent intent = WorkManager
                .getInstance(context)
                .createCancelPendingIntent(getId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        String description = "";
        switch (syncDirection) {
            case PREPARING:
                description = context.getString(R.string.satmonitor_multimedia_sync_notification_loading);
                break;
            case DOWNLOADING:
                description = context.getString(R.string.satmonitor_multimedia_sync_notification_description_download);
                break;
            case UPLOADING:
                description = context.getString(R.string.satmonitor_multimedia_sync_notification_description_upload);
                break;

        }

        // Priority applies only below Android O; from O on the channel importance set in
        // createChannel takes over.
        int importance = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? NotificationCompat.PRIORITY_LOW
                : NotificationCompat.PRIORITY_MAX;


        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setPriority(importance)
                .setContentTitle(context.getString(R.string.satmonitor_multimedia_sync_notification_title))
                .setContentText(description)
                .setProgress(allFiles, currentFile, SyncDirection.PREPARING.equals(syncDirection))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setOngoing(true)
                .addAction(R.drawable.ic_action_cancel, context.getString(R.string.cancel), intent)
                .build();
        return new ForegroundInfo(NOTIFICATION_STATUS_ID, notification);
    }


    /**
     * Clears the persisted pending lists, including pending removals. The result notification is
     * posted only when at least one file moved, but the result Data is always recorded.
     */
    protected Result exitWithSuccess(int downloadedFiles, int uploadedFiles) {
        WebgisMultimediaSyncStatusPersister.clearFilesToTransfer();
        if(downloadedFiles > 0 || uploadedFiles > 0) {
            int importance = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    ? NotificationCompat.PRIORITY_LOW
                    : NotificationCompat.PRIORITY_MAX;

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setPriority(importance)
                    .setContentTitle(getApplicationContext().getString(R.string.satmonitor_multimedia_sync_result_notification_success_title))
                    .setContentText(WebgisMediaSyncSummaryTextCreator.createText(
                            getApplicationContext(),
                            false,
                            WebgisMultimediaSyncWorkerEndState.SUCCESS,
                            downloadedFiles,
                            uploadedFiles,
                            0,
                            0

                            )
                    )
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .build();
            notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);
        }
        return Result.success(prepareResultData(WebgisMultimediaSyncWorkerEndState.SUCCESS, downloadedFiles, uploadedFiles, new HashSet<>(), new HashSet<>()));
    }

    /**
     * Saves only what remains to download and upload, reporting it as cancelled. The returned
     * Result is a failure, so WorkManager does not count a cancelled run as successful.
     */
    protected Result exitWithCancel(int downloadedFiles, int uploadedFiles, Set<AttachmentResponse> remainedToDownload, Set<AttachmentResponse> remainedToUpload) {
        try {
            // Persisting failures are only printed, so the worker still posts its notification and
            // returns a result.
            WebgisMultimediaSyncStatusPersister.putFilesToTransfer(new FilesToTransfer(remainedToDownload, remainedToUpload));
        } catch (MultimediaSyncFailedException e) {
            e.printStackTrace();
        }
        int importance = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? NotificationCompat.PRIORITY_LOW
                : NotificationCompat.PRIORITY_MAX;

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setPriority(importance)
                .setContentTitle(getApplicationContext().getString(R.string.satmonitor_multimedia_sync_result_notification_cancelled_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(WebgisMediaSyncSummaryTextCreator.createText(
                                        getApplicationContext(),
                                        false,
                                        WebgisMultimediaSyncWorkerEndState.CANCELLED,
                                        downloadedFiles,
                                        uploadedFiles,
                                        remainedToDownload.size(),
                                        remainedToUpload.size()
                                        )
                                )
                )
                .setSmallIcon(R.drawable.ic_stat_notify)
                .build();
        notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);
        return Result.failure(prepareResultData(WebgisMultimediaSyncWorkerEndState.CANCELLED, downloadedFiles, uploadedFiles, remainedToDownload, remainedToUpload));
    }

    /**
     * Same as exitWithCancel apart from the title and the FAILED end state, which callers read
     * back from the persisted result.
     */
    protected Result exitWithFailure(int downloadedFiles, int uploadedFiles, Set<AttachmentResponse> remainedToDownload, Set<AttachmentResponse> remainedToUpload) {
        try {
            WebgisMultimediaSyncStatusPersister.putFilesToTransfer(new FilesToTransfer(remainedToDownload, remainedToUpload));
        } catch (MultimediaSyncFailedException e) {
            e.printStackTrace();
        }
        int importance = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? NotificationCompat.PRIORITY_LOW
                : NotificationCompat.PRIORITY_MAX;

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setPriority(importance)
                .setContentTitle(getApplicationContext().getString(R.string.satmonitor_multimedia_sync_result_notification_failure_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(WebgisMediaSyncSummaryTextCreator.createText(
                                        getApplicationContext(),
                                        false,
                                        WebgisMultimediaSyncWorkerEndState.FAILED,
                                        downloadedFiles,
                                        uploadedFiles,
                                        remainedToDownload.size(),
                                        remainedToUpload.size()
                                        )
                                )
                )
                .setSmallIcon(R.drawable.ic_stat_notify)
                .build();
        notificationManager.notify(NOTIFICATION_FAILURE_ID, notification);

        return Result.failure(prepareResultData(WebgisMultimediaSyncWorkerEndState.FAILED, downloadedFiles, uploadedFiles, remainedToDownload, remainedToUpload));
    }

    /**
     * The end time is written once into Data and then read back, so the returned Data and the
     * persisted WebgisMultimediaSyncResult carry the same timestamp.
     */
    private Data prepareResultData(WebgisMultimediaSyncWorkerEndState endState, int downloadedFiles, int uploadedFiles, Set<AttachmentResponse> remainedToDownload, Set<AttachmentResponse> remainedToUpload) {
        Data data = new Data.Builder()
                .putLong(RESULT_END_TIME, System.currentTimeMillis())
                .putInt(RESULT_DOWNLOADED_NUMBER, downloadedFiles)
                .putInt(RESULT_UPLOADED_NUMBER, uploadedFiles)
                .putInt(RESULT_REMAINED_TO_DOWNLOAD, remainedToDownload.size())
                .putInt(RESULT_REMAINED_TO_UPLOAD, remainedToUpload.size())
                .build();

        // The remaining sets themselves are persisted, not just their sizes, so later code can
        // list what is still pending.
        WebgisMultimediaSyncStatusPersister.putResult(getApplicationContext(), new WebgisMultimediaSyncResult(
                endState,
                data.getLong(RESULT_END_TIME, 0),
                downloadedFiles,
                uploadedFiles,
                remainedToDownload,
                remainedToUpload
        ));
        return data;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        CharSequence name = getApplicationContext().getString(R.string.satmonitor_multimedia_sync_notification_name);
        String description = getApplicationContext().getString(R.string.satmonitor_multimedia_sync_notification_description);
        // Low channel importance keeps progress updates from making sound or popping up on Android
        // O and later.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);
    }


    /**
     * WorkManager may ask for foreground info before or between progress updates. It gets a
     * notification built from the last recorded state, which is PREPARING with -1 counters before
     * the first update.
     */
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            ForegroundInfo foregroundInfo = createForegroundInfo(lastState_syncDirection, lastState_allFiles, lastState_currentFile);
            completer.set(foregroundInfo);
            return null;
        });

    }

    /**
     * These fields are written from doWork's thread and read in the future callback, with no
     * synchronisation in this class.
     */
    private void setLastState(SyncDirection syncDirection, int allFiles, int currentFile) {
        lastState_syncDirection = syncDirection;
        lastState_allFiles = allFiles;
        lastState_currentFile = currentFile;
    }


}
