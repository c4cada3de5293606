package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the notes and recommendations sync server (an outside server), on 127.0.0.1. All
 * requests are JSON POSTs; every one but login needs the session cookie that login sets.
 * /notes/login (body: the licence text; a licence request in JSON stands for its licence and machine keys, its
 * times change from call to call): the user of that licence gets {userId, key, hasFcmToken};
 * a licence with no public key yet gets 401 [{logref:"No user data"}] (and a session).
 * /notes/user {publicKey}: registers the session user's public key, answers as login.
 * /notes/users [{addressForest}]: the forests become the user's own; answers {users, newUsersOfOldNotes}
 * with every registered user (the asking one too) whose forest shares a prefix with one of them (id, userDetails
 * {publicKey, addressForest}).
 * /notes/send {newNotes:[{note, recipients:[{licenceId, encryptionKey}]}]}: keeps each note for each
 * recipient with its key, saved now (noteSaveDate) under its owner (noteOwner, noteOwnerName = the licence);
 * answers {rejectedNotes:[], insertionTime:[{noteUuid, noteOwnerID, noteOwnerName, synchronizationDate}]}.
 * /notes/get, /recommendations/get {lastSyncDate:{lastSyncDate}}: the notes kept for the session user
 * since that time, {userNotes:[{note, encryptionKey}], disabledNotes:[], noteUpdateTimestamp}. The app sends the
 * time back to the second, so a note counts as changed at the next whole second (sent again rather than lost).
 * /recommendations/owners [{noteUuid, ownerId}]: for each note kept for the session user, its owner
 * and the note key of the user, {noteOwners:[{ownerId, noteUuid, encryptionKey}], disabledRecommendation:[]}.
 * /recommendations/update [{noteUuid, noteOwnerId, recommendationDate, realizationDate,
 * realizationStatus, realizationNote}]: writes the realization into every kept copy of the note, synced now
 * (noteSynchroDate), and hands it on to the note's owner (its copy counts as changed now); answers as /notes/send.
 * A realization another user recorded first stands: the update is rejected and the user's own copy of the note
 * (with that realization) goes back in rejectedNotes [{note, encryptionKey}].
 * /notes/fcm {fcmToken}: keeps the user's FCM token.
 */
public class NotesSyncServerStandIn {
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, ObjectNode> usersByLicence = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<ObjectNode> keptNotes = new ArrayList<>();
    private long nextUserId = 1;

    public NotesSyncServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/notes/login", this::login);
        server.createContext("/notes/user", authed((ex, user, body) -> {
            user.put("key", body.path("publicKey").asText(null));
            send(ex, 200, userPublicKey(user));
        }));
        server.createContext("/notes/users", authed(this::users));
        server.createContext("/notes/send", authed(this::sendNotes));
        server.createContext("/notes/get", authed(this::getNotes));
        server.createContext("/recommendations/get", authed(this::getNotes));
        server.createContext("/recommendations/owners", authed(this::owners));
        server.createContext("/recommendations/update", authed(this::updateRecommendations));
        server.createContext("/notes/fcm", authed((ex, user, body) -> {
            user.put("fcmToken", body.path("fcmToken").asText(null));
            send(ex, 200, mapper.createObjectNode());
        }));
    }

    public NotesSyncServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Notes as the server keeps them: {recipient, note, encryptionKey, time}. */
    public synchronized List<ObjectNode> getKeptNotes() {
        return new ArrayList<>(keptNotes);
    }

    /** The user of a licence, as the server knows it ({userId, key, forests, ...}), or null. */
    public ObjectNode getUser(String licence) {
        return usersByLicence.get(identity(licence));
    }

    private String identity(String licence) {
        try {
            JsonNode request = mapper.readTree(licence);
            if (request != null && request.has("machineKey"))
                return request.path("licenseKey").asText() + "/" + request.path("machineKey").asText();
        } catch (IOException e) {
            // not JSON: the text is the licence
        }
        return licence;
    }

    private interface UserHandler {
        void handle(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException;
    }

    private HttpHandler authed(UserHandler handler) {
        return ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            String licence = cookie == null ? null : sessions.get(cookie.replaceFirst("^SESSION=", ""));
            if (licence == null) {
                send(ex, 403, mapper.createArrayNode().add(mapper.createObjectNode().put("logref", "No session")));
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            handler.handle(ex, usersByLicence.get(licence), raw.length == 0 ? mapper.createObjectNode() : mapper.readTree(raw));
        };
    }

    private synchronized void login(HttpExchange ex) throws IOException {
        String licence = identity(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ObjectNode user = usersByLicence.get(licence);
        if (user == null) {
            user = mapper.createObjectNode().put("userId", nextUserId++).put("name", licence);
            user.putArray("forests");
            usersByLicence.put(licence, user);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, licence);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
        if (user.path("key").isTextual()) {
            send(ex, 200, userPublicKey(user));
        } else {
            send(ex, 401, mapper.createArrayNode().add(mapper.createObjectNode().put("logref", "No user data")));
        }
    }

    private ObjectNode userPublicKey(ObjectNode user) {
        return mapper.createObjectNode().put("userId", user.get("userId").asLong())
                .put("key", user.path("key").asText(null)).put("hasFcmToken", user.path("fcmToken").isTextual());
    }

    private synchronized void users(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException {
        ArrayNode forests = (ArrayNode) user.get("forests");
        for (JsonNode address : body) {
            String forest = address.path("addressForest").asText();
            boolean known = false;
            for (JsonNode f : forests)
                known |= f.asText().equals(forest);
            if (!known)
                forests.add(forest);
        }
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode users = reply.putArray("users");
        reply.putArray("newUsersOfOldNotes");
        for (ObjectNode other : usersByLicence.values()) {
            if (!other.path("key").isTextual() || !sharesForest(other.get("forests"), forests))
                continue;
            ObjectNode entry = users.addObject().put("id", other.get("userId").asLong());
            ObjectNode details = entry.putObject("userDetails").put("publicKey", other.get("key").asText());
            details.set("addressForest", other.get("forests"));
        }
        send(ex, 200, reply);
    }

    private static boolean sharesForest(JsonNode theirs, JsonNode mine) {
        for (JsonNode a : theirs)
            for (JsonNode b : mine)
                if (a.asText().startsWith(b.asText()) || b.asText().startsWith(a.asText()))
                    return true;
        return false;
    }

    private synchronized void sendNotes(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException {
        long now = System.currentTimeMillis();
        ObjectNode reply = mapper.createObjectNode();
        reply.putArray("rejectedNotes");
        reply.putArray("notesWithInvalidAddressForest");
        ArrayNode times = reply.putArray("insertionTime");
        for (JsonNode newNote : body.path("newNotes")) {
            ObjectNode note = ((ObjectNode) newNote.get("note").deepCopy()).put("noteOwner", user.get("userId").asLong())
                    .put("noteOwnerName", user.get("name").asText()).put("noteSaveDate", now);
            for (JsonNode recipient : newNote.path("recipients")) {
                ObjectNode kept = mapper.createObjectNode().put("recipient", recipient.path("licenceId").asLong())
                        .put("encryptionKey", recipient.path("encryptionKey").asText()).put("time", nextSecond(now));
                kept.set("note", note);
                keptNotes.add(kept);
            }
            times.addObject().put("noteUuid", note.path("noteUuid").asText())
                    .put("noteOwnerID", user.get("userId").asLong()).put("noteOwnerName", user.get("name").asText())
                    .put("synchronizationDate", now);
        }
        send(ex, 200, reply);
    }

    private synchronized void getNotes(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException {
        JsonNode last = body.path("lastSyncDate");
        JsonNode date = last.isObject() ? last.path("lastSyncDate") : last;
        long since = date.asLong(0);
        if (date.isTextual()) {
            // the app sends it as "yyyy-MM-dd HH:mm:ss" (UTC), to the second
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            since = format.parse(date.asText(), new ParsePosition(0)).getTime();
        }
        long now = System.currentTimeMillis();
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode userNotes = reply.putArray("userNotes");
        reply.putArray("disabledNotes");
        reply.put("noteUpdateTimestamp", now);
        for (ObjectNode kept : keptNotes) {
            if (kept.get("recipient").asLong() == user.get("userId").asLong() && kept.get("time").asLong() > since) {
                ObjectNode entry = userNotes.addObject().put("encryptionKey", kept.get("encryptionKey").asText());
                entry.set("note", kept.get("note"));
            }
        }
        send(ex, 200, reply);
    }

    private synchronized void owners(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode owners = reply.putArray("noteOwners");
        reply.putArray("disabledRecommendation");
        for (JsonNode request : body) {
            for (ObjectNode kept : keptNotes) {
                JsonNode note = kept.get("note");
                if (kept.get("recipient").asLong() == user.get("userId").asLong()
                        && note.path("noteUuid").asText().equals(request.path("noteUuid").asText())) {
                    owners.addObject().put("ownerId", note.path("noteOwner").asLong())
                            .put("noteUuid", note.path("noteUuid").asText())
                            .put("encryptionKey", kept.get("encryptionKey").asText());
                }
            }
        }
        send(ex, 200, reply);
    }

    private synchronized void updateRecommendations(HttpExchange ex, ObjectNode user, JsonNode body) throws IOException {
        long now = System.currentTimeMillis();
        ObjectNode reply = mapper.createObjectNode();
        ArrayNode rejected = reply.putArray("rejectedNotes");
        reply.putArray("notesWithInvalidAddressForest");
        ArrayNode times = reply.putArray("insertionTime");
        String me = String.valueOf(user.get("userId").asLong());
        for (JsonNode recommendation : body) {
            String uuid = recommendation.path("noteUuid").asText();
            ObjectNode mine = null;
            boolean realizedByOther = false;
            for (ObjectNode kept : keptNotes) {
                JsonNode responder = kept.get("note").path("noteResponderName");
                if (kept.get("note").path("noteUuid").asText().equals(uuid)) {
                    realizedByOther |= responder.isTextual() && !responder.asText().equals(me);
                    mine = kept.get("recipient").asText().equals(me) ? kept : mine;
                }
            }
            if (realizedByOther && mine != null) {
                rejected.addObject().put("encryptionKey", mine.get("encryptionKey").asText()).set("note", mine.get("note"));
                continue;
            }
            for (ObjectNode kept : keptNotes) {
                ObjectNode note = (ObjectNode) kept.get("note");
                if (note.path("noteUuid").asText().equals(uuid)) {
                    ObjectNode copy = note.deepCopy();
                    for (String field : new String[]{"recommendationDate", "realizationDate", "realizationStatus", "realizationNote"})
                        copy.set(field, recommendation.get(field));
                    copy.put("noteResponderName", me).put("noteSynchroDate", now);
                    kept.set("note", copy);
                    if (kept.get("recipient").asLong() == note.path("noteOwner").asLong())
                        kept.put("time", nextSecond(now));
                }
            }
            times.addObject().put("noteUuid", uuid).put("noteOwnerID", recommendation.path("noteOwnerId").asLong())
                    .put("synchronizationDate", now);
        }
        send(ex, 200, reply);
    }

    private static long nextSecond(long time) {
        return (time / 1000 + 1) * 1000;
    }

    private void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
