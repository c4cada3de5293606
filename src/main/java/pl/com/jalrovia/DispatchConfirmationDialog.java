/*
 * Asks the user to confirm sending a recommendation. On the positive button it calls
 * onLunchSynchronization on the host activity, so the host must implement OnLunchComfirmListener
 * or the cast fails; the negative button only closes the dialog.
 */
package pl.com.jalrovia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DispatchConfirmationDialog extends AppCompatDialogFragment {

  public static final String TAG = "DispatchConfirmationDialog";

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dispatch_recommendation_confirmation_tilte)
        .setMessage(R.string.dispatch_recommendation_confirmation)
        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ((OnLunchComfirmListener)getActivity()).onLunchSynchronization();
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
  }

  /**
   * Must be implemented by any activity that shows this dialog; it is called only after the user
   * confirms.
   */
  public interface OnLunchComfirmListener {

    void onLunchSynchronization();
  }
}
