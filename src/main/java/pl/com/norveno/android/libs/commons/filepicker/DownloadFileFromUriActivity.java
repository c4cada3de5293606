/*
 * Supplies the download direction to the base transfer activity: it reads a source URI and a
 * destination path from the launching intent, builds a download SaveFileRequest from them, and
 * returns the written file under DOWNLOADED_FILE_RESULT_KEY.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

public class DownloadFileFromUriActivity extends TransferFileByUriBaseActivity {
    public static final String DOWNLOADED_FILE_RESULT_KEY = "downloaded_file_result_key";
    public static final int REQUEST_CODE = 5576;

    @Override
    protected SaveFileRequest prepareParams() {
        Uri uri = getIntent().getParcelableExtra("source_key");
        String destPath = getIntent().getStringExtra("destination_key");
        // Both extras are required, and missing either one throws IllegalArgumentException before
        // any request exists.
        if(uri == null || destPath == null) {
            throw new IllegalArgumentException("No input params");
        }

        File destFile = new File(destPath);
        return new SaveFileRequest(uri, destFile);
    }

    @Override
    protected Intent prepareSuccessResultIntentData(SaveFileResult result) {
        Intent data = new Intent();
        data.putExtra(DOWNLOADED_FILE_RESULT_KEY, result.downloadedFile);
        return  data;
    }

    @Override
    protected Integer getTitleText() {
        return R.string.loading_file;
    }
}
