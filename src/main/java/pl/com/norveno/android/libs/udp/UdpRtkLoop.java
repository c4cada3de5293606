/*
 * Forwards correction data from the stream that connectToCorrectionsStream returns, sending each
 * chunk read as one UDP datagram through UdpSocketWrapper. The loop ends at end of stream. The
 * finally block closes the stream and, if the loop is still marked running, closes the server
 * socket and clears the flag. The listener then gets onFinishedLoop, or onError if an IOException
 * occurs.
 */
package pl.com.norveno.android.libs.udp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import pl.com.norveno.android.libs.BaseRtkLoop;
import pl.com.norveno.android.libs.RtkLoopListener;

public class UdpRtkLoop extends BaseRtkLoop {

    private final UdpSocketWrapper udpSocket;

    public UdpRtkLoop(RtkLoopListener listener,
                      UdpSocketWrapper udpSocket) throws IOException {
        super("UdpRtkLoop", listener);
        this.udpSocket = udpSocket;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        try {
            setRunningOnTrue();
            InputStream stream = connectToCorrectionsStream();
            try {
                int receivedBytes = 0;
                // Read returns -1 at end of stream, which ends the loop; a read of 0 bytes sends
                // nothing.
                while ((receivedBytes = stream.read(buffer, 0, buffer.length)) >= 0) {
                    if (receivedBytes > 0) {
                        // The copy makes each datagram exactly the bytes just read, at most 2048.
                        udpSocket.send(Arrays.copyOf(buffer, receivedBytes));
                    }
                }
            } finally {
                stream.close();
                if (getRunning()) {
                    closeCorrectionsServerSocket();
                    setRunningOnFalse();
                }
            }
            listener.onFinishedLoop();

        } catch (IOException e) {
            Log.e(getTAG(), "Error handling socket: " + e.getMessage());
            e.printStackTrace();
            listener.onError();
        }
    }


}
