/*
 * Outcome of a webgis sync, which is either success or failure.
 */
package pl.com.norveno.android.services.webgis;

public enum WebgisSyncResult {
	SUCCESS, FAIL;
}
