/*
 * One transfer job. The constructor chosen fixes the direction and fills one source and one
 * destination, leaving the other pair null.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

import java.io.File;

class SaveFileRequest {

    public final SaveFileTaskDirection direction;
    public File sourceFile;
    public Uri sourceUri;
    public Uri destinationUri;
    public File destinationFile;

    public SaveFileRequest(File sourceFile, Uri destinationUri) {
        this.sourceFile = sourceFile;
        this.destinationUri = destinationUri;
        this.direction = SaveFileTaskDirection.UPLOAD_FILE;
    }

    public SaveFileRequest(Uri sourceUri, File destinationFile) {
        this.sourceUri = sourceUri;
        this.destinationFile = destinationFile;
        this.direction = SaveFileTaskDirection.DOWNLOAD_FILE;
    }

    /**
     * An upload needs both ends plus an existing regular source file. A download only needs both
     * ends to be non-null, and the URI is checked later when the task opens it.
     */
    public boolean isValid() {
        switch (direction){
            case UPLOAD_FILE:
                return sourceFile != null && destinationUri != null &&
                        sourceFile.exists() && sourceFile.isFile();
            case DOWNLOAD_FILE:
                return destinationFile != null && sourceUri != null;
            default:
                throw new IllegalStateException("SaveFileTaskDirection inconsistent");
        }
    }
}
