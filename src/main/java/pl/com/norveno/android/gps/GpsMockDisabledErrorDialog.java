/*
 * Builds an alert dialog that shows the mock-GPS-disabled message with an OK button.
 */
package pl.com.norveno.android.gps;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class GpsMockDisabledErrorDialog extends AppCompatDialogFragment {

    public static final String TAG = GpsMockDisabledErrorDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.gps_mock_disabled_error)
                .setNeutralButton(R.string.ok, null)
                .create();
        return dialog;
    }
}
