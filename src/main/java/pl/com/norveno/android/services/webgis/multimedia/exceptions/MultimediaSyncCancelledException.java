/*
 * Checked marker signalling that a multimedia sync was cancelled; it carries no message.
 */
package pl.com.norveno.android.services.webgis.multimedia.exceptions;

public class MultimediaSyncCancelledException extends Exception {
}
