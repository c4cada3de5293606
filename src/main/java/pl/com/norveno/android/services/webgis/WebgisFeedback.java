/*
 * Callback for reporting sync progress text and the final result with an optional message.
 */
package pl.com.norveno.android.services.webgis;

public interface WebgisFeedback {
	void onSyncProgressUpdate(String status);
	void onSyncFinished(WebgisSyncResult result, String additionalMessage);
}
