/*
 * Accepts one loopback TCP client on BT_SOCKET_PORT and copies every byte it sends to a USB bulk
 * OUT endpoint until the client closes its stream. The constructor binds the server socket, so
 * creating the object throws IOException if the port is taken; run then blocks in accept. cancel
 * may be called from another thread. Closing the sockets makes a blocked accept or read throw
 * IOException, which ends run through onError.
 */
package pl.com.norveno.android.libs.usb.ublox;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ten obiekt realizuje forwarding danych RTCM odbieranych na lokalnym gnieździe (port BT_SOCKET_PORT)
 * do modułu u-blox podłączonego przez USB.
 */
public class UbloxUsbToRtkLoop extends Thread {

    // Logcat tag
    private static final String TAG = "UbloxUsbToRtkLoop";

    public static final int BT_SOCKET_PORT = 5618;

    private final AtomicBoolean running;
    private final ServerSocket localServerSocket;
    private Socket localSocket;
    private UsbDeviceConnection usbConnection;
    private final UsbEndpoint mBulkOutEndpoint;
    private final UbloxUsbToRtkLoopListener listener;

    public interface UbloxUsbToRtkLoopListener {
        public void onFinishedLoop();

        public void onError();
    }

    public UbloxUsbToRtkLoop(UsbDeviceConnection usbConnection, UsbEndpoint outEndpoint, UbloxUsbToRtkLoopListener listener) throws IOException {
        this.usbConnection = usbConnection;
        this.listener = listener;
        mBulkOutEndpoint = outEndpoint;

        running = new AtomicBoolean(false);

        localServerSocket = new ServerSocket();

        // Reusing the address lets a new loop bind the port right after a previous one has closed
        // it.
        localServerSocket.setReuseAddress(true);
        // Binding to the loopback address means only processes on the same device can connect.
        localServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), BT_SOCKET_PORT));
    }

    /**
     * synchronized. Clearing running here tells run's finally block not to close the server socket
     * a second time.
     */
    public synchronized void cancel() {

        if (!localServerSocket.isClosed()) {
            try {
                localServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing server socket: " + e.getMessage());
            }
        }
        running.set(false);

        if (localSocket != null) {
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "Error closing socket: " + e.getMessage());
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        InputStream localInputStream = null;

        try {
            running.set(true);
            // Only one client is ever accepted; a later connection attempt is not served.
            localSocket = localServerSocket.accept();

            localInputStream = localSocket.getInputStream();

            int bytesRead = 0;

            try {
                while (true) {
                    // read blocks until data arrives. A result of -1 means the client closed its
                    // side, which ends the loop normally.
                    bytesRead = localInputStream.read(buffer, 0, 2048);
                    if (bytesRead < 0) break;
                    if (bytesRead > 0) {
                        // Forwards exactly the bytes read, with a 4096 ms timeout; the result is
                        // not checked.
                        usbConnection.bulkTransfer(mBulkOutEndpoint, buffer, 0, bytesRead, 4096);
                    }
                }
            } finally {
                localInputStream.close();

                // If running is still set, the stream ended without a cancel, so the server socket
                // is closed here, and this object cannot accept again afterwards.
                if (running.get()) {
                    localServerSocket.close();
                    running.set(false);
                }
            }

            // Reached only after a normal end of stream; any IOException skips this and calls
            // onError instead.
            listener.onFinishedLoop();

        } catch (IOException e) {
            Log.e(TAG, "Error handling socket: " + e.getMessage());
            e.printStackTrace();
            listener.onError();
        }
    }
}
