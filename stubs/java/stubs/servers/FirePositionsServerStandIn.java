package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the fire positions server (an outside server), on 127.0.0.1.
 * POST api/login {username, password}: a known user gets {token, data:{user_channel_id}}, others 401.
 * POST api/position (Bearer token) {latitude, longitude, azimuth, speed}: stores the user's last
 * position with the time it came. GET api/positions (Bearer token): {total, data:[{user_name,
 * latitude, longitude, time}]} of every user that sent a position. A missing or unknown token gets
 * 401.
 */
public class FirePositionsServerStandIn {
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> positions = new ConcurrentHashMap<>();

    public FirePositionsServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/login", this::login);
        server.createContext("/api/position", this::position);
        server.createContext("/api/positions", this::positions);
    }

    public FirePositionsServerStandIn addUser(String name, String password) {
        passwords.put(name, password);
        return this;
    }

    /** Positions as the server holds them, by user name. */
    public Map<String, ObjectNode> getPositions() {
        return positions;
    }

    public FirePositionsServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode body = mapper.readTree(ex.getRequestBody());
        String user = body.path("username").asText(null);
        String pass = body.path("password").asText(null);
        if (!"POST".equals(ex.getRequestMethod()) || user == null || !passwords.containsKey(user)
                || !passwords.get(user).equals(pass)) {
            send(ex, 401, "{\"error\":\"bad credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("token", token);
        answer.putObject("data").put("user_channel_id", Integer.toHexString(user.hashCode()));
        send(ex, 200, mapper.writeValueAsString(answer));
    }

    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    private void position(HttpExchange ex) throws IOException {
        String user = user(ex);
        if (user == null) {
            send(ex, 401, "{}");
            return;
        }
        JsonNode body = mapper.readTree(ex.getRequestBody());
        ObjectNode position = mapper.createObjectNode();
        position.put("user_name", user);
        position.put("latitude", body.path("latitude").asDouble());
        position.put("longitude", body.path("longitude").asDouble());
        position.put("azimuth", body.path("azimuth").asDouble());
        position.put("speed", body.path("speed").asDouble());
        position.put("time", System.currentTimeMillis());
        positions.put(user, position);
        send(ex, 200, "{}");
    }

    private void positions(HttpExchange ex) throws IOException {
        if (user(ex) == null) {
            send(ex, 401, "{}");
            return;
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("total", positions.size());
        ArrayNode data = answer.putArray("data");
        for (ObjectNode p : positions.values()) {
            ObjectNode item = p.deepCopy();
            item.remove("azimuth");
            item.remove("speed");
            data.add(item);
        }
        send(ex, 200, mapper.writeValueAsString(answer));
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
