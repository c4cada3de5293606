/*
 * Listens on a fixed local UDP port on its own thread and rebuilds text sentences from the
 * datagrams, passing each complete one to the handler. Pieces collect in a buffer until it ends
 * with '*' and two characters. Text after a line break in a datagram is held back and starts the
 * next buffer. cancel() from another thread clears the flag and closes the socket, and
 * onReadFinished is called after the loop exits.
 */
package pl.com.norveno.android.libs.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class UdpDataReader extends Thread {

    private static final String TAG = "BluetoothDataReader";
    /**
     * Set true at the start of run() and false when the loop should end. cancel() also closes the
     * socket, which ends a blocking receive.
     */
    private final AtomicBoolean running;
    private final UdpDataReadHandler handler;

    public UdpDataReader(UdpDataReadHandler handler) {
        this.handler = handler;
        running = new AtomicBoolean(false);
    }

    /**
     * Volatile so that cancel() on another thread sees the socket created in run(); it is null
     * until run() has made it.
     */
    private volatile DatagramSocket serverSocket;

    /**
     * Closing the socket makes a receive blocked in run() throw, and the loop then ends because
     * the flag is already false.
     */
    public void cancel() {
        running.set(false);
        DatagramSocket socket = serverSocket;
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isReading() {
        return running.get();
    }

    @Override
    public void run() {
        running.set(true);

        StringBuilder msgBuffer = new StringBuilder();
        String nextSentenceStart = "";

        try {
            // If binding fails the flag is cleared, so the loop never runs and onReadFinished
            // follows at once.
            serverSocket = new DatagramSocket(46434);

        } catch (SocketException e) {
            e.printStackTrace();
            running.set(false);
        }
        while (running.get()) {
            // A datagram longer than 512 bytes is cut to this size by receive.
            byte[] receivedData = new byte[512];

            DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);

            try {
                serverSocket.receive(receivedPacket);
            } catch (IOException e) {
                e.printStackTrace();
                running.set(false);
            }
            byte[] finalReceivedData = new byte[receivedPacket.getLength()];
            System.arraycopy(receivedData, 0, finalReceivedData, 0, receivedPacket.getLength());
            // Decoded with the platform default charset.
            String nmeaData = new String(finalReceivedData, 0, finalReceivedData.length);

            // Datagrams starting with these two bytes are dropped without touching the buffer.
            if (finalReceivedData.length >= 2
                    && finalReceivedData[0] == (byte) 0xB5 && finalReceivedData[1] == (byte) 0x62) {
                //ignoruje
                continue;
            }
            // E.g. "ABC*12\r\n$GP" splits into "ABC*12" and "$GP": the first is appended, and the
            // second waits in nextSentenceStart; three or more parts drop the whole datagram.
            String[] split = splitLines(nmeaData);
            int size = split.length;
            if (size == 0) {
                continue;
            } else if (size == 1) {
                if (!StringUtils.isNullOrEmpty(split[0])) {
                    msgBuffer.append(split[0]);
                }
            } else if (size == 2) {
                if (!StringUtils.isNullOrEmpty(split[0])) {
                    msgBuffer.append(split[0]);
                }
                if (!StringUtils.isNullOrEmpty(split[1])) {
                    nextSentenceStart = split[1];
                }
            } else {
                Log.w(TAG, "za duzo czesci nmea");
                continue;
            }

            // When the buffer ends in a checksum it is handed over, and the buffer restarts with
            // the carried-over start of the next sentence.
            if (msgBuffer.toString().matches(".*\\*..$")) {
                //completeMsg: ends with a checksum
                handler.onDataRead(msgBuffer.toString());
                msgBuffer = new StringBuilder();
                msgBuffer.append(nextSentenceStart.trim());
                nextSentenceStart = "";
            }
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        running.set(false);
        handler.onReadFinished();
    }

    /**
     * Splits on the first kind of line break found, trying CRLF first so it is not treated as two
     * breaks; String.split drops trailing empty parts, so "ABC*12\r\n" gives one part.
     */
    private String[] splitLines(String msg) {
        if (msg.contains("\r\n")) {
            return msg.split("\r\n");
        } else if (msg.contains("\n")) {
            return msg.split("\n");
        } else if (msg.contains("\r")) {
            return msg.split("\r");
        } else {
            return new String[]{msg}; //no end mark one line only
        }
    }

    public interface UdpDataReadHandler {

        void onDataRead(String nmeaData);

        void onReadFinished();
    }
}
