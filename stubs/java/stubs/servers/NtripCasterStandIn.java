/*
 * An accept loop runs on one daemon thread and hands each connection to its own daemon thread,
 * which parses the request and either writes a single reply or streams. stop clears the running
 * flag and closes the socket, which ends the accept loop; a streaming thread ends when its flag
 * check fails or the client goes away.
 */
package stubs.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an NTRIP correction caster (the real casters are outside servers), on 127.0.0.1.
 * "GET /" answers the source table of the mount points it was given; "GET /MOUNT" answers
 * "ICY 200 OK" and then streams, once a second, an RTCM 3 message 1005 (reference station position,
 * ECEF from the mount point's latitude and longitude) framed with its CRC-24Q. With a user set,
 * requests without the matching Basic authorization get 401.
 */
public class NtripCasterStandIn implements Runnable {
    private final ServerSocket server;
    private final Map<String, double[]> mounts = new LinkedHashMap<>();
    private final String user;
    private final String password;
    private volatile boolean running = true;

    public NtripCasterStandIn(int port, String user, String password) throws IOException {
        this.server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        this.user = user;
        this.password = password;
    }

    public NtripCasterStandIn addMount(String name, double lat, double lon) {
        mounts.put(name, new double[]{lat, lon});
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public NtripCasterStandIn start() {
        Thread t = new Thread(this, "ntrip-caster");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        running = false;
        server.close();
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String request = in.readLine();
            String auth = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("authorization: basic ")) {
                    auth = line.substring(21).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            if (request == null || !request.startsWith("GET ")) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String path = request.split(" ")[1];
            if (path.equals("/") || path.equals("/sourcetable.txt")) {
                out.write(sourceTable().getBytes(StandardCharsets.US_ASCII));
                return;
            }
            double[] mount = mounts.get(path.substring(1));
            if (mount == null) {
                out.write(sourceTable().getBytes(StandardCharsets.US_ASCII));
                return;
            }
            if (user != null && !Base64.getEncoder().encodeToString((user + ":" + password)
                    .getBytes(StandardCharsets.US_ASCII)).equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] frame = rtcm1005(mount[0], mount[1], 0);
            while (running) {
                out.write(frame);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // client went away
        }
    }

    private String sourceTable() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, double[]> m : mounts.entrySet()) {
            body.append(String.format(java.util.Locale.ROOT,
                    "STR;%s;%s;RTCM 3.2;1005(1);2;GPS+GLO;NET;POL;%.2f;%.2f;1;0;stand-in;none;%s;N;0;\r\n",
                    m.getKey(), m.getKey(), m.getValue()[0], m.getValue()[1], user == null ? "N" : "B"));
        }
        body.append("ENDSOURCETABLE\r\n");
        return "SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body;
    }

    /** RTCM 3 message 1005 for a station at lat/lon (degrees) and height h (m) on WGS84. */
    static byte[] rtcm1005(double latDeg, double lonDeg, double h) {
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double x = (n + h) * Math.cos(lat) * Math.cos(lon);
        double y = (n + h) * Math.cos(lat) * Math.sin(lon);
        double z = (n * (1 - e2) + h) * Math.sin(lat);
        BitWriter w = new BitWriter(19);
        w.put(1005, 12).put(0, 12).put(0, 6).put(1, 1).put(1, 1).put(0, 1).put(0, 1);
        w.put(Math.round(x * 10000), 38).put(1, 1).put(0, 1).put(Math.round(y * 10000), 38).put(0, 2)
                .put(Math.round(z * 10000), 38);
        byte[] payload = w.bytes;
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xD3;
        frame[1] = (byte) ((payload.length >> 8) & 0x03);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int crc = crc24q(frame, payload.length + 3);
        frame[frame.length - 3] = (byte) (crc >> 16);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    static int crc24q(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    private static final class BitWriter {
        final byte[] bytes;
        int pos;

        BitWriter(int size) {
            bytes = new byte[size];
        }

        BitWriter put(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--, pos++) {
                if (((value >> i) & 1) != 0) bytes[pos / 8] |= (byte) (0x80 >> (pos % 8));
            }
            return this;
        }
    }
}
