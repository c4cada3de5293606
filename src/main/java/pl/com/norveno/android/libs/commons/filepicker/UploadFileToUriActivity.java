/*
 * Specializes the transfer screen to copy a local file to a destination Uri, with both taken from
 * the launching Intent. When the task ends, the source file is deleted if it lies inside the app's
 * cache, and then the base class reports the result and finishes.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class UploadFileToUriActivity extends TransferFileByUriBaseActivity {

    /**
     * 5575 must stay distinct from DownloadFileFromUriActivity.REQUEST_CODE (5576), used for downloads.
     */
    public static final int REQUEST_CODE = 5575;

    @Override
    protected SaveFileRequest prepareParams() {
        String sourceFilePath = getIntent().getStringExtra(SOURCE_KEY);
        Uri destinationUri = getIntent().getParcelableExtra(DESTINATION_KEY);
        // Both extras are required. Without them the IllegalArgumentException escapes from
        // onCreate, by way of startSaveTask.
        if (sourceFilePath != null && destinationUri != null) {
            File sourceFile = new File(sourceFilePath);
            return new SaveFileRequest(sourceFile, destinationUri);
        } else {
            throw new IllegalArgumentException("No input params");
        }
    }

    @Override
    public void onPostExecute(SaveFileResult saveFileResult) {
        File tempFile = null;
        // Deletion happens whether the copy succeeded or failed, but only for files inside the
        // cache, so files the user owns elsewhere are kept.
        if (getIntent() != null && getIntent().hasExtra(SOURCE_KEY)) {
            tempFile = new File(getIntent().getStringExtra(SOURCE_KEY));
        }
        if (tempFile != null && FileHelper.isThisFileInCache(this, tempFile)) {
            FileHelper.justDeleteItProperly(tempFile);
        }
        // The base method is called last because it calls finish().
        super.onPostExecute(saveFileResult);
    }

    @Override
    protected Integer getTitleText() {
        return R.string.save_file;
    }
}
