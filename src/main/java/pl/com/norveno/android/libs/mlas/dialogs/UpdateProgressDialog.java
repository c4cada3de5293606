/*
 * Builds a plain message dialog about connecting, with no buttons, that back or an outside touch
 * can cancel.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class UpdateProgressDialog extends AppCompatDialogFragment {
    public static final String TAG = "UpdateProgressDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage(R.string.dialog_connecting)
                .setCancelable(true);

        return alertDialogBuilder.create();
    }
}
