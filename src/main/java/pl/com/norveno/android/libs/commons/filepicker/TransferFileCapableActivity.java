/*
 * Serves as a base activity that carries the pick, permission and transfer flow around the upload
 * and download screens. It holds three pieces of state: the file waiting to be uploaded, the
 * request code to use after a download, and a Uri parked during a permission request. These are
 * set through the persistence interfaces and written to the saved-state Bundle, so they survive
 * recreation while another app or a dialog is in front. In onActivityResult, a chosen upload
 * destination launches UploadFileToUriActivity with the stored file. A chosen download source,
 * once access is confirmed, launches DownloadFileFromUriActivity into the external cache dir. When
 * permission must first be requested, onRequestPermissionsResult resumes the download with the
 * parked Uri.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class TransferFileCapableActivity extends AppCompatActivity implements FileToUploadPersistence,
        DownloadedFileActionPersistence, PersistedFileUriDuringPermissionRequestHandler {

    /**
     * These are the Bundle keys for the three state fields.
     */
    private static final String REQUEST_CODE_AFTER_DOWNLOAD = "request_code_after_download";
    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    private static final String PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY =
            "persisted_file_uri_during_permission_request_key";

    /**
     * The file to upload once the user picks a destination. It is set by setFileToUpload and
     * cleared after the upload activity is launched.
     */
    private File fileToSave;
    /**
     * The request code under which the download result comes back to this activity. It is unboxed
     * when the download is launched, so it must be set first, and it is reset to null afterwards.
     */
    private Integer requestCodeAfterDownload;
    /**
     * The Uri picked for download that is kept while the permission dialog is up. It is saved in
     * instance state because the activity may be recreated before the answer arrives.
     */
    private Uri persistedFileUriDuringPermissionRequest;

    public TransferFileCapableActivity() {
        this.fileToSave = null;
        this.requestCodeAfterDownload = null;
        this.persistedFileUriDuringPermissionRequest = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field is restored only if its key is present, because onSaveInstanceState writes
        // only non-null fields. An absent key leaves the field null. The file is stored as its
        // absolute path.
        if (savedInstanceState != null && savedInstanceState.containsKey(FILE_TO_SAVE_NAME)) {
            this.fileToSave = new File(savedInstanceState.getString(FILE_TO_SAVE_NAME));
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(REQUEST_CODE_AFTER_DOWNLOAD)) {
            this.requestCodeAfterDownload = savedInstanceState.getInt(REQUEST_CODE_AFTER_DOWNLOAD);
        }
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY)) {
            this.persistedFileUriDuringPermissionRequest =
                    savedInstanceState.getParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are left out of the Bundle, so onCreate's containsKey checks can tell
        // "unset" apart from a value.
        if (this.fileToSave != null) {
            outState.putString(FILE_TO_SAVE_NAME, this.fileToSave.getAbsolutePath());
        }
        if (this.requestCodeAfterDownload != null) {
            outState.putInt(REQUEST_CODE_AFTER_DOWNLOAD, this.requestCodeAfterDownload);
        }
        if (this.persistedFileUriDuringPermissionRequest != null) {
            outState.putParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY,
                    this.persistedFileUriDuringPermissionRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Here data.getData() is the destination the user picked. This branch needs fileToSave to
        // have been set beforehand and data to be non-null.
        if (requestCode == UploadFileToUriActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            //perform intent to save file in destination
            Intent uploadFileIntent = new Intent(this, UploadFileToUriActivity.class);
            // The source is sent as a path string and the destination as a Uri, which are the
            // types UploadFileToUriActivity.prepareParams reads.
            uploadFileIntent.putExtra(UploadFileToUriActivity.SOURCE_KEY, this.fileToSave.getAbsolutePath());
            uploadFileIntent.putExtra(UploadFileToUriActivity.DESTINATION_KEY, data.getData());
            startActivity(uploadFileIntent);
            // Clearing the file after starting the upload keeps a later destination result from
            // sending the same file again.
            this.fileToSave = null;
        }
        // DownloadFileFromUriActivity.REQUEST_CODE serves both as the pick request code and the
        // permission request code. If permission is still missing, the download is deferred to
        // onRequestPermissionsResult using the persisted Uri.
        if (requestCode == DownloadFileFromUriActivity.REQUEST_CODE && resultCode == RESULT_OK &&
                data != null && data.getData() != null
                && FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this,
                data.getData(), DownloadFileFromUriActivity.REQUEST_CODE)) {
            // This runs only when the helper reports that access is already available. Otherwise
            // the flow continues in onRequestPermissionsResult.
            autoDownloadFile(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (DownloadFileFromUriActivity.REQUEST_CODE == requestCode) {
            // Every entry must be PERMISSION_GRANTED. An empty grantResults array leaves this flag
            // true.
            boolean permissionResultOK = true;
            for (int grantResultCode : grantResults) {
                if (grantResultCode != PackageManager.PERMISSION_GRANTED) {
                    permissionResultOK = false;
                    break;
                }
            }
            if (permissionResultOK) {
                // The Uri is read first and cleared only after the download has been launched. On
                // denial it is not cleared.
                autoDownloadFile(getPersistedFileUri());
                clearPersistedFileUri();
            } else {
                Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the destination as a file in the external cache dir, named after the Uri's extracted
     * file name with illegal characters replaced by "_". It then starts the download so that the
     * result returns here under requestCodeAfterDownload. That code is used for one download only
     * and then cleared.
     */
    private void autoDownloadFile(Uri downloadedFileUri) {
        Intent downloadFileIntent = new Intent(this, DownloadFileFromUriActivity.class);
        downloadFileIntent.putExtra(DownloadFileFromUriActivity.SOURCE_KEY, downloadedFileUri);
        File result = new File(getExternalCacheDir(), FileHelper
                .replaceIllegalCharsFromFileName(FilePickerHelper.extractFileNameFromUri(
                        getContentResolver(), downloadedFileUri), "_"));
        downloadFileIntent.putExtra(DownloadFileFromUriActivity.DESTINATION_KEY, result.getAbsolutePath());
        startActivityForResult(downloadFileIntent, requestCodeAfterDownload);
        requestCodeAfterDownload = null;
    }

    @Override
    public void setFileToUpload(File fileToUpload) {
        this.fileToSave = fileToUpload;
    }

    @Override
    public void setRequestCodeAfterFileDownload(Integer requestCode) {
        // Must be called with a non-null code before any download starts, because autoDownloadFile
        // unboxes it.
        this.requestCodeAfterDownload = requestCode;
    }

    @Override
    public void persistFileUri(Uri fileUri) {
        this.persistedFileUriDuringPermissionRequest = fileUri;
    }

    @Override
    public Uri getPersistedFileUri() {
        return this.persistedFileUriDuringPermissionRequest;
    }

    @Override
    public void clearPersistedFileUri() {
        this.persistedFileUriDuringPermissionRequest = null;
    }
}
