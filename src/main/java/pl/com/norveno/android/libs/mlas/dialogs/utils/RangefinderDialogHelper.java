/*
 * Opens the rangefinder dialog only when the device has Bluetooth and it is switched on. With no
 * adapter, a toast reports the missing hardware. With the adapter off, an alert offers to enable
 * it and then shows a start-up dialog. Both dialog branches cast the context to AppCompatActivity
 * to reach its fragment manager, so the caller must pass such an activity.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;

public class RangefinderDialogHelper {

    public static void showRangefinderDialogOrBluetoothConfig(final @NonNull Context context) {

        // getDefaultAdapter returns null on a device without Bluetooth, which the first branch
        // handles.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, context.getString(R.string.lack_of_bluetooth_hardware), Toast.LENGTH_LONG).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.ic_action_bluetooth);
            builder.setTitle(context.getString(R.string.bluetooth_hardware));
            builder.setMessage(R.string.dialog_disabled_bluetooth);
            builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // enable() only starts switching the adapter on and returns at once, so the
                    // start-up dialog opens while the adapter may still be turning on.
                    mBluetoothAdapter.enable();
                    BluetoothStartUpDialog bs = new BluetoothStartUpDialog();
                    bs.show(((AppCompatActivity) context).getSupportFragmentManager(), "btDialog");
                }
            });
            // A null listener means Cancel only closes the alert.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            RangefinderDialog rangefinderDialog = new RangefinderDialog();
            rangefinderDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog");
        }
    }

}
