/*
 * Yes/no dialog that asks about notes that do not match, using the incompatible-notes message. Its
 * answer leaves as a broadcast action. Yes sends "replaceInconsistent". No and the back key send
 * "requestCancelled" and then call NoteSynchronizationHelper.removeRejectedJson. Each way out of
 * the dialog sends exactly one broadcast.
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

public class NotesMismatchDialog extends AppCompatDialogFragment {
    public final static String TAG = "NotesMismatchDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.notes_sync_incompatible_notes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        broadcastResult(true);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The broadcast goes out before the helper call. The yes button only
                        // broadcasts and makes no helper call.
                        broadcastResult(false);
                        NoteSynchronizationHelper.removeRejectedJson(getActivity());
                    }
                }).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Back counts as "no" and is consumed, so the dialog never closes silently; its
                // press and its release both come here, so only the release answers and closes
                // the dialog, as the "no" button does.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        broadcastResult(false);
                        NoteSynchronizationHelper.removeRejectedJson(getActivity());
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
     * Sent with Context.sendBroadcast, not LocalBroadcastManager, so listeners must register these
     * actions through a Context. The cancel action string is the same one DisabledNotesDialog
     * sends. getActivity() must be non-null when this runs.
     */
    private void broadcastResult(boolean result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(result ?
                "replaceInconsistent" :
                "requestCancelled");
        getActivity().sendBroadcast(broadcastIntent);
    }
}
