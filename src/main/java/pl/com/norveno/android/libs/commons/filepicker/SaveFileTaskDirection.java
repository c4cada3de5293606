/*
 * Names the two directions a file transfer can run: downloading a file or uploading one.
 */
package pl.com.norveno.android.libs.commons.filepicker;

enum SaveFileTaskDirection {
    DOWNLOAD_FILE, UPLOAD_FILE;
}
