/*
 * Carries a game host's traffic over a websocket relay. It connects, answers the relay's challenge
 * handshake with an HMAC keyed by a fetched ticket, optionally asks the relay to forward extra
 * ports, and then exchanges gzip-compressed binary packets and base64 UDP datagrams. Text frames
 * are JSON control messages routed by their type field, with a fallback for plain-text lines.
 * Binary frames are inflated and handed to a HostProxyServer when one is set, and otherwise to the
 * constructor's packet handler. Three one-shot latches let callers block on socket open, handshake
 * success and the port-forwarding outcome, in that order, and outgoing sends are dropped until the
 * handshake has succeeded and the socket is open.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class TunnelClient extends WebSocketClient {

    // Each frame carries one socket read of at most 8192 bytes (see HostProxyServer and ClientTunnelManager)
    static final int MAX_FRAME_DATA = 8192;

    private final TunnelConfig config;
    private final Consumer<byte[]> packetHandler;
    /**
     * Set true in onOpen and false in onClose; the send methods and isConnected also require
     * handshakeComplete and an open socket.
     */
    private volatile boolean connected = false;
    private volatile boolean handshakeComplete = false;
    /**
     * Null until the relay assigns an endpoint, either through a JSON ENDPOINT message or a plain
     * "ENDPOINT:" text line.
     */
    private volatile String publicEndpoint = null;
    /**
     * Released once in onOpen; a CountDownLatch cannot be reset, so a new client is needed for
     * each connection attempt.
     */
    private final CountDownLatch connectionLatch = new CountDownLatch(1);
    /**
     * Released only when HANDSHAKE_SUCCESS arrives; a failed handshake closes the socket without
     * releasing it, so waiters hit their timeout.
     */
    private final CountDownLatch handshakeLatch = new CountDownLatch(1);
    /**
     * Released on relay success or error, on an empty config list, or when sending the request
     * throws; callers then read portForwardingComplete and portForwardingError to tell which.
     */
    private final CountDownLatch portForwardLatch = new CountDownLatch(1);
    /**
     * Run from onClose on every close, including closes this class starts itself after a failed
     * handshake.
     */
    private Runnable disconnectListener = null;
    private final String authToken;
    private final String clientType;
    /**
     * When set, binary frames go here instead of packetHandler, and CLIENT_DISCONNECTED messages
     * trigger a reconnect on it.
     */
    private HostProxyServer hostProxyServer = null;
    /**
     * Sent as sessionId in the port-forward request.
     */
    private String databaseSessionId = null;
    private volatile boolean portForwardingComplete = false;
    private volatile String portForwardingError = null;
    /**
     * Maps forwarded UDP port to its consumer; a concurrent map lets handlers be registered or
     * removed while incoming datagrams are being dispatched.
     */
    private final Map<Integer, Consumer<byte[]>> udpPacketHandlers = new ConcurrentHashMap<>();

    public TunnelClient(URI serverUri, String authToken, Consumer<byte[]> packetHandler, String databaseSessionId) {
        super(serverUri, new Draft_6455());
        this.config = TunnelConfig.getInstance();
        this.packetHandler = packetHandler;
        this.authToken = authToken;
        // Fixed value reported to the relay in every handshake response.
        this.clientType = "minecraft-host";
        this.databaseSessionId = databaseSessionId;

        // The socket factory is set here so it is in place before any connect call.
        configureTls(this, serverUri);
    }

    /**
     * Lets a websocket client reach a wss:// relay over TLS.
     */
    static void configureTls(WebSocketClient client, URI serverUri) {
        if (serverUri.getScheme().equals("wss")) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");

                // Null key and trust managers make the JDK fall back to its default key store and
                // trust store.
                sslContext.init(null, null, new SecureRandom());

                SSLSocketFactory factory = sslContext.getSocketFactory();
                client.setSocketFactory(factory);

                System.out.println("[Tunnely] SSL configured for secure WebSocket connection");
            } catch (Exception e) {
                // A failure is only logged and the constructor still returns, leaving the socket
                // factory unchanged.
                System.err.println("[Tunnely] Failed to configure SSL: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Only marks the socket open; authentication begins when the relay sends
        // HANDSHAKE_CHALLENGE.
        connected = true;
        connectionLatch.countDown();
    }

    public void setHostProxyServer(HostProxyServer proxyServer) {
        this.hostProxyServer = proxyServer;
    }

    public void requestPortForwarding(List<PortForwardingConfig> portConfigs) {
        // Returns without releasing portForwardLatch, so a caller in awaitPortForwarding waits out
        // its full timeout.
        if (!connected || !handshakeComplete) {
            System.err.println("[Tunnely] Cannot request port forwarding: not connected or handshake incomplete");
            return;
        }

        // Having nothing to forward counts as immediate success, with no message sent to the
        // relay.
        if (portConfigs == null || portConfigs.isEmpty()) {
            portForwardingComplete = true;
            portForwardLatch.countDown();
            return;
        }

        try {
            JsonObject request = new JsonObject();
            request.addProperty("type", "PORT_FORWARD_REQUEST");
            request.addProperty("sessionId", databaseSessionId);

            JsonArray portsArray = new JsonArray();
            for (PortForwardingConfig portConfig : portConfigs) {
                // Disabled entries are skipped; if all of them are disabled, an empty ports array
                // is still sent and completion waits for the relay's reply.
                if (portConfig.isEnabled()) {
                    JsonObject portObj = new JsonObject();
                    portObj.addProperty("port", portConfig.getPort());
                    portObj.addProperty("protocol", portConfig.getProtocol().toString());
                    portObj.addProperty("service", portConfig.getServiceName());
                    portsArray.add(portObj);
                }
            }

            request.add("ports", portsArray);

            System.out.println("[Tunnely] Requesting forwarding for " + portsArray.size() + " additional port(s)");
            System.out.println("[Tunnely DEBUG] ===== PORT FORWARD REQUEST =====");
            System.out.println("[Tunnely DEBUG] Database Session ID: " + databaseSessionId);
            System.out.println("[Tunnely DEBUG] WebSocket connected: " + isOpen());
            System.out.println("[Tunnely DEBUG] Handshake complete: " + handshakeComplete);
            System.out.println("[Tunnely DEBUG] Request JSON: " + request.toString());
            send(request.toString());
            System.out.println("[Tunnely DEBUG] Request SENT to relay server");

        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to request port forwarding: " + e.getMessage());
            // Records the failure and releases the latch, so waiters wake at once instead of
            // waiting out their timeout.
            portForwardingError = e.getMessage();
            portForwardLatch.countDown();
        }
    }

    private void handlePortForwardSuccess(JsonObject json) {
        System.out.println("[Tunnely DEBUG] handlePortForwardSuccess called");
        System.out.println("[Tunnely DEBUG] Success response: " + json.toString());
        // The flag is set and the latch released before the ports list is read, so a malformed
        // entry below cannot keep waiters blocked.
        portForwardingComplete = true;
        portForwardLatch.countDown();

        if (json.has("ports")) {
            JsonArray ports = json.getAsJsonArray("ports");
            System.out.println("[Tunnely] Port forwarding established for " + ports.size() + " port(s)");

            for (int i = 0; i < ports.size(); i++) {
                JsonObject portInfo = ports.get(i).getAsJsonObject();
                int port = portInfo.get("port").getAsInt();
                String protocol = portInfo.get("protocol").getAsString();
                // The service name is optional in the reply; port and protocol are read without a
                // check.
                String service = portInfo.has("service") ? portInfo.get("service").getAsString() : "unknown";

                System.out.println("  ✓ " + service + " (" + port + "/" + protocol + ")");
            }
        }
    }

    private void handlePortForwardError(JsonObject json) {
        System.err.println("[Tunnely DEBUG] handlePortForwardError called");
        System.err.println("[Tunnely DEBUG] Error response: " + json.toString());
        String errorMsg = json.has("message") ? json.get("message").getAsString() : "Unknown error";
        System.err.println("[Tunnely] Port forwarding error: " + errorMsg);
        portForwardingError = errorMsg;
        portForwardLatch.countDown();
    }

    private void handleUdpPacket(JsonObject json) {
        try {
            // Datagrams missing a port or data field are dropped without a log line.
            if (!json.has("port") || !json.has("data")) {
                return;
            }

            int port = json.get("port").getAsInt();
            String base64Data = json.get("data").getAsString();
            byte[] data = Base64.getDecoder().decode(base64Data);

            // A datagram for a port with no registered handler is discarded.
            Consumer<byte[]> handler = udpPacketHandlers.get(port);
            if (handler != null) {
                handler.accept(data);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error handling UDP packet: " + e.getMessage());
        }
    }

    public void registerUdpHandler(int port, Consumer<byte[]> handler) {
        // Replaces any handler already registered for the same port.
        udpPacketHandlers.put(port, handler);
    }

    public void unregisterUdpHandler(int port) {
        udpPacketHandlers.remove(port);
    }

    private void handleClientDisconnected(JsonObject json) {
        String clientId = json.has("clientId") ? json.get("clientId").getAsString() : "unknown";
        // Missing fields fall back to "unknown" and 0 and are only used for logging, apart from
        // clientId.
        int remainingClients = json.has("remainingClients") ? json.get("remainingClients").getAsInt() : 0;

        System.out.println(String.format("[Tunnely Host] Client %s disconnected (%d remaining)", clientId, remainingClients));

        if (hostProxyServer != null) {
            System.out.println("[Tunnely Host] Triggering Minecraft connection refresh to remove disconnected player");
            // clientId may be "unknown" here when the relay omitted it.
            hostProxyServer.forceReconnect(clientId);
        }
    }

    private void handleLegacyMessage(String message) {
        if (message.startsWith("ENDPOINT:")) {
            // The 9-character prefix is cut off and the rest is trimmed, e.g. "ENDPOINT:
            // host:25565" becomes "host:25565".
            publicEndpoint = message.substring(9).trim();
            System.out.println("[Tunnely] Public endpoint assigned: " + publicEndpoint);
        } else if (message.equals("PING")) {
            // Keep-alive reply for relays that send plain-text pings.
            send("PONG");
        } else if (config.isDebugMode()) {
            System.out.println("[Tunnely] Received control message: " + message);
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            // Only the first 200 characters are logged, so long messages do not flood the console.
            System.out.println("[Tunnely DEBUG] Received message from relay: " + message.substring(0, Math.min(200, message.length())));
            // Plain text such as "PING" is not a JSON object and throws here; the catch below then
            // handles the raw text as a legacy message.
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : null;
            System.out.println("[Tunnely DEBUG] Message type: " + type);

            // A JSON object without a type field also goes to the legacy handler, where it matches
            // only the debug-log branch.
            if (type == null) {
                handleLegacyMessage(message);
                return;
            }

            switch (type) {
                case "HANDSHAKE_CHALLENGE":
                    handleHandshakeChallenge(json);
                    break;
                case "HANDSHAKE_SUCCESS":
                    // This is the only place the flag is set; requestPortForwarding and every send
                    // method refuse to work until it is true.
                    handshakeComplete = true;
                    handshakeLatch.countDown();
                    System.out.println("[Tunnely] Handshake successful, connection secured");
                    break;
                case "ERROR":
                    // Relay errors are only logged; no latch is released and the socket stays
                    // open.
                    String errorMsg = json.has("message") ? json.get("message").getAsString() : "Unknown error";
                    System.err.println("[Tunnely] Server error: " + errorMsg);
                    break;
                case "ENDPOINT":
                    if (json.has("endpoint")) {
                        publicEndpoint = json.get("endpoint").getAsString();
                        System.out.println("[Tunnely] Public endpoint assigned: " + publicEndpoint);
                    }
                    break;
                case "CLIENT_DISCONNECTED":
                    handleClientDisconnected(json);
                    break;
                case "PORT_FORWARD_SUCCESS":
                    System.out.println("[Tunnely DEBUG] ===== RECEIVED PORT_FORWARD_SUCCESS =====");
                    handlePortForwardSuccess(json);
                    break;
                case "PORT_FORWARD_ERROR":
                    System.err.println("[Tunnely DEBUG] ===== RECEIVED PORT_FORWARD_ERROR =====");
                    handlePortForwardError(json);
                    break;
                case "UDP_PACKET":
                    handleUdpPacket(json);
                    break;
                default:
                    if (config.isDebugMode()) {
                        System.out.println("[Tunnely] Received message: " + type);
                    }
            }
        } catch (Exception e) {
            // Besides parse failures, an exception thrown by any handler above also ends here, and
            // the raw text is retried as a legacy message.
            handleLegacyMessage(message);
        }
    }

    private void handleHandshakeChallenge(JsonObject json) {
        try {
            // Closing also runs the disconnect listener through onClose, and handshakeLatch stays
            // unreleased.
            if (!json.has("challenge")) {
                System.err.println("[Tunnely] Invalid handshake challenge: missing challenge field");
                close();
                return;
            }

            String challenge = json.get("challenge").getAsString();

            if (config.isDebugMode()) {
                System.out.println("[Tunnely] Received handshake challenge, generating connection ticket...");
            }

            SupabaseClient supabaseClient = new SupabaseClient();
            // A fresh SupabaseClient is made for each challenge, and a null ticket aborts the
            // handshake.
            String ticket = supabaseClient.generateRelayConnectionTicket(challenge);

            if (ticket == null) {
                System.err.println("[Tunnely] Failed to generate connection ticket");
                close();
                return;
            }

            send(handshakeResponse(challenge, ticket, clientType).toString());

            if (config.isDebugMode()) {
                System.out.println("[Tunnely] Handshake response sent with ticket (JWT not exposed to relay)");
            }

        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to process handshake challenge: " + e.getMessage());
            if (config.isDebugMode()) {
                e.printStackTrace();
            }
            // Any failure, including HMAC setup errors, closes the connection rather than leaving
            // a half-authenticated socket.
            close();
        }
    }

    /**
     * The answer to the relay's handshake challenge, signed with the connection ticket.
     */
    static JsonObject handshakeResponse(String challenge, String ticket, String clientType) throws NoSuchAlgorithmException, InvalidKeyException {
        // The ticket is the HMAC key and is also included in the response next to the signature.
        String signature = computeHmacSignature(challenge, ticket);

        JsonObject response = new JsonObject();
        response.addProperty("type", "HANDSHAKE_RESPONSE");
        response.addProperty("signature", signature);
        response.addProperty("clientType", clientType);
        response.addProperty("ticket", ticket);
        return response;
    }

    private static String computeHmacSignature(String challenge, String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        // The key and the message are both the UTF-8 bytes of their strings, so the same strings
        // always give the same signature.
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        hmac.init(secretKey);
        byte[] signatureBytes = hmac.doFinal(challenge.getBytes(StandardCharsets.UTF_8));

        StringBuilder hexString = new StringBuilder();
        for (byte b : signatureBytes) {
            // Masking with 0xff stops sign extension: byte -1 becomes 255 and prints as "ff"
            // instead of "ffffffff". Byte 0x0a prints as "a" and is padded to "0a", so the 32-byte
            // SHA-256 MAC always yields 64 lowercase hex characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        try {
            // The buffer's remaining bytes are copied into an array, because the framing check and
            // gzip both need random access.
            byte[] incoming = new byte[bytes.remaining()];
            bytes.get(incoming);

            if (hostProxyServer != null) {
                String clientId = null;
                byte[] compressedPayload = incoming;

                // Framed packets: 2-byte big-endian header length, JSON header, then gzip payload
                if (incoming.length > 2) {
                    // Big-endian 16-bit length. An unframed gzip stream starts with 0x1f 0x8b,
                    // which reads as 8075 and fails the 4096 limit below, so plain packets are
                    // never taken for framed ones.
                    int headerLen = ((incoming[0] & 0xFF) << 8) | (incoming[1] & 0xFF);
                    // The header must be non-empty and under 4096 bytes, and at least one payload
                    // byte must follow it; otherwise the whole frame is treated as gzip data.
                    if (headerLen > 0 && headerLen < incoming.length - 2 && headerLen < 4096) {
                        try {
                            String headerJson = new String(incoming, 2, headerLen, StandardCharsets.UTF_8);
                            JsonObject header = JsonParser.parseString(headerJson).getAsJsonObject();
                            // A valid JSON header of any other type leaves compressedPayload as
                            // the entire frame.
                            if (header.has("type") && "CLIENT_PACKET".equals(header.get("type").getAsString())) {
                                if (header.has("clientId")) {
                                    clientId = header.get("clientId").getAsString();
                                }
                                // For a 41-byte header, the payload starts at offset 43 and runs
                                // to the end of the frame.
                                int payloadOffset = 2 + headerLen;
                                int payloadLen = incoming.length - payloadOffset;
                                if (payloadLen > 0) {
                                    compressedPayload = new byte[payloadLen];
                                    System.arraycopy(incoming, payloadOffset, compressedPayload, 0, payloadLen);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Inflating past MAX_FRAME_DATA throws, and the catch below drops the packet with
                // only a log line.
                byte[] data = decompressData(compressedPayload);
                // Without a client id the packet goes to the untargeted overload of
                // handleRelayPacket.
                if (clientId != null) {
                    hostProxyServer.handleRelayPacket(clientId, data);
                } else {
                    hostProxyServer.handleRelayPacket(data);
                }
            } else if (packetHandler != null) {
                byte[] data = decompressData(incoming);
                packetHandler.accept(data);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Host] Error forwarding packet: " + e.getMessage());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        connected = false;
        if (disconnectListener != null) {
            disconnectListener.run();
        }
    }

    @Override
    public void onError(Exception ex) {
        System.err.println("[Tunnely] WebSocket error: " + ex.getMessage());
        if (config.isDebugMode()) {
            ex.printStackTrace();
        }
    }

    public void sendPacket(byte[] data) {
        // Packets are dropped silently until the handshake has succeeded and the socket is open.
        if (!connected || !handshakeComplete || !isOpen()) {
            return;
        }
        try {
            byte[] compressed = compressData(data);
            send(compressed);
        } catch (IOException e) {
            System.err.println("[Tunnely Host] Error compressing packet: " + e.getMessage());
        }
    }

    public void sendPacketToClient(byte[] data, String clientId) {
        if (!connected || !handshakeComplete || !isOpen()) {
            return;
        }
        // A null or empty id falls back to an unframed packet, so no header is built.
        if (clientId == null || clientId.isEmpty()) {
            sendPacket(data);
            return;
        }
        try {
            byte[] compressed = compressData(data);

            JsonObject header = new JsonObject();
            header.addProperty("type", "CLIENT_PACKET");
            header.addProperty("clientId", clientId);

            byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
            byte[] headerLen = new byte[2];
            // Big-endian length, e.g. {"type":"CLIENT_PACKET","clientId":"abc"} is 41 bytes and is
            // written as 0x00 0x29. onMessage only accepts headers under 4096 bytes.
            headerLen[0] = (byte) ((headerBytes.length >> 8) & 0xFF);
            headerLen[1] = (byte) (headerBytes.length & 0xFF);

            // Frame layout is two length bytes, then the JSON header, then the gzip payload, which
            // matches the parsing in onMessage.
            byte[] frame = new byte[2 + headerBytes.length + compressed.length];
            System.arraycopy(headerLen, 0, frame, 0, 2);
            System.arraycopy(headerBytes, 0, frame, 2, headerBytes.length);
            System.arraycopy(compressed, 0, frame, 2 + headerBytes.length, compressed.length);

            send(frame);
        } catch (IOException e) {
            System.err.println("[Tunnely Host] Error preparing framed packet: " + e.getMessage());
        }
    }

    public void sendUdpPacket(byte[] data, int port) {
        if (!connected || !handshakeComplete || !isOpen()) {
            return;
        }
        try {
            // UDP datagrams travel as JSON text frames with base64 data and are not compressed,
            // unlike the binary packet path.
            send(udpPacket(data, port).toString());
        } catch (Exception e) {
            System.err.println("[Tunnely Host] Error sending UDP packet: " + e.getMessage());
        }
    }

    /**
     * A datagram for a forwarded UDP port, as the relay carries it both ways.
     */
    static JsonObject udpPacket(byte[] data, int port) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "UDP_PACKET");
        packet.addProperty("port", port);
        packet.addProperty("data", Base64.getEncoder().encodeToString(data));
        return packet;
    }

    public boolean awaitConnection(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false if the timeout passes first; the latch stays closed after that.
        return connectionLatch.await(timeout, unit);
    }

    public boolean awaitHandshake(long timeout, TimeUnit unit) throws InterruptedException {
        return handshakeLatch.await(timeout, unit);
    }

    public boolean awaitPortForwarding(long timeout, TimeUnit unit) throws InterruptedException {
        return portForwardLatch.await(timeout, unit);
    }

    public boolean isPortForwardingComplete() {
        return portForwardingComplete;
    }

    public String getPortForwardingError() {
        return portForwardingError;
    }

    public String getPublicEndpoint() {
        return publicEndpoint;
    }

    public boolean isConnected() {
        // All three must hold, because onClose does not reset handshakeComplete and the socket can
        // close before onClose has run.
        return connected && handshakeComplete && isOpen();
    }

    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }

    public void setDisconnectListener(Runnable listener) {
        this.disconnectListener = listener;
    }

    static byte[] compressData(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream, which writes the trailer before toByteArray;
        // reading baos inside the block would give a truncated stream.
        try (GZIPOutputStream gzipOut = new GZIPOutputStream(baos)) {
            gzipOut.write(data);
        }
        return baos.toByteArray();
    }

    static byte[] decompressData(byte[] compressed) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPInputStream gzipIn = new GZIPInputStream(bais)) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = gzipIn.read(buffer)) > 0) {
                // The cap is checked before each write, so the whole packet is rejected and no
                // partial data is returned. For example, 8000 buffered bytes plus a 1024-byte read
                // gives 9024, which is over 8192 and throws.
                if (baos.size() + len > MAX_FRAME_DATA) {
                    throw new IOException("Packet inflates past " + MAX_FRAME_DATA + " bytes");
                }
                baos.write(buffer, 0, len);
            }
        }
        return baos.toByteArray();
    }
}
