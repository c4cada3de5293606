/*
 * Shows a dialog with the result of a SatMonitor sync. The outcome and message come from the
 * intent extras when the intent has "sync_result", and otherwise from the last saved result. A
 * localized default message fills in when none is given.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.services.WebgisSatMonitorSyncResultPersister;

public class SatmonitorSyncResultDialog {

    public static void showResult(Activity activity, Intent intent) {
        SatmonitorSyncResult syncResult;
        String syncAdditionalMessage;
        if (intent != null && intent.hasExtra("sync_result")) {
            String syncResultString = intent.getStringExtra("sync_result");
            // valueOf throws IllegalArgumentException if the extra is not exactly one of the
            // constant names.
            syncResult = SatmonitorSyncResult.valueOf(syncResultString);
            syncAdditionalMessage = intent.getStringExtra("sync_additional_message");
        } else {
            String syncResultString = WebgisSatMonitorSyncResultPersister.getResultSyncResult(activity);
            // An empty saved result gives null, which falls through to the unknown-error text
            // below.
            syncResult = !StringUtils.isNullOrEmpty(syncResultString) ? SatmonitorSyncResult.valueOf(syncResultString) : null;
            syncAdditionalMessage = WebgisSatMonitorSyncResultPersister.getResultSyncAdditionalMessage(activity);
        }
        // A message that is given always wins; the outcome only picks the default when the message
        // is empty.
        if (StringUtils.isNullOrEmpty(syncAdditionalMessage)) {
            if (SatmonitorSyncResult.SUCCESS.equals(syncResult)) {
                syncAdditionalMessage = activity.getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_finished_successfully);
            } else {
                syncAdditionalMessage = activity.getString(pl.com.norveno.android.libs.mlasextension.R.string.satmonitor_sync_unknown_error);
            }
        }
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(syncAdditionalMessage)
                .setPositiveButton(pl.com.norveno.android.libs.mlasextension.R.string.ok, null)
                .show();
    }

}
