/*
 * Base activity that holds an OrmLite helper for its lifetime and coordinates file upload and
 * download through picker activities. The helper comes from OpenHelperManager in onCreate, is
 * handed out by getHelper and is released in onDestroy; the created and destroyed flags reject use
 * outside that window. Three values are kept across recreation in the instance state bundle: the
 * file to upload, the request code for the download result, and a URI held while a permission is
 * requested. They are set through the persistence interfaces and consumed in onActivityResult and
 * onRequestPermissionsResult, which start UploadFileToUriActivity or DownloadFileFromUriActivity.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadedFileActionPersistence;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FileToUploadPersistence;
import pl.com.norveno.android.libs.commons.filepicker.PersistedFileUriDuringPermissionRequestHandler;
import pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * H is the concrete helper type that getHelper returns after an unchecked cast.
 */
public abstract class TaxusOrmLiteActivity<H extends OrmLiteSqliteOpenHelper> extends AppCompatActivity implements FileToUploadPersistence, DownloadedFileActionPersistence, PersistedFileUriDuringPermissionRequestHandler {
    /**
     * Bundle keys for the three values saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    private static final String REQUEST_CODE_AFTER_DOWNLOAD = "request_code_after_download";
    private static final String PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY = "persisted_file_uri_during_permission_request_key";

    /**
     * Helper obtained for this activity.
     */
    private volatile H helper;

    /**
     * If a {@link #onCreate(android.os.Bundle)} was called or not.
     */
    private volatile boolean created = false;

    /**
     * If a {@link #onDestroy()} was called or not.
     */
    private volatile boolean destroyed = false;

    /**
     * Source file for the next upload. It is set by setFileToUpload and cleared once the upload
     * activity has been started.
     */
    private File fileToSave = null;

    /**
     * Request code passed to startActivityForResult for the download, set by
     * setRequestCodeAfterFileDownload.
     */
    private Integer requestCodeAfterDownload = null;

    /**
     * URI picked for download while file access permission is being asked for, read back in
     * onRequestPermissionsResult.
     */
    private Uri persistedFileUriDuringPermissionRequest = null;

    /**
     * Get a helper for this action.
     */
    public H getHelper() {
        // A null helper while the activity is alive, for example after a subclass called
        // releaseHelper, leads to a fresh fetch.
        if (helper == null) {
            if (!created) {
                throw new IllegalStateException("A call has not been made to onCreate() " + "yet so the helper is null");
            } else if (destroyed) {
                throw new IllegalStateException("A call to onDestroy has already been made " + "and the helper cannot be used after that point");
            } else {
                helper = getHelperInternal(this);
                return helper;
            }
        } else {
            return helper;
        }
    }

    /**
     * Get a connection source for this action.
     */
    public ConnectionSource getConnectionSource() {
        return getHelper().getConnectionSource();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is obtained before super.onCreate, so getHelper already works while
        // super.onCreate runs.
        if (helper == null) {
            helper = getHelperInternal(this);
            created = true;
        }
        super.onCreate(savedInstanceState);

        // Rebuilds the upload file from the absolute path saved in onSaveInstanceState.
        if(savedInstanceState != null && savedInstanceState.containsKey(FILE_TO_SAVE_NAME)) {
            fileToSave = new File(savedInstanceState.getString(FILE_TO_SAVE_NAME));
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(REQUEST_CODE_AFTER_DOWNLOAD)) {
            this.requestCodeAfterDownload = savedInstanceState.getInt(REQUEST_CODE_AFTER_DOWNLOAD);
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY)) {
            this.persistedFileUriDuringPermissionRequest = savedInstanceState.getParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so on restore a missing key leaves the field null.
        if(fileToSave != null) {
            outState.putString(FILE_TO_SAVE_NAME, fileToSave.getAbsolutePath());
        }

        if(requestCodeAfterDownload != null) {
            outState.putInt(REQUEST_CODE_AFTER_DOWNLOAD, requestCodeAfterDownload);
        }

        if(persistedFileUriDuringPermissionRequest != null) {
            outState.putParcelable(PERSISTED_FILE_URI_DURING_PERMISSION_REQUEST_KEY, persistedFileUriDuringPermissionRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper through OpenHelperManager, which counts its users. The activity is
        // then marked destroyed so any later getHelper call throws.
        releaseHelper(helper);
        destroyed = true;
    }

    /**
     * Release the helper that was previously returned by a call to {@link #getHelperInternal(Context)} or a
     * call to {@link #getHelper()}. This call will use {@link OpenHelperManager#releaseHelper()}.
     */
    protected void releaseHelper(H helper) {
        // A null helper means nothing was acquired, so the manager's count is left unchanged.
        if (helper != null) {
            OpenHelperManager.releaseHelper();
        }
        this.helper = null;
    }

    /**
     * Called internally to get a helper object. This will call
     * {@link OpenHelperManager#getHelper(Context)}. It could also be
     * overridden to change the way the helper is obtained.
     */
    protected H getHelperInternal(Context context) {
        // The cast to H is unchecked, so a helper of another class shows up only later as a
        // ClassCastException where H is used.
        @SuppressWarnings({"unchecked", "deprecation"}) H newHelper = (H) OpenHelperManager.getHelper(context);
        return newHelper;
    }

    @Override
    public String toString() {
        // Uses the superclass hashCode in hex, giving for example MainActivity@1a2b3c.
        return getClass().getSimpleName() + "@" + Integer.toHexString(super.hashCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload destination picker. fileToSave must have been set through
        // setFileToUpload beforehand, and it is restored from saved state if the activity was
        // recreated.
        if(requestCode == UploadFileToUriActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, UploadFileToUriActivity.class);
            // The upload activity gets the local source path and the destination URI the user
            // picked.
            intent.putExtra("source_key", fileToSave.getAbsolutePath());
            intent.putExtra("destination_key", data.getData());
            startActivity(intent);
            // Cleared so that a later picker result cannot reuse the same file.
            fileToSave = null;
        }

        // The download source picker. If file access permission has to be requested first,
        // the download waits for onRequestPermissionsResult.
        if(requestCode == DownloadFileFromUriActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            if(data != null && data.getData() != null) {
                // A true result means access is already available and the download starts at once.
                // Otherwise the download starts later from onRequestPermissionsResult, using
                // getPersistedFileUri.
                if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), DownloadFileFromUriActivity.REQUEST_CODE)) {
                    autoDownloadFile(data.getData());
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (DownloadFileFromUriActivity.REQUEST_CODE == requestCode) {
            // A single denied permission cancels the download and shows a toast, and the persisted
            // URI is then left in place.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The permission result carries no data, so the URI comes from persisted state and is
            // cleared once the download has started.
            autoDownloadFile(getPersistedFileUri());
            clearPersistedFileUri();
        }
    }

    private void autoDownloadFile(Uri uri) {
        Intent downloadIntent = new Intent(this, DownloadFileFromUriActivity.class);
        downloadIntent.putExtra("source_key", uri);
        // The download target is a file in the external cache directory named after the source,
        // with characters illegal in file names replaced by underscores.
        String fileName = FileHelper.replaceIllegalCharsFromFileName(FilePickerHelper.extractFileNameFromUri(getContentResolver(), uri), "_");
        downloadIntent.putExtra("destination_key", new File(getExternalCacheDir(), fileName).getAbsolutePath());
        // The stored request code tags the download's result and is then reset, so each code
        // applies to a single download.
        startActivityForResult(downloadIntent, requestCodeAfterDownload);
        requestCodeAfterDownload = null;
    }

    @Override
    public void setFileToUpload(File file) {
        this.fileToSave = file;
    }

    @Override
    public void setRequestCodeAfterFileDownload(Integer requestCode) {
        this.requestCodeAfterDownload = requestCode;
    }

    @Override
    public void persistFileUri(Uri uri) {
        this.persistedFileUriDuringPermissionRequest = uri;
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
