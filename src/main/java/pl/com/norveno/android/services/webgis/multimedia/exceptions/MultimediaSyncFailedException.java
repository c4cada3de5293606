/*
 * Checked marker for a failed multimedia sync; SatMonitorMultimediaSyncStatusPersister throws it
 * on any file IOException.
 */
package pl.com.norveno.android.services.webgis.multimedia.exceptions;

public class MultimediaSyncFailedException extends Exception {
}
