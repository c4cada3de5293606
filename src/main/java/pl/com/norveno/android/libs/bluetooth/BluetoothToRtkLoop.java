/*
 * Forwards RTK correction bytes from a local TCP client to a Bluetooth device on a background
 * thread. The constructor binds a server socket on port 5618; run waits for one loopback
 * connection, then copies every chunk read from it to the Bluetooth output stream until the client
 * closes. cancel, called from another thread, closes the server socket and the accepted socket,
 * which makes a blocked accept or read in run throw and end through onError. The running flag and
 * localSocket are shared between run and cancel, and cancel clears the flag before closing the
 * accepted socket so that run's cleanup does not repeat it.
 */
package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that supports virtual RTK loop for bluetooth GNSS devices
 *
 * RTK data is accepted on a local server socket and passed on to the
 * bluetooth socket of the device
 */
public class BluetoothToRtkLoop extends Thread {

	private static final String TAG = BluetoothToRtkLoop.class.getSimpleName();

	public static final int BT_SOCKET_PORT = 5618;

	public interface BluetoothToRtkLoopListener {

		void onError();

		void onFinishedLoop();

	}

	private final BluetoothToRtkLoopListener listener;

	private final BluetoothSocket btSocket;

	private final ServerSocket localServerSocket;

	private final AtomicBoolean running;

	private Socket localSocket;

	public BluetoothToRtkLoop(BluetoothToRtkLoopListener listener, BluetoothSocket btSocket)
			throws IOException {
		super();
		this.listener = listener;
		this.btSocket = btSocket;
		this.running = new AtomicBoolean(false);
		// Created unbound so setReuseAddress can take effect before bind; binding to a port
		// without an address listens on all interfaces, which is why acceptLocalConnection filters
		// peers. Bind failure throws from the constructor.
		this.localServerSocket = new ServerSocket();
		this.localServerSocket.setReuseAddress(true);
		this.localServerSocket.bind(new InetSocketAddress(BT_SOCKET_PORT));
	}

	public synchronized void cancel() {
		// Closing the server socket makes a pending accept in run throw, so a loop still waiting
		// for its client ends.
		if (!this.localServerSocket.isClosed())
			try {
				this.localServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing server socket: " + e.getMessage());
			}

		// Cleared before the accepted socket is closed, so run's finally block sees false and
		// skips closing the server socket again.
		this.running.set(false);
		if (this.localSocket != null)
			try {
				this.localSocket.close();
				this.localSocket = null;
			} catch (IOException e) {
				Log.e(TAG, "Error closing socket: " + e.getMessage());
			}
	}

	public boolean isRunning() {
		return this.running.get();
	}

	/**
	 * Keeps accepting until a peer with a loopback address connects; any other peer is closed and
	 * the wait continues, so this blocks until a local client arrives or the server socket is
	 * closed.
	 */
	private Socket acceptLocalConnection() throws IOException {
		while (true) {
			Socket socket = this.localServerSocket.accept();
			if (socket.getInetAddress() != null && socket.getInetAddress().isLoopbackAddress())
				return socket;
			Log.w(TAG, "Rejected non-local connection");
			socket.close();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// create a byte array for holding the input
		final byte[] inputArray = new byte[2048];
		// read returns the count of bytes placed in inputArray, or -1 at end of stream.
		int bytesRead;
		try {
			InputStream localInputStream;
			OutputStream btOutputStream;
			this.running.set(true);
			this.localSocket = acceptLocalConnection();
			localInputStream = this.localSocket.getInputStream();
			btOutputStream = this.btSocket.getOutputStream();
			try {
				// Loops until the client closes its side (-1); a zero-length read writes nothing,
				// and each write sends only the bytes just read, e.g. 300 of the 2048.
				while ((bytesRead = localInputStream.read(inputArray, 0, 2048)) >= 0)
					if (bytesRead > 0)
						btOutputStream.write(inputArray, 0, bytesRead);
			} finally {
				localInputStream.close();
				// Still true only when the loop ended without cancel; then the server socket is
				// closed here to free the port and the flag is cleared.
				if (this.running.get()) {
					this.localServerSocket.close();
					this.running.set(false);
				}
			}
			// Reached only when the client ended the stream; exceptions from accept, read or
			// write, including those caused by cancel, go to onError instead.
			this.listener.onFinishedLoop();
		} catch (IOException e) {
			Log.e(TAG, "Error handling socket: " + e.getMessage());
			e.printStackTrace();
			this.listener.onError();
		}
	}

}
