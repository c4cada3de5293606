/*
 * Three stage values, PREPARING, DOWNLOADING and UPLOADING, with no behaviour attached.
 */
package pl.com.norveno.android.services.webgis.multimedia;

public enum SyncDirection {
    PREPARING, DOWNLOADING, UPLOADING
}
