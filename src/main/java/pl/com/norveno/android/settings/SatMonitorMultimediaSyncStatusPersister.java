/*
 * Keeps multimedia sync state across runs in two places. The last outcome goes to a private
 * SharedPreferences file as an end-state name plus time and four counts. Pending transfer lists go
 * as JSON arrays into three files under a directory of the current project. putFilesToTransfer and
 * getFilesToTransfer work as a pair: a category with no entries has no file, and a missing file
 * reads back as an empty set. clearFilesToTransfer removes the whole directory, which the next
 * path lookup creates again.
 */
package pl.com.norveno.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.webgis.WebgisMultimediaSyncResult;
import pl.com.norveno.android.services.webgis.multimedia.FilesToTransfer;
import pl.com.norveno.android.services.webgis.multimedia.WebgisMultimediaSyncWorkerEndState;
import pl.com.norveno.android.services.webgis.multimedia.exceptions.MultimediaSyncFailedException;
import pl.com.norveno.android.services.webgis.multimedia.model.AttachmentResponse;
import pl.com.norveno.android.services.webgis.multimedia.model.RemovedAttachmentResponse;

public class SatMonitorMultimediaSyncStatusPersister {

    /**
     * Preferences file name; its text differs from the class name, and changing it makes results
     * already stored unreachable.
     */
    private static final String NAME = "SatMonitorMultimediaSyncResultPersister";
    private static final String RESULT_END_STATE = "result_end_state";
    private static final String RESULT_END_TIME = "result_end_time";
    private static final String RESULT_DOWNLOADED_NUMBER = "result_downloaded_number";
    private static final String RESULT_UPLOADED_NUMBER = "result_uploaded_number";
    private static final String RESULT_REMAINED_TO_DOWNLOAD = "result_remained_to_download";
    private static final String RESULT_REMAINED_TO_UPLOAD = "result_remained_to_upload";

    /**
     * All six values go through one editor and are saved with apply, so the write is queued and
     * the method returns before it reaches disk.
     */
    public static void putResult(Context context, WebgisMultimediaSyncResult result){
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putString(RESULT_END_STATE, result.endState.toString())
                .putLong(RESULT_END_TIME, result.resultEndTime)
                .putInt(RESULT_DOWNLOADED_NUMBER, result.resultDownloadedNumber)
                .putInt(RESULT_UPLOADED_NUMBER, result.resultUploadedNumber)
                .putInt(RESULT_REMAINED_TO_DOWNLOAD, result.resultRemainedToDownload)
                .putInt(RESULT_REMAINED_TO_UPLOAD, result.resultRemainedToUpload)
                .apply();
    }

    public static WebgisMultimediaSyncResult getResult(Context context){
        SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // A missing end state means no result was ever saved, and null is returned. The state is
        // stored as the enum constant name and read back with valueOf, so renaming a constant
        // makes valueOf throw for data already stored.
        String endState = sp.getString(RESULT_END_STATE, null);
        if (endState == null) {
            return null;
        }
        return new WebgisMultimediaSyncResult(WebgisMultimediaSyncWorkerEndState.valueOf(endState),
                sp.getLong(RESULT_END_TIME, 0L),
                sp.getInt(RESULT_DOWNLOADED_NUMBER, 0),
                sp.getInt(RESULT_UPLOADED_NUMBER, 0),
                sp.getInt(RESULT_REMAINED_TO_DOWNLOAD, 0),
                sp.getInt(RESULT_REMAINED_TO_UPLOAD, 0));
    }

    public static void putFilesToTransfer(FilesToTransfer filesToTransfer) throws MultimediaSyncFailedException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // All three old files are deleted first, so a category that is now empty leaves no
            // file and getFilesToTransfer reads it as empty rather than as stale entries.
            if(getFileToDownload().exists()) {
                FileHelper.justDeleteItProperly(getFileToDownload());
            }
            if(getFileToUpload().exists()) {
                FileHelper.justDeleteItProperly(getFileToUpload());
            }
            if(getFileToRemove().exists()) {
                FileHelper.justDeleteItProperly(getFileToRemove());
            }
            if(!filesToTransfer.getFilesToDownload().isEmpty()) {
                // Each collection is written as a JSON array, which getFilesToTransfer reads back
                // as the matching array type.
                objectMapper.writeValue(getFileToDownload(), filesToTransfer.getFilesToDownload().toArray());
            }
            if(!filesToTransfer.getFilesToUpload().isEmpty()) {
                objectMapper.writeValue(getFileToUpload(), filesToTransfer.getFilesToUpload().toArray());
            }
            if(!filesToTransfer.getFilesToRemove().isEmpty()) {
                objectMapper.writeValue(getFileToRemove(), filesToTransfer.getFilesToRemove().toArray());
            }
        } catch (IOException e) {
            // The IOException is printed and replaced by a MultimediaSyncFailedException without a
            // cause.
            e.printStackTrace();
            throw new MultimediaSyncFailedException();
        }
    }

    public static FilesToTransfer getFilesToTransfer() throws MultimediaSyncFailedException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Set<AttachmentResponse> filesToDownload =
                    getFileToDownload().exists() ? new HashSet<>(Arrays.asList(objectMapper.readValue(getFileToDownload(), AttachmentResponse[].class))) : new HashSet<>();
            Set<AttachmentResponse> filesToUpload =
                    getFileToUpload().exists() ?  new HashSet<>(Arrays.asList(objectMapper.readValue(getFileToUpload(), AttachmentResponse[].class))) : new HashSet<>();
            Set<RemovedAttachmentResponse> filesToRemove =
                    getFileToRemove().exists() ?  new HashSet<>(Arrays.asList(objectMapper.readValue(getFileToRemove(), RemovedAttachmentResponse[].class))) : new HashSet<>();

            return new FilesToTransfer(filesToDownload, filesToUpload,filesToRemove);

        } catch (IOException e) {
            e.printStackTrace();
            throw new MultimediaSyncFailedException();
        }
    }

    private static File getFileToUpload(){
        return new File(getStorageDir(), "filesToUpload.json");
    }

    private static File getFileToDownload(){
        return new File(getStorageDir(), "filesToDownload.json");
    }

    private static File getFileToRemove() { return new File(getStorageDir(), "filesToRemove.json");}

    /**
     * The directory is projectsPath/currentProjectName/sat_media_sync_data, so each project keeps
     * its own pending lists; mkdirs recreates it on any lookup where it is absent.
     */
    private static File getStorageDir() {
        File file = new File(new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance()
                .getCurrentProjectName()), "sat_media_sync_data");
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    public static void clearFilesToTransfer() {
        // Removes the directory with all three files at once; the next call of any path helper
        // creates an empty directory again.
        FileHelper.justDeleteItProperly(getStorageDir());
    }
}
