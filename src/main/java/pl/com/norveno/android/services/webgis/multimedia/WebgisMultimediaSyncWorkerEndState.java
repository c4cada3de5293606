/*
 * Final outcome of a sync run; CANCELLED and FAILED add a title to the summary text.
 */
package pl.com.norveno.android.services.webgis.multimedia;

public enum WebgisMultimediaSyncWorkerEndState {
    SUCCESS, CANCELLED, FAILED
}
