/*
 * Callback for reporting sync progress messages and the final outcome with an optional message.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

public interface SatmonitorFeedback {

    void onSyncProgressUpdate(String progressMessage);

    void onSyncFinished(SatmonitorSyncResult syncResult, String syncAdditionalMessage);
}
