/*
 * Stand-in for the licence server that AppLicenseRegistrationModule talks to (register, unlock and
 * crash-report consent change, JSON over HTTPS POST). It runs on 127.0.0.1, reads each request the
 * module sends and always refuses it: it holds no licence keys, issues no trials, unlocks nothing
 * and accepts no consent change. It never answers with an unlocking key.
 * It serves TLS with the key and certificate of the JVM's key store (javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword); the build makes one for 127.0.0.1 that the test JVM trusts.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServerStandIn {

    public static final int DEFAULT_PORT = 18071;

    private final HttpsServer server;
    private final String appCode;
    private final String appVersion;
    /** Requests received, in order, as "path json". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param appCode    application code the server knows
     * @param appVersion application version the server knows
     */
    public LicenceServerStandIn(int port, String appCode, String appVersion) throws IOException {
        this.appCode = appCode;
        this.appVersion = appVersion;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
    }

    private static SSLContext tls() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        requests.add(path + " " + body);
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject request = new JSONObject(body);
                String result = refusal(request);
                if (path.endsWith("/AppLicenseRegister")) {
                    answer.put("registrationResult", result);
                } else if (path.endsWith("/AppLicenseUnlock")) {
                    answer.put("unlockResult", result);
                } else if (path.endsWith("/AppLicenseCrashlyticsConsentChange")) {
                    answer.put("result", result);
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] out = (status == 200 ? answer.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The reason for refusing: an unknown application, a request without a machine key, else an
     * unknown licence key (this server knows none, so an empty key, a demo request, gets the
     * same answer).
     */
    private String refusal(JSONObject request) {
        if (!appCode.equals(request.optString("appCode")) || !appVersion.equals(request.optString("appVersion")))
            return "UNKNOWN_APP_CODE_VERSION";
        if (request.optString("machineKey").isEmpty())
            return "UNKNOWN_ERROR";
        return "UNKNOWN_LICENSE_KEY";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the stand-in on its default port until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new LicenceServerStandIn(port, args.length > 1 ? args[1] : "MLAS_LITE", args.length > 2 ? args[2] : "8").start();
    }
}
