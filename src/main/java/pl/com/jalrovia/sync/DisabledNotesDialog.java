/*
 * Dialog with a remove and a cancel button that asks whether disabled notes should be removed. Its
 * answer leaves as a broadcast action for whoever listens. Remove sends "removeDisabled". Cancel
 * and the back key send "requestCancelled" and then call
 * NoteSynchronizationHelper.removeDisabledJson. Each way out of the dialog sends exactly one
 * broadcast.
 */
package pl.com.jalrovia.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.jalrovia.R;
import pl.com.jalrovia.sync.commons.NoteSynchronizationHelper;

public class DisabledNotesDialog extends AppCompatDialogFragment {
    public static final String TAG = "DisabledNotesDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.notes_sync_remove_disabled_notes)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        broadcastResult(true);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The broadcast goes out before the helper call. The remove button only
                        // broadcasts and makes no helper call.
                        broadcastResult(false);
                        NoteSynchronizationHelper.removeDisabledJson(getActivity());
                    }
                }).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back is handled as cancel and consumed, so the dialog is never closed without a
                // broadcast; its press and its release both come here, so only the release answers
                // and closes the dialog, as the cancel button does.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        broadcastResult(false);
                        NoteSynchronizationHelper.removeDisabledJson(getActivity());
                        dialogInterface.dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // With cancelling and outside touches turned off, the dialog closes only through the two
        // buttons or the back handler above, and each of these broadcasts.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Sent with Context.sendBroadcast rather than LocalBroadcastManager, so listeners must
     * register these actions through a Context. getActivity() must be non-null, so the dialog must
     * still be attached when it answers.
     */
    private void broadcastResult(boolean result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result ?
                "removeDisabled" :
                "requestCancelled");
        getActivity().sendBroadcast(broadcastIntent);
    }
}
