/*
 * Waits for the Bluetooth adapter to report it is on, then replaces itself with a
 * RangefinderDialog. The state receiver is registered in onResume and removed in onPause, so it
 * listens only while the fragment is resumed. onResume also checks the adapter directly, which
 * covers an adapter that was already on or came on while paused.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;

/**
 * Shown while the Bluetooth adapter is being switched on; once it is on, the rangefinder dialog
 * takes its place.
 */
public class BluetoothStartUpDialog extends AppCompatDialogFragment {

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the state extra reads as ERROR and is ignored; only STATE_ON
            // moves on.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                showRangefinderDialog();
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.bluetooth_startup_dialog));
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter; the progress dialog then just stays
        // shown.
        if (adapter != null && adapter.isEnabled()) {
            showRangefinderDialog();
        }
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(stateReceiver);
        super.onPause();
    }

    private void showRangefinderDialog() {
        // Ignored unless resumed, so a late call cannot swap dialogs after pause. Dismissal allows
        // state loss, and the new dialog is shown in the same fragment manager under the tag
        // "dialog".
        if (isResumed()) {
            dismissAllowingStateLoss();
            new RangefinderDialog().show(getParentFragmentManager(), "dialog");
        }
    }
}
