package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the drone data (sat-monitoring) server that SatMonitorRepository talks to, on
 * 127.0.0.1. POST login (X-Auth-Username/X-Auth-Password headers) gives {token: a JWT whose payload
 * names the user and the area whose photos the user may send (area_extent, WKT in EPSG:2180)};
 * with the session cookie (X-Auth-Login, X-Auth-Token): POST datastore/save creates a data store (201,
 * {data: store with dataStoreId}), POST datastore/update marks it submitted (201), POST
 * datastore/remove deletes it (200), POST import/?datastoreName=... stores the multipart body's part
 * "file" under that data store (200). GET mlas/drones (X-Auth headers) lists the drones it was given.
 */
public class DroneDataServerStandIn {
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> areas = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> dataStores = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> files = new ConcurrentHashMap<>();
    private final ArrayNode drones;
    private final AtomicInteger nextId = new AtomicInteger(1);

    public DroneDataServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        drones = mapper.createArrayNode();
        server.createContext("/", this::handle);
    }

    public DroneDataServerStandIn addUser(String name, String password, String areaExtent) {
        passwords.put(name, password);
        areas.put(name, areaExtent);
        return this;
    }

    public DroneDataServerStandIn addDrone(String code, String name, float sensorWidth, float focalLength) {
        drones.addObject().put("droneCode", code).put("droneName", name)
                .put("sensorWidth", sensorWidth).put("focalLength", focalLength);
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Map<String, ObjectNode> getDataStores() {
        return dataStores;
    }

    public Map<String, List<byte[]>> getFiles() {
        return files;
    }

    public DroneDataServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean credentials(HttpExchange ex) {
        String user = ex.getRequestHeaders().getFirst("X-Auth-Username");
        return user != null && passwords.containsKey(user)
                && passwords.get(user).equals(ex.getRequestHeaders().getFirst("X-Auth-Password"));
    }

    /** The session is the cookie "X-Auth-Login=user;X-Auth-Token=token" of a token given by login. */
    private boolean bearer(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return false;
        }
        String user = null, token = null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("X-Auth-Login")) user = kv[1];
            if (kv.length == 2 && kv[0].equals("X-Auth-Token")) token = kv[1];
        }
        return token != null && user != null && user.equals(tokens.get(token));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        byte[] body = readAll(ex.getRequestBody());
        if (path.equals("login")) {
            if (!credentials(ex)) {
                send(ex, 401, "{}");
                return;
            }
            String user = ex.getRequestHeaders().getFirst("X-Auth-Username");
            long now = System.currentTimeMillis() / 1000;
            ObjectNode payload = mapper.createObjectNode().put("sub", user).put("login", user)
                    .put("role", "USER").put("iat", now).put("exp", now + 3600);
            payload.putObject("area").put("area_id", 1).put("area_name", user).put("area_extent", areas.get(user));
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(mapper.writeValueAsBytes(payload)) + ".stand-in";
            tokens.put(token, user);
            send(ex, 200, mapper.writeValueAsString(mapper.createObjectNode().put("token", token)));
        } else if (path.equals("mlas/drones")) {
            if (!credentials(ex) && !bearer(ex)) {
                send(ex, 401, "{}");
                return;
            }
            ObjectNode answer = mapper.createObjectNode();
            answer.set("drones", drones);
            send(ex, 200, mapper.writeValueAsString(answer));
        } else if (!bearer(ex)) {
            send(ex, 401, "{}");
        } else if (path.equals("datastore/save")) {
            ObjectNode store = (ObjectNode) mapper.readTree(body);
            store.put("dataStoreId", nextId.getAndIncrement());
            store.put("status", "CREATED");
            dataStores.put(store.path("dataStoreName").asText(), store);
            ObjectNode answer = mapper.createObjectNode();
            answer.set("data", store);
            send(ex, 201, mapper.writeValueAsString(answer));
        } else if (path.equals("datastore/update") || path.equals("datastore/remove")) {
            JsonNode store = mapper.readTree(body);
            String name = store.path("dataStoreName").asText();
            if (!dataStores.containsKey(name)) {
                send(ex, 404, "{}");
            } else if (path.endsWith("update")) {
                dataStores.get(name).put("status", "SUBMITTED");
                send(ex, 201, "{}");
            } else {
                dataStores.remove(name);
                files.remove(name);
                send(ex, 200, "{}");
            }
        } else if (path.equals("import")) {
            String query = ex.getRequestURI().getRawQuery();
            String name = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("datastoreName=")) {
                    name = java.net.URLDecoder.decode(pair.substring(14), "UTF-8");
                }
            }
            byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (name == null || !dataStores.containsKey(name) || file == null || file.length == 0) {
                send(ex, 400, "{}");
                return;
            }
            files.computeIfAbsent(name, k -> new ArrayList<>()).add(file);
            send(ex, 200, "{}");
        } else {
            send(ex, 404, "{}");
        }
    }

    /** The content of the multipart body's part named "file", or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").trim();
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            int content = text.indexOf("\r\n\r\n", start);
            if (next < 0 || content < 0 || content > next) {
                return null;
            }
            if (text.substring(start, content).contains("name=\"file\"")) {
                return java.util.Arrays.copyOfRange(body, content + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
