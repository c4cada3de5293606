/*
 * Forwards RTK correction data from a local TCP client to a Bluetooth receiver, converting each
 * chunk into receiver commands first. The constructor binds a server socket on port 5618; run
 * accepts one loopback client and, for every chunk read, asks
 * CHC_Receiver.CHCGetCmdSendDiffDataToOEM to build commands for the stored receiver and writes
 * each command's bytes to the Bluetooth output stream. cancel, from another thread, closes the
 * server and accepted sockets so a blocked accept or read throws and run ends through onError. run
 * and cancel share the running flag and localSocket; cancel clears the flag before closing the
 * accepted socket so run's cleanup skips closing the server socket.
 */
package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.velviro.gnss.sdk.CHC_CMD;
import com.velviro.gnss.sdk.CHC_CMDRef;
import com.velviro.gnss.sdk.CHC_Receiver;
import com.velviro.gnss.sdk.CHC_ReceiverRef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that supports virtual RTK loop for bluetooth GNSS devices
 *
 * RTK data is accepted on a local server socket, wrapped into receiver
 * commands and passed on to the bluetooth socket of the device
 */
public class I73BluetoothToRtkLoop extends Thread {

	private static final String TAG = "BluetoothToRtkLoop";

	/**
	 * Same port value as BluetoothToRtkLoop.BT_SOCKET_PORT.
	 */
	public static final int BT_SOCKET_PORT = 5618;

	public interface BluetoothToRtkLoopListener {

		void onError();

		void onFinishedLoop();

	}

	private final BluetoothToRtkLoopListener listener;

	private final BluetoothSocket btSocket;

	private final ServerSocket localServerSocket;

	private final AtomicBoolean running;

	private final CHC_ReceiverRef receiver;

	private Socket localSocket;

	public I73BluetoothToRtkLoop(BluetoothToRtkLoopListener listener, BluetoothSocket btSocket, CHC_ReceiverRef receiver)
			throws IOException {
		super();
		this.listener = listener;
		this.btSocket = btSocket;
		this.receiver = receiver;
		this.running = new AtomicBoolean(false);
		// Left unbound until setReuseAddress is applied; binding without an address listens on
		// every interface, so acceptLocalConnection must reject remote peers. A bind failure
		// throws out of the constructor.
		this.localServerSocket = new ServerSocket();
		this.localServerSocket.setReuseAddress(true);
		this.localServerSocket.bind(new InetSocketAddress(BT_SOCKET_PORT));
	}

	public synchronized void cancel() {
		// Closing the server socket unblocks an accept that run may still be waiting in.
		if (!this.localServerSocket.isClosed())
			try {
				this.localServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Error closing server socket: " + e.getMessage());
			}

		// Cleared before the accepted socket is closed, so the finally block in run does not close
		// the server socket a second time.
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
	 * Blocks until a loopback peer connects; each non-local connection is closed and accepting
	 * continues, until the server socket is closed.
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
		// Number of bytes read into inputArray, or -1 once the client has closed its side.
		int bytesRead;
		try {
			InputStream localInputStream;
			OutputStream btOutputStream;
			this.running.set(true);
			this.localSocket = acceptLocalConnection();
			localInputStream = this.localSocket.getInputStream();
			btOutputStream = this.btSocket.getOutputStream();
			try {
				// Ends when the client closes (-1); zero-length reads produce no commands.
				while ((bytesRead = localInputStream.read(inputArray, 0, 2048)) >= 0)
					if (bytesRead > 0) {
                        CHC_CMDRef cmds = new CHC_CMDRef();

                        // Arrays.copyOf trims the buffer to the bytes actually read, e.g. 300
                        // bytes read gives a 300-byte array rather than the full 2048; the command
                        // list is filled into cmds.
                        CHC_Receiver.CHCGetCmdSendDiffDataToOEM(this.receiver, Arrays.copyOf(inputArray, bytesRead), cmds);

                        // Each command is written whole, in the order the SDK returned them.
                        for (CHC_CMD cmd : cmds.getCmds()) {
                            btOutputStream.write(cmd.getCmd(), 0, cmd.getCmd().length);
                        }
                    }
			} finally {
				localInputStream.close();
				// True only when the loop ended without cancel; the server socket is then closed
				// to release the port.
				if (this.running.get()) {
					this.localServerSocket.close();
					this.running.set(false);
				}
			}
			// Called only after the client ended the stream normally; any IOException, including
			// one caused by cancel, leads to onError.
			this.listener.onFinishedLoop();
		} catch (IOException e) {
			Log.e(TAG, "Error handling socket: " + e.getMessage());
			e.printStackTrace();
			this.listener.onError();
		}
	}

}
