package pl.com.norveno.android.libs.gps.commons;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial port (SPP) connection to a Bluetooth receiver.
 */
public class BluetoothHelper {
	private static final String TAG = "BluetoothHelper";
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * @return the connected socket, or null when Bluetooth is off, the address is not set or the
	 * device does not answer
	 */
	@SuppressLint("MissingPermission")
	public static BluetoothSocket getConnectedBluetoothSocket(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || TextUtils.isEmpty(address)
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			return null;
		}
		BluetoothSocket socket = null;
		try {
			adapter.cancelDiscovery();
			BluetoothDevice device = adapter.getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "Cannot connect to " + address + ": " + e.getMessage());
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
	}
}
