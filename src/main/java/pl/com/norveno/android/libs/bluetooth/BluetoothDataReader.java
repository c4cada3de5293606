/*
 * Reads newline-terminated text from a Bluetooth socket on its own thread and passes each line to
 * a handler, then reports the end of reading. run gets the socket's input stream, sets the running
 * flag, calls onDataRead once per line until end of stream or a read exception, then clears the
 * flag and calls onReadFinished. isReading reports that flag to other threads.
 */
package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothDataReader extends Thread {

	private static final String TAG = BluetoothDataReader.class.getSimpleName();

	public interface BluetoothDataReadHandler {

		void onDataRead(String data);

		void onReadFinished();

	}

	private final BluetoothSocket btSocket;

	private final BluetoothDataReadHandler handler;

	private final AtomicBoolean running;

	public BluetoothDataReader(BluetoothSocket socket, BluetoothDataReadHandler handler) {
		super();
		this.btSocket = socket;
		this.handler = handler;
		this.running = new AtomicBoolean(false);
	}

	public void cancel() {
		// Only clears the flag that isReading reports; the read loop in run does not check it and
		// ends at end of stream or on a read exception, such as when the socket is closed.
		this.running.set(false);
	}

	public boolean isReading() {
		return this.running.get();
	}

	@Override
	public void run() {
		try {
			InputStream is = this.btSocket.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			// Set only after the stream is obtained, so isReading stays false if getInputStream
			// throws.
			this.running.set(true);
			try {
				String currentLine;
				while ((currentLine = reader.readLine()) != null) {
					this.handler.onDataRead(currentLine);
				}
			} catch (IOException e) {
				// A socket closed while readLine blocks surfaces here and is treated as a normal
				// end of reading.
				Log.d(TAG, "Bluetooth socket closed, finishing read");
			}
		} catch (IOException e) {
			Log.e(TAG, "Error accessing bluetooth socket: " + e.getMessage());
		}
		// Reached after either catch as well as after end of stream, so the handler gets
		// onReadFinished even when the stream could not be opened.
		this.running.set(false);
		this.handler.onReadFinished();
	}

}
