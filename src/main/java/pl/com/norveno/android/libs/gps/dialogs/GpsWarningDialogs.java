/*
 * Shows a warning that GPS or Bluetooth is off and offers to turn it on. The caller picks the
 * variant with setDialogType before the dialog is created; the chosen DialogContent supplies the
 * message, the button labels and the type, and only the type is saved and used to rebuild it after
 * recreation. For GPS, the positive button opens the location settings screen and closes. For
 * Bluetooth, it registers mReceiver, shows a second "starting" dialog and enables the adapter, and
 * the receiver closes both dialogs once the adapter reports STATE_ON. onStop unregisters the
 * receiver and notifies the feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.gps.R;

/**
 * Creates a dialog with a warning about disabled GPS or Bluetooth.
 *
 */
public class GpsWarningDialogs extends AppCompatDialogFragment {
    public final static String TAG = "GpsWarningDialogs";
    private GpsComponentConfigDialogFeedback dialogFeedback;
    /**
     * Second dialog shown while Bluetooth is starting; it is null before startBluetooth and after
     * the receiver closes it.
     */
    private AlertDialog bluetootStartUpDialog;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guards unregisterReceiver in onStop, which needs a matching earlier registration.
     */
    private boolean receiverRegistered = false;
    private DialogContent dialogContent;
    private static final String INSTANCE_WARNING_TYPE_KEY = "WarningType";

    public static class WarningType {
        public static final int DISABLED_GPS = 0;
        public static final int DISABLED_BLUETOOTH = 1;
    }

    /**
     * Sets type of warning:
     * DISABLED_GPS = 0;
     * DISABLED_BLUETOOTH = 1;
     * @param type warning type
     */
    public void setDialogType(int type) {
        // Any value other than DISABLED_GPS gets the Bluetooth texts, while the type itself is
        // stored exactly as given.
        switch (type) {
            case WarningType.DISABLED_GPS:
                dialogContent = new DialogContent(R.string.dialog_disabled_GPS,
                        R.string.dialog_enable_internal_GPS, R.string.cancel, type);
                break;
            case WarningType.DISABLED_BLUETOOTH:
            default:
                dialogContent = new DialogContent(R.string.dialog_disabled_bluetooth,
                        R.string.bluetooth_turn_on, R.string.cancel, type);
                break;
        }
    }

    public void setDialogFeedback(GpsComponentConfigDialogFeedback dialogFeedback) {
        this.dialogFeedback = dialogFeedback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // On recreation the type from the bundle rebuilds dialogContent; without saved state,
            // setDialogType must already have been called.
            setDialogType(savedInstanceState.getInt(INSTANCE_WARNING_TYPE_KEY));
        }
        // getDefaultAdapter returns null on devices without Bluetooth hardware.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
            if (bluetoothAdapter == null) {
                // Only a toast here; the dialog itself is closed later in onShow.
                showNoBluetoothMessage();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(dialogContent.getMessage())
                .setPositiveButton(dialogContent.getPositiveButton(), null)
                .setNegativeButton(dialogContent.getNegativeButton(), null);
        final AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown, so their listeners are replaced here; after
        // that, a click closes the dialog only where a handler calls dismiss.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialogContent.getWarningType() == WarningType.DISABLED_GPS) {
                            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dismissAllowingStateLoss();
                        } else if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
                            if (bluetoothAdapter != null) {
                                // The warning stays open while Bluetooth starts; the receiver
                                // closes it on STATE_ON.
                                startBluetooth();
                            } else {
                                showNoBluetoothMessage();
                            }
                        }
                    }
                });

                b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getDialog().dismiss();
                    }
                });
                // Without Bluetooth hardware the dialog closes as soon as it appears, after the
                // toast from onCreateDialog.
                if (dialogContent.getWarningType() == WarningType.DISABLED_BLUETOOTH) {
                    if (bluetoothAdapter == null) {
                        dialog.dismiss();
                    }
                }
            }
        });
        return dialog;
    }

    private void showNoBluetoothMessage() {
        Toast.makeText(getActivity(), R.string.lack_of_bluetooth_hardware, Toast.LENGTH_LONG).show();
    }

    private void startBluetooth() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before enable() is called, so a STATE_ON broadcast sent right after enabling
        // reaches mReceiver.
        this.getActivity().registerReceiver(mReceiver, filter);
        receiverRegistered = true;
        showBluetoothStartupDialog();
        bluetoothAdapter.enable();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        putDialogContentToBundle(dialogContent, outState);
        super.onSaveInstanceState(outState);
    }

    private void putDialogContentToBundle(DialogContent content, Bundle bundle) {
        if (bundle != null && content != null) {
            // Only the type is kept; setDialogType rebuilds the resource ids from it.
            bundle.putInt(INSTANCE_WARNING_TYPE_KEY, content.warningType);
        }
    }

    @Override
    public void onStop() {
        // Also reached when the fragment stops without being dismissed, e.g. when the app goes to
        // the background, after which a pending Bluetooth start is no longer watched.
        if (receiverRegistered) {
            this.getActivity().unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
        // The listener is also called when the startup dialog closes, so it can be told more than
        // once per warning.
        if (dialogFeedback != null) {
            dialogFeedback.onDismissConfigDialog();
        }
        super.onStop();
    }

    private void showBluetoothStartupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.bluetooth_startup_dialog);
        bluetootStartUpDialog = builder.create();
        bluetootStartUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The user can close the startup dialog early; the receiver then finds it not showing and
        // leaves the warning open.
        bluetootStartUpDialog.setCancelable(true);
        bluetootStartUpDialog.setCanceledOnTouchOutside(true);
        bluetootStartUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialogFeedback != null) {
                    dialogFeedback.onDismissConfigDialog();
                }
            }
        });
        bluetootStartUpDialog.show();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //react only to the bluetooth adapter being turned on
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the fallback when the extra is missing and never equals STATE_ON.
                int newBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (newBluetoothState == BluetoothAdapter.STATE_ON) {
                    if (bluetootStartUpDialog != null && bluetootStartUpDialog.isShowing()) {
                        //when bluetooth service is on than close current dialog
                        bluetootStartUpDialog.dismiss();
                        bluetootStartUpDialog = null;
                        // Closes the warning without a state check, so it still works after
                        // onSaveInstanceState.
                        dismissAllowingStateLoss();
                    }
                }
            }
        }
    };

    /**
     * Holds the string resource ids for the message and the two buttons, together with the warning
     * type.
     */
    private class DialogContent {

        private int messageResource;
        private int positiveButtonResource;
        private int negativeButtonResource;
        private int warningType;

        public DialogContent(int messageResource, int positiveButtonResource, int negativeButtonResource, int warningType) {
            this.messageResource = messageResource;
            this.positiveButtonResource = positiveButtonResource;
            this.negativeButtonResource = negativeButtonResource;
            this.warningType = warningType;
        }

        public int getMessage() {
            return messageResource;
        }

        public int getPositiveButton() {
            return positiveButtonResource;
        }

        public int getNegativeButton() {
            return negativeButtonResource;
        }

        public int getWarningType() {
            return warningType;
        }
    }
}
