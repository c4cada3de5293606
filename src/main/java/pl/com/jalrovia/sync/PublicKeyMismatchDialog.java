/*
 * Asks how to resolve a public key mismatch and reports the choice to the hosting activity by
 * broadcast: generating a new key sends notesForceRegistration, reading a key from a file sends
 * showFilePickerForKey, and cancel or back sends the cancel action. The dialog cannot be cancelled
 * or closed by touching outside, so it closes only through its three buttons or the back key. An
 * optional int argument under MESSAGE_ID_KEY replaces the default message.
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

public class PublicKeyMismatchDialog  extends AppCompatDialogFragment{

	public static final String TAG = PublicKeyMismatchDialog.class.getSimpleName();

	/**
	 * Argument key for a string resource id shown instead of notes_sync_key_recover.
	 */
	public static final String MESSAGE_ID_KEY = "messageIdKey";
			
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Integer messageId;
		if(getArguments() != null && getArguments().containsKey(MESSAGE_ID_KEY)){
			messageId = getArguments().getInt(MESSAGE_ID_KEY, R.string.notes_sync_key_recover);
		}else{
			messageId = R.string.notes_sync_key_recover;
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(messageId)
                .setPositiveButton(R.string.notes_sync_key_generate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        broadcastResult(true);
                    }
                })
				.setNeutralButton(R.string.notes_sync_key_read, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// file
						startFilePicker();
					}
				})
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        broadcastResult(false);
                    }
                })
                .create();

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The press and the release both come here; only the release answers and closes
                // the dialog, as the cancel button does.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        broadcastResult(false);
                        dialog.dismiss();
                    }
                    return true;
                } else {
                    return false; // pass on to be processed as normal
                }
            }
        });
        // With both turned off, the dialog closes only through a button or the back key handled
        // above.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        
        return dialog;
	}

	private void startFilePicker(){
		final Intent intent = new Intent();
		intent.setAction("showFilePickerForKey");
		// Sent with no package set; the activity's receiver picks it up by its action.
		getActivity().sendBroadcast(intent);
	}
	
	/**
	 * true sends notesForceRegistration, which makes the activity restart the service with
	 * FORCE_REGISTRATION; false sends the cancel action, which makes the activity finish as
	 * cancelled.
	 */
	private void broadcastResult(final boolean performReplace){
		final Intent intent = new Intent();
		if(performReplace){
			intent.setAction("notesForceRegistration");
		}else{
			intent.setAction(NotesSyncActivity.ACTION_REQUEST_CANCELED);
		}
		getActivity().sendBroadcast(intent);
	}
}
