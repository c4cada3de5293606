/*
 * Startup help dialog about recommendations with two buttons, both of which set the recommendation
 * startup-help flag in AppProperties. The open-list button also sends a local broadcast so that a
 * receiver registered for that action can react. Closing the dialog without pressing a button does
 * not set the flag.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RecommendationsStartupHelpDialog extends AppCompatDialogFragment{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.startup_recommendations_help_title)
                .setMessage(R.string.startup_recommendations_helpMessage)
                .setPositiveButton(R.string.startup_recommendations_help_open_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast();
                    }
                })
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppProperties.getInstance().setRecommendationStartupHelp(true);
                    }
                })
                .create();
    }

    /**
     * Sets the flag before broadcasting. The Intent carries only a fixed action and no extras, and
     * LocalBroadcastManager delivers it only inside this app's process.
     */
    protected void sendBroadcast() {
        AppProperties.getInstance().setRecommendationStartupHelp(true);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        Intent intent = new Intent("forrest:notesList");
        lbm.sendBroadcast(intent);
    }
}
