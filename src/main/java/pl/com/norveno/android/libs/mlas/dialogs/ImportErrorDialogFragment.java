/*
 * Shows an import error as an alert with a warning icon and a single Close button. On first
 * creation the message comes from a string resource id in the arguments under
 * IMPORT_DIALOG_MSG_KEY; the resolved text is saved under the same key, so after recreation it is
 * read back as a String rather than an int.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class ImportErrorDialogFragment extends AppCompatDialogFragment {

    public static final String IMPORT_DIALOG_MSG_KEY = "importDialogMsgKey";
    public static final String TAG = ImportErrorDialogFragment.class.getSimpleName();

    private String msg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The same key holds an int resource id in the arguments but a resolved String in saved
        // state, so the two branches must not be swapped.
        if (savedInstanceState != null) {
            msg = savedInstanceState.getString(IMPORT_DIALOG_MSG_KEY);
        } else {
            msg = getString(getArguments().getInt(IMPORT_DIALOG_MSG_KEY));
        }

        // The neutral button has no listener, so tapping it just closes the dialog.
        AlertDialog result = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.import_data_service_error_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(msg)
                .setNeutralButton(R.string.close, null)
                .create();

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(IMPORT_DIALOG_MSG_KEY, msg);
        super.onSaveInstanceState(outState);
    }
}
