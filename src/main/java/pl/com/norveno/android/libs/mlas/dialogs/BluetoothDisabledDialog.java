/*
 * Tells the user that Bluetooth is off and offers to turn it on: the positive button asks the
 * default Bluetooth adapter to enable itself, and the negative button just closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;

public class BluetoothDisabledDialog extends AppCompatDialogFragment{

    public static final String TAG = BluetoothDisabledDialog.class.getSimpleName();



    @NonNull
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_bluetooth);
        builder.setTitle(getString(R.string.bluetooth_hardware));
        builder.setMessage(R.string.dialog_disabled_bluetooth);
        builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // enable() only starts the switch-on and returns at once; the dialog closes either
                // way, without waiting for the result.
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);


        return builder.create();
    }

}
