/*
 * Stand-in for the server of the update file (R.string.url_to_update_file) that AppUpdateService reads.
 * It runs on 127.0.0.1 and serves the packages of a folder, named "<appCode>-<versionCode>.apk":
 * GET <path>?appCode=C&appVersion=V answers the update file of app code C, JSON
 * {"versionCode": newest version code, "apkUrl": address of that package}, or 404 when it has no
 * package of C; GET /apk/<name> sends the package itself.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateFileServer {

    public static final int DEFAULT_PORT = 18086;
    private static final String APK_PATH = "/apk/";

    private final HttpServer server;
    private final File packages;
    private final int port;

    public UpdateFileServer(int port, File packages) throws IOException {
        this.port = port;
        this.packages = packages;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(APK_PATH)) {
            File apk = new File(packages, new File(path.substring(APK_PATH.length())).getName());
            if (apk.isFile()) {
                send(exchange, 200, Files.readAllBytes(apk.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
            return;
        }
        String appCode = parameter(exchange.getRequestURI().getRawQuery(), "appCode");
        Pattern name = Pattern.compile(Pattern.quote(appCode == null ? "" : appCode) + "-(\\d+)\\.apk");
        int newest = -1;
        String newestName = null;
        File[] files = packages.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = name.matcher(file.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > newest) {
                newest = Integer.parseInt(m.group(1));
                newestName = file.getName();
            }
        }
        if (appCode == null || newestName == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String json = "{\"versionCode\": " + newest + ", \"apkUrl\": \"http://127.0.0.1:" + port + APK_PATH
                + newestName + "\"}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static String parameter(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
