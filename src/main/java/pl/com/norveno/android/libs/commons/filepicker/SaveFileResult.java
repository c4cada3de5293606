/*
 * Outcome of a transfer: a status, an optional message, and the written file, which the task sets
 * only for a successful download.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import java.io.File;

class SaveFileResult {

    /**
     * Leaves downloadedFile null, and is used for failures and for upload success.
     */
    public SaveFileResult(SaveFileResultEnum result, String additionalMessage) {
        this.result = result;
        this.additionalMessage = additionalMessage;
        this.downloadedFile = null;
    }

    public SaveFileResult(SaveFileResultEnum result, String additionalMessage, File downloadedFile) {
        this.result = result;
        this.additionalMessage = additionalMessage;
        this.downloadedFile = downloadedFile;
    }

    enum SaveFileResultEnum {
        SUCCESS,
        FAILURE,
        FAILURE_IN_NOT_EXIST
    }

    public final SaveFileResultEnum result;
    public final String additionalMessage;
    public final File downloadedFile;

}
