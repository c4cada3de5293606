/*
 * Base for a background thread that receives a correction stream over a local TCP connection. The
 * constructor binds a server socket on the loopback address at a fixed port. A subclass's loop
 * calls connectToCorrectionsStream to wait for one client and read its stream, and checks the
 * running flag to decide when to stop. cancel can be called from another thread and closes both
 * sockets to unblock that loop.
 */
package pl.com.norveno.android.libs;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRtkLoop extends Thread {

    public static final int CORRECTIONS_PORT = 5618;

    protected final RtkLoopListener listener;
    private final ServerSocket correctionsServerSocket;
    /**
     * Atomic so that a flag set by cancel on one thread is seen at once by the loop thread.
     */
    private final AtomicBoolean running;

    private String TAG;
    /**
     * Set by connectToCorrectionsStream and read by cancel; null until a client connects and after
     * cancel closes it.
     */
    private Socket correctionsSocket;

    protected BaseRtkLoop(String tag, RtkLoopListener listener) throws IOException {
        TAG = tag;
        this.listener = listener;
        this.running = new AtomicBoolean(false);
        correctionsServerSocket = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets a new instance bind the
        // port while an earlier connection is still in TIME_WAIT.
        correctionsServerSocket.setReuseAddress(true);
        // Loopback only, so only processes on the same device can connect; if the port is already
        // held, bind throws IOException and construction fails.
        correctionsServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CORRECTIONS_PORT));
    }

    protected InputStream connectToCorrectionsStream() throws IOException {
        // Blocks until a client connects, or throws once the server socket is closed.
        correctionsSocket = correctionsServerSocket.accept();
        return correctionsSocket.getInputStream();
    }

    protected String getTAG() {
        return TAG;
    }

    protected boolean getRunning() {
        return running.get();
    }

    protected void closeCorrectionsServerSocket() throws IOException {
        correctionsServerSocket.close();
    }

    protected void setRunningOnTrue() {
        this.running.set(true);
    }

    protected void setRunningOnFalse() {
        this.running.set(false);
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Closes the server socket if still open, then the client socket, so a thread blocked in
     * accept() or read() is released.
     */
    public synchronized void cancel() {
        if (!this.correctionsServerSocket.isClosed()) {
            try {
                this.correctionsServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing server socket: " + e.getMessage());
            }
        }
        this.running.set(false);
        // Local copy so the null check and close act on one reference.
        Socket correctionsSocket = this.correctionsSocket;
        if (correctionsSocket != null) {
            try {
                correctionsSocket.close();
                this.correctionsSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "Error closing socket: " + e.getMessage());
            }
        }
    }

}
