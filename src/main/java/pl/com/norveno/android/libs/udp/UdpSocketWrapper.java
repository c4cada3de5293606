/*
 * Sends byte arrays as single datagrams to a fixed port on the loopback address, and offers a
 * static helper that joins byte arrays.
 */
package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSocketWrapper {

    private final DatagramSocket datagramSocket;

    public UdpSocketWrapper() throws SocketException, UnknownHostException {

        datagramSocket = new DatagramSocket();
        InetAddress target = InetAddress.getByName("127.0.0.1");
        int mockPort = 46435;
        // Connecting fixes the destination, so send needs no address for each packet.
        datagramSocket.connect(target, mockPort);

    }

    /**
     * Returns null if the varargs array or any element is null; e.g. {1,2} and {3} give {1,2,3},
     * with destPos reaching 2 for the second array.
     */
    public static byte[] append(final byte[]... arrays) {

        if (arrays == null)
            return null;

        int size = 0;
        for (final byte[] a : arrays) {

            if (a == null)
                return null;

            size += a.length;
        }

        final byte[] res = new byte[size];

        int destPos = 0;
        for (int i = 0; i < arrays.length; i++) {
            if (i > 0) destPos += arrays[i - 1].length;
            final int length = arrays[i].length;
            System.arraycopy(arrays[i], 0, res, destPos, length);
        }

        return res;
    }

    public void send(byte[] buf) throws IOException {
        DatagramPacket p = new DatagramPacket(buf, 0, buf.length);
        datagramSocket.send(p);
    }

    public void close() {
        datagramSocket.close();
    }
}
