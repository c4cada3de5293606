package pl.com.norveno.android.libs.gps;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends the receiver's init commands, one per line of the asset sp60_config.nmea, to a connected
 * Bluetooth receiver.
 */
public class GpsInitializer {
	public static final String COMMAND_FILE = "sp60_config.nmea";
	private static final long COMMAND_DELAY_MS = 100;

	public static void initialize(Context context, BluetoothSocket socket) throws IOException {
		if (socket == null || !socket.isConnected()) {
			throw new IOException("Receiver is not connected");
		}
		OutputStream out = socket.getOutputStream();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getAssets().open(COMMAND_FILE), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				try {
					Thread.sleep(COMMAND_DELAY_MS);
				} catch (InterruptedException e) {
					throw new IOException("Interrupted while sending commands");
				}
			}
		}
	}
}
