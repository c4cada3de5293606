/*
 * Shows a non-cancelable dialog that, on the first press of the confirm button, connects to the
 * Bluetooth device whose address is stored as the "gpsBluetoohtAddress" preference and runs
 * GpsInitializer on that socket in a background task. While the task runs, both buttons are
 * disabled, a progress bar shows and screen orientation is locked; onPostExecute restores the
 * controls and records success in commandsSent. The confirm button then either dismisses (after
 * success) or retries (after failure). commandsSent survives recreation through the saved-state
 * bundle, and the fragment instance is also retained.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.IOException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.gps.GpsInitializer;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsInitDialog extends AppCompatDialogFragment implements View.OnClickListener{
    public static final String TAG = "GpsInitDialog";
    private static final String COMMANDS_SENT_KEY = "commandsSent";
    private static final String COMMAND_FILE = "sp60_config.nmea";
    private Button cancelButton;
    private Button doneButton;
    private TextView messageView;
    private boolean commandsSent;
    private View progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches do not close it; only the buttons can.
        setCancelable(false);
        getDialog().setTitle(R.string.gps_init_header);
        final View contentView = inflater.inflate(R.layout.dialog_gps_init, container, false);
        messageView = contentView.findViewById(R.id.text);
        doneButton = contentView.findViewById(R.id.ok);
        cancelButton = contentView.findViewById(R.id.cancel);
        progress = contentView.findViewById(R.id.progress_bar);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if(savedInstanceState != null){
            // Restores whether initialization already succeeded, so the confirm button keeps its
            // dismiss role after recreation.
            commandsSent = savedInstanceState.getBoolean(COMMANDS_SENT_KEY, false);
        }
        setRetainInstance(true);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(COMMANDS_SENT_KEY, commandsSent);
        super.onSaveInstanceState(outState);
    }

    private void sendInitCommandsToGPS(){
        GpsProperties gpsProperties = GpsProperties.getInstance();
        String bluetoohtAddress = gpsProperties.getPreference("gpsBluetoohtAddress");
        // Both buttons stay disabled until onPostExecute re-enables them.
        doneButton.setEnabled(false);
        cancelButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        messageView.setText(R.string.gps_init_sending_command);
        new SendCommandsToGps(getActivity()). execute(bluetoohtAddress);
    }

    /**
     * True only for a stored device name that is non-empty and starts with "SP60", e.g.
     * "SP60-1234" gives true and "sp60" gives false.
     */
    public static boolean isApplicable() {
        GpsProperties gpsProperties = GpsProperties.getInstance();
        String bluetoohtName = gpsProperties.getPreference("gpsBluetoohtName");
        return !TextUtils.isEmpty(bluetoohtName) && bluetoohtName.startsWith("SP60");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // The same button first sends the commands and, once they have succeeded, closes the
            // dialog.
            if (!commandsSent) {
                sendInitCommandsToGPS();
            } else {
                dismiss();
            }
        } else if (v.getId() == R.id.cancel) {
            dismiss();
        }
    }

    private class SendCommandsToGps extends AsyncTask<String, Void, Boolean>{
        private final Context context;

        private SendCommandsToGps(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Locked here and unlocked in onPostExecute, so the screen does not rotate while the
            // task runs.
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
        }

        @Override
        protected void onPostExecute(Boolean gpsInitialiazred) {
            ScreenOrientationHelper.unlockScreenOrientation(getActivity());
            // On failure cancel is re-enabled; on success it stays disabled, leaving the confirm
            // button as the only way out.
            if(gpsInitialiazred){
                commandsSent = true;
                doneButton.setText(R.string.ok);
                messageView.setText(R.string.gps_init_done);
            } else {
                cancelButton.setEnabled(true);
                doneButton.setText(R.string.try_again);
                messageView.setText(R.string.gps_init_error);
            }
            doneButton.setEnabled(true);
            progress.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first parameter is read.
            String bluetoothAddress = params[0];
            BluetoothSocket bluetoothSocket = null;
            try {
                bluetoothSocket = BluetoothHelper.getConnectedBluetoothSocket(bluetoothAddress);
                GpsInitializer.initialize(context, bluetoothSocket);
                return true;
            } catch (IOException e) {
                return false;
            } finally{
                try {
                    if(bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (IOException e) {
                    // A return inside finally replaces an earlier return, so a failed close yields
                    // false even after initialization succeeded.
                    return false;
                }
            }
        }
    }
}
