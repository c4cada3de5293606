/*
 * Reads newline-terminated text from a Bluetooth socket on its own thread and hands each line to a
 * handler, then reports the end of reading. The constructor also keeps a receiver reference
 * alongside the socket and handler. run opens the socket's input stream, sets the running flag,
 * calls onDataRead for every line until end of stream or a read exception, then clears the flag
 * and calls onReadFinished.
 */
package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.velviro.gnss.sdk.CHC_ReceiverRef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class I73BluetoothDataReader extends Thread {

	private static final String TAG = I73BluetoothDataReader.class.getSimpleName();

	public interface BluetoothDataReadHandler {

		void onDataRead(String data);

		void onReadFinished();

	}

	private final BluetoothSocket btSocket;

	private final BluetoothDataReadHandler handler;

	private final AtomicBoolean running;

	private final CHC_ReceiverRef receiver;

	public I73BluetoothDataReader(BluetoothSocket socket, BluetoothDataReadHandler handler, CHC_ReceiverRef receiverRef) {
		super();
		this.btSocket = socket;
		this.handler = handler;
		this.running = new AtomicBoolean(false);
		this.receiver = receiverRef;
	}

	public void cancel() {
		// Only clears the flag reported by isReading; the loop in run does not consult it, so
		// reading ends at end of stream or when a read throws, for example after the socket is
		// closed.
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

            // Set after the input stream is obtained, so a failure in getInputStream leaves
            // isReading false throughout.
            this.running.set(true);
            try {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    this.handler.onDataRead(currentLine);
                }
            } catch (IOException e) {
                // Closing the socket during readLine lands here and is handled as an ordinary end
                // of reading rather than an error.
                Log.d(TAG, "Bluetooth socket closed, finishing read");
            }
        } catch (IOException e) {
            Log.e(TAG, "Error accessing bluetooth socket: " + e.getMessage());
        }
        // Runs after normal end and after both catch blocks, so onReadFinished is delivered even
        // when the stream could not be opened.
        this.running.set(false);
        this.handler.onReadFinished();
	}
}
