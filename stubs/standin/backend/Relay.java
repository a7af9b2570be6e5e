// Stand-in for the tunnel relay: hosts open sessions, joiners connect to them, bytes pass between the two.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.HandshakeState;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.HandshakeBuilder;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The relay. A host connects to {@code ws://relay/}, answers the challenge with the HMAC-SHA256 of it keyed by
 * a ticket it stored in {@code relay_tickets}, and gets {@code ENDPOINT ws://relay/<session>}. A joiner connects
 * to that endpoint and answers the same way with a {@code generate-ticket} ticket for the session; it gets
 * {@code HANDSHAKE_SUCCESS} with its client id and the ports the host forwards, or {@code ERROR} (not found,
 * not authorized, full) and a close.
 * A joiner's binary frames are the gzip of its bytes; the host gets them framed
 * {@code [u16 header length]{"type":"CLIENT_PACKET","clientId":…}[gzip]} and answers the same way.
 */
final class Relay extends WebSocketServer {

    /** What the relay knows of one websocket. */
    private static final class Peer {
        final String challenge = Backend.randomHex(32);
        final String wantedSession; // null for a host
        final String address;       // the relay's host:port as the peer named it
        Session session;
        String clientId;

        Peer(String wantedSession, String address) {
            this.wantedSession = wantedSession;
            this.address = address;
        }
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final WebSocket host;
        final Map<String, WebSocket> joiners = new ConcurrentHashMap<>();
        final JsonArray ports = new JsonArray();

        Session(WebSocket host) {
            this.host = host;
        }
    }

    private final Backend backend;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Relay-Ping");
        t.setDaemon(true);
        return t;
    });
    private volatile Exception startError;

    Relay(Backend backend, int port) {
        super(new InetSocketAddress("127.0.0.1", port), List.of(new HealthDraft()));
        this.backend = backend;
        setReuseAddr(true);
        start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null || started.getCount() > 0) {
            throw new IllegalStateException("Relay could not start on port " + port, startError);
        }
        pinger.scheduleAtFixedRate(() -> sessions.values().forEach(s -> send(s.host, "PING")), 25, 25, TimeUnit.SECONDS);
    }

    void shutdown() {
        pinger.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    int sessionCount() {
        return sessions.size();
    }

    int clientCount() {
        return sessions.values().stream().mapToInt(s -> s.joiners.size()).sum();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor().replaceFirst("\\?.*", "").replaceAll("^/+|/+$", "");
        if (path.equals("health")) {
            conn.close(); // the 200 answer has been written by HealthDraft
            return;
        }
        String address = handshake.hasFieldValue("Host") ? handshake.getFieldValue("Host") : "127.0.0.1:" + getPort();
        Peer peer = new Peer(path.isEmpty() ? null : path, address);
        conn.setAttachment(peer);
        JsonObject challenge = message("HANDSHAKE_CHALLENGE");
        challenge.addProperty("challenge", peer.challenge);
        send(conn, challenge.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Peer peer = conn.getAttachment();
        if (peer == null) return;
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            if (text.equals("PING")) send(conn, "PONG");
            return; // PONG and other plain control text
        }
        JsonObject json = parsed.getAsJsonObject();
        String type = json.has("type") ? json.get("type").getAsString() : "";
        if (type.equals("HANDSHAKE_RESPONSE")) {
            handshake(conn, peer, json);
            return;
        }
        if (peer.session == null) {
            refuse(conn, "Unauthorized: handshake required");
            return;
        }
        switch (type) {
            case "PING" -> send(conn, message("PONG").toString());
            case "PONG" -> { }
            case "PORT_FORWARD_REQUEST" -> portForward(conn, peer, json);
            case "UDP_PACKET" -> udp(peer, json);
            default -> System.out.println("[Relay] Ignoring message " + type);
        }
    }

    private void handshake(WebSocket conn, Peer peer, JsonObject json) {
        if (peer.session != null) return;
        String ticket = json.has("ticket") ? json.get("ticket").getAsString() : null;
        String signature = json.has("signature") ? json.get("signature").getAsString() : "";
        boolean host = peer.wantedSession == null;
        String user = ticket == null || !signatureMatches(peer.challenge, ticket, signature) ? null
                : host ? backend.takeTicket(ticket, "challenge", peer.challenge) : backend.takeTicket(ticket, "session_id", peer.wantedSession);
        if (user == null) {
            refuse(conn, "Unauthorized: invalid or used connection ticket");
            return;
        }
        if (host) {
            Session session = new Session(conn);
            sessions.put(session.id, session);
            peer.session = session;
            JsonObject ok = message("HANDSHAKE_SUCCESS");
            ok.addProperty("sessionId", session.id);
            send(conn, ok.toString());
            JsonObject endpoint = message("ENDPOINT");
            endpoint.addProperty("endpoint", "ws://" + peer.address + "/" + session.id);
            send(conn, endpoint.toString());
            System.out.println("[Relay] Host " + user + " opened session " + session.id);
            return;
        }
        Session session = sessions.get(peer.wantedSession);
        String refusal = session == null ? "Session not found: no host is online for " + peer.wantedSession
                : backend.joinRefusal(session.id, user);
        if (refusal != null) {
            refuse(conn, refusal);
            return;
        }
        peer.session = session;
        peer.clientId = "client-" + Backend.randomHex(4);
        session.joiners.put(peer.clientId, conn);
        JsonObject ok = message("HANDSHAKE_SUCCESS");
        ok.addProperty("clientId", peer.clientId);
        ok.addProperty("sessionId", session.id);
        ok.add("ports", session.ports.deepCopy());
        send(conn, ok.toString());
        System.out.println("[Relay] Client " + peer.clientId + " (user " + user + ") joined session " + session.id);
    }

    private void portForward(WebSocket conn, Peer peer, JsonObject json) {
        if (peer.clientId != null) return;
        JsonArray requested = json.has("ports") ? json.getAsJsonArray("ports") : new JsonArray();
        for (JsonElement e : requested) {
            JsonObject p = e.getAsJsonObject();
            int port = p.has("port") ? p.get("port").getAsInt() : 0;
            String protocol = p.has("protocol") ? p.get("protocol").getAsString() : "";
            if (port < 1 || port > 65535 || !(protocol.equals("UDP") || protocol.equals("TCP"))) {
                JsonObject error = message("PORT_FORWARD_ERROR");
                error.addProperty("message", "Invalid port forward: " + port + "/" + protocol);
                send(conn, error.toString());
                return;
            }
        }
        peer.session.ports.addAll(requested);
        JsonObject ok = message("PORT_FORWARD_SUCCESS");
        ok.add("ports", requested);
        send(conn, ok.toString());
    }

    /** A host's datagram goes to every joiner of its session; a joiner's to the host, for a port the host forwards. */
    private void udp(Peer peer, JsonObject json) {
        Session session = peer.session;
        if (peer.clientId == null) {
            session.joiners.values().forEach(j -> send(j, json.toString()));
            return;
        }
        int port = json.has("port") ? json.get("port").getAsInt() : -1;
        for (JsonElement e : session.ports) {
            if (e.getAsJsonObject().get("port").getAsInt() == port) {
                json.addProperty("clientId", peer.clientId);
                send(session.host, json.toString());
                return;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        Peer peer = conn.getAttachment();
        if (peer == null || peer.session == null) return;
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        Session session = peer.session;
        if (peer.clientId != null) {
            byte[] header = ("{\"type\":\"CLIENT_PACKET\",\"clientId\":\"" + peer.clientId + "\"}").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(header.length >> 8);
            frame.write(header.length & 0xFF);
            frame.writeBytes(header);
            frame.writeBytes(data);
            send(session.host, frame.toByteArray());
            return;
        }
        // From the host: a framed packet for one joiner, or an unframed one for all of them
        int headerLen = data.length > 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 0;
        if (headerLen > 0 && headerLen < data.length - 2) {
            try {
                JsonObject header = JsonParser.parseString(new String(data, 2, headerLen, StandardCharsets.UTF_8)).getAsJsonObject();
                if ("CLIENT_PACKET".equals(header.get("type").getAsString())) {
                    WebSocket joiner = session.joiners.get(header.get("clientId").getAsString());
                    if (joiner != null) send(joiner, java.util.Arrays.copyOfRange(data, 2 + headerLen, data.length));
                    return;
                }
            } catch (RuntimeException ignored) {
                // not a header: a gzip stream starts 0x1f 0x8b
            }
        }
        session.joiners.values().forEach(j -> send(j, data));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer == null || peer.session == null) return;
        Session session = peer.session;
        if (peer.clientId == null) {
            sessions.remove(session.id);
            session.joiners.values().forEach(j -> j.close(1001, "Host disconnected"));
            System.out.println("[Relay] Session " + session.id + " closed");
        } else if (session.joiners.remove(peer.clientId) != null) {
            JsonObject left = message("CLIENT_DISCONNECTED");
            left.addProperty("clientId", peer.clientId);
            left.addProperty("remainingClients", session.joiners.size());
            send(session.host, left.toString());
            System.out.println("[Relay] Client " + peer.clientId + " left session " + session.id);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            System.err.println("[Relay] " + ex);
        }
    }

    private void refuse(WebSocket conn, String why) {
        JsonObject error = message("ERROR");
        error.addProperty("message", why);
        send(conn, error.toString());
        conn.close(1008, why.length() > 100 ? why.substring(0, 100) : why);
        System.out.println("[Relay] Refused: " + why);
    }

    private static JsonObject message(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        return json;
    }

    private static void send(WebSocket conn, String text) {
        if (conn.isOpen()) conn.send(text);
    }

    private static void send(WebSocket conn, byte[] data) {
        if (conn.isOpen()) conn.send(data);
    }

    static boolean signatureMatches(String challenge, String ticket, String signature) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ticket.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(HexFormat.of().formatHex(expected).getBytes(StandardCharsets.UTF_8),
                    signature.toLowerCase().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    /** Answers a plain {@code GET /health} with 200 on the relay's own port, beside the websocket handshakes. */
    private static final class HealthDraft extends Draft_6455 {
        private static boolean isHealth(ClientHandshake request) {
            return request.getResourceDescriptor().startsWith("/health") && !request.hasFieldValue("Sec-WebSocket-Key");
        }

        @Override
        public HandshakeState acceptHandshakeAsServer(ClientHandshake request) throws InvalidHandshakeException {
            // A plain request for /health that has no Sec-WebSocket-Key is matched here, whereas
            // Draft_6455 on its own matches only a request that carries websocket version 13;
            // every other request still goes through the library's own checks.
            return isHealth(request) ? HandshakeState.MATCHED : super.acceptHandshakeAsServer(request);
        }

        @Override
        public HandshakeBuilder postProcessHandshakeResponseAsServer(ClientHandshake request, ServerHandshakeBuilder response)
                throws InvalidHandshakeException {
            if (!isHealth(request)) return super.postProcessHandshakeResponseAsServer(request, response);
            // The health answer is a 200 with an "OK" body and Connection: close, in place of the
            // Upgrade, Connection: Upgrade and Sec-WebSocket-Accept fields that Draft_6455 puts on
            // a switching response.
            response.setHttpStatus((short) 200);
            response.setHttpStatusMessage("OK");
            response.put("Content-Type", "text/plain");
            response.put("Content-Length", "2");
            response.put("Connection", "close");
            response.setContent("OK".getBytes(StandardCharsets.US_ASCII));
            return response;
        }

        @Override
        public List<ByteBuffer> createHandshake(Handshakedata data, boolean withContent) {
            if (!(data instanceof ServerHandshake sh) || sh.getHttpStatus() != 200) return super.createHandshake(data, withContent);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (Iterator<String> it = data.iterateHttpFields(); it.hasNext(); ) {
                String field = it.next();
                head.append(field).append(": ").append(data.getFieldValue(field)).append("\r\n");
            }
            byte[] top = head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII);
            ByteBuffer buffer = ByteBuffer.allocate(top.length + data.getContent().length);
            buffer.put(top).put(data.getContent()).flip();
            return List.of(buffer);
        }

        @Override
        public Draft copyInstance() {
            return new HealthDraft();
        }
    }
}
