/*
 * Builds the joining side of a tunnel. connectToServer opens a first relay connection, then binds
 * a loopback TCP server on a free port, plus a loopback UDP socket for each UDP port the relay
 * reports in its handshake. acceptConnections starts one bridge thread per local TCP connection.
 * Each bridge uses its own relay connection and sends compressed frames toward the host, while
 * that connection's callbacks write the host's frames back. The first relay connection is kept
 * either as the spare for the first bridge or, when it carries UDP, for UDP only.
 */
package org.braretec.tunnelyrefab.tunnel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Joining side of the tunnel: connects to a host's relay session and opens a local port on loopback
 * that the player adds in the multiplayer menu. Each connection made to that port gets its own relay
 * connection (and so its own client id at the host), and its bytes pass both ways through the relay.
 * Each UDP port the host forwards (e.g. voice chat) gets a local UDP port too, carried by the first
 * relay connection as UDP_PACKET messages.
 */
public class ClientTunnelManager {
    private static ClientTunnelManager instance;

    private final TunnelConfig config;
    /**
     * Non-null while a tunnel is open. Bridges compare against it to drop connections from a
     * tunnel that has been replaced.
     */
    private ServerSocket localServer;
    /**
     * The first relay connection when no UDP ports are forwarded, waiting to carry the first local
     * connection. It is taken once and then set to null.
     */
    private RelayConnection spareConnection;
    /**
     * The first relay connection when it carries UDP ports. It is never given to a bridge, so in
     * that case every TCP connection opens its own relay connection.
     */
    private RelayConnection udpConnection;
    private String relayUrl;
    private String sessionId;

    private ClientTunnelManager() {
        this.config = TunnelConfig.getInstance();
    }

    public static synchronized ClientTunnelManager getInstance() {
        if (instance == null) {
            instance = new ClientTunnelManager();
        }
        return instance;
    }

    /**
     * Connect to a relay session on a background thread. On success the local address is printed and
     * onConnected runs; otherwise onError gets the reason (full, not authorized, not found, connection failed).
     */
    public void connectToServer(String relayUrl, String sessionId, Runnable onConnected, Consumer<String> onError) {
        // Runs off the caller's thread because the ticket request, the connect and the handshake
        // each block for up to the configured timeout.
        new Thread(() -> {
            disconnect();
            System.out.println("[Tunnely] Joining session " + sessionId + " via " + relayUrl);
            try {
                // The relay is reached before any local port is bound, so a refused join leaves no
                // local port open.
                RelayConnection first = openRelayConnection(relayUrl, sessionId);
                // Port 0 lets the system pick a free port, and binding to loopback keeps the port
                // reachable from this machine only.
                ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                openUdpPorts(first);
                // All five fields are set together under the lock, so bridge and the getters never
                // see a half-updated tunnel.
                synchronized (this) {
                    this.localServer = server;
                    // Example: with no UDP ports, first becomes the spare and the game's first
                    // connection reuses it. With one UDP port, first goes to udpConnection and the
                    // game's connection opens a second relay connection.
                    this.spareConnection = first.udpSockets.isEmpty() ? first : null;
                    this.udpConnection = first.udpSockets.isEmpty() ? null : first;
                    this.relayUrl = relayUrl;
                    this.sessionId = sessionId;
                }
                Thread acceptThread = new Thread(() -> acceptConnections(server), "Tunnely-Join-Accept");
                acceptThread.setDaemon(true);
                acceptThread.start();

                System.out.println("═══════════════════════════════════════════════");
                System.out.println("[Tunnely] Tunnel to the server is ready!");
                System.out.println("[Tunnely] Add this server in the multiplayer menu: " + getLocalAddress());
                for (int port : first.udpSockets.keySet()) {
                    System.out.println("[Tunnely] Host's UDP port " + port + " is reached at " + getLocalUdpAddress(port));
                }
                System.out.println("═══════════════════════════════════════════════");
                if (onConnected != null) {
                    onConnected.run();
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Join failed: " + e.getMessage());
                if (onError != null) {
                    onError.accept(e.getMessage());
                }
            }
        }, "Tunnely-Join").start();
    }

    /**
     * The local address the player joins, "localhost:port", or null when no tunnel is open.
     */
    public synchronized String getLocalAddress() {
        return localServer != null && !localServer.isClosed() ? "localhost:" + localServer.getLocalPort() : null;
    }

    /**
     * The local address that carries the host's forwarded UDP port, "localhost:port", or null when it isn't carried.
     */
    public synchronized String getLocalUdpAddress(int forwardedPort) {
        // The local port can differ from forwardedPort. If 24454 is already taken here, the socket
        // sits on a system-chosen port and that port is returned.
        DatagramSocket socket = udpConnection != null ? udpConnection.udpSockets.get(forwardedPort) : null;
        return socket != null && !socket.isClosed() ? "localhost:" + socket.getLocalPort() : null;
    }

    private synchronized void disconnect() {
        if (localServer != null) {
            try {
                // Closing the server ends acceptConnections without a log line. Bridges already
                // running keep their own relay connections.
                localServer.close();
            } catch (IOException e) {
                // ignore errors while closing
            }
            localServer = null;
        }
        if (spareConnection != null) {
            spareConnection.close();
            spareConnection = null;
        }
        if (udpConnection != null) {
            udpConnection.close();
            // Closing the UDP sockets ends each carryUdp thread.
            udpConnection.closeUdpPorts();
            udpConnection = null;
        }
    }

    /**
     * Open a loopback UDP socket for each UDP port the host forwards: on the same port, or on a free one when
     * that port is taken here (as by the host's own voice server when both play on one machine).
     */
    private void openUdpPorts(RelayConnection relay) throws IOException {
        for (JsonElement e : relay.forwardedPorts) {
            JsonObject forward = e.getAsJsonObject();
            if (!"UDP".equals(forward.get("protocol").getAsString())) {
                continue;
            }
            int port = forward.get("port").getAsInt();
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            } catch (SocketException taken) {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            }
            // Keyed by the host's port, because UDP_PACKET messages name that port and not the
            // local one.
            relay.udpSockets.put(port, socket);
            DatagramSocket local = socket;
            Thread reader = new Thread(() -> relay.carryUdp(port, local), "Tunnely-Join-Udp-" + port);
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void acceptConnections(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Disables Nagle's algorithm so small game packets go out at once instead of
                // waiting to be batched.
                socket.setTcpNoDelay(true);
                Thread bridge = new Thread(() -> bridge(server, socket), "Tunnely-Join-Bridge");
                bridge.setDaemon(true);
                bridge.start();
            } catch (IOException e) {
                // An error after the server has closed is the expected end of accept, so it is not
                // logged.
                if (!server.isClosed()) {
                    System.err.println("[Tunnely] Local tunnel port error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Carry one local connection through its own relay connection until either side closes.
     */
    private void bridge(ServerSocket server, Socket socket) {
        RelayConnection relay;
        String url;
        String session;
        synchronized (this) {
            // A connection accepted just before the tunnel was replaced or closed is dropped
            // rather than tied to the new session.
            if (localServer != server) {
                closeQuietly(socket);
                return;
            }
            relay = spareConnection;
            spareConnection = null;
            url = relayUrl;
            session = sessionId;
        }
        try {
            // With no spare, or when the spare has closed in the meantime, this connection gets a
            // fresh relay connection with its own ticket.
            if (relay == null || !relay.isOpen()) {
                relay = openRelayConnection(url, session);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Could not open a tunnel connection: " + e.getMessage());
            closeQuietly(socket);
            return;
        }

        // Attached before reading starts, so frames from the host reach this socket. Binary frames
        // that arrive while no socket is attached are dropped.
        relay.attach(socket);
        System.out.println("[Tunnely] Local connection carried as client " + relay.clientId);
        try (InputStream fromMinecraft = socket.getInputStream()) {
            byte[] buffer = new byte[TunnelClient.MAX_FRAME_DATA];
            int bytesRead;
            while (relay.isOpen() && (bytesRead = fromMinecraft.read(buffer)) != -1) {
                // Copied to the exact length read, so each read becomes one compressed binary
                // frame without stale buffer bytes.
                byte[] packet = new byte[bytesRead];
                System.arraycopy(buffer, 0, packet, 0, bytesRead);
                relay.send(TunnelClient.compressData(packet));
            }
        } catch (Exception e) {
            // Errors after the relay has closed are expected, because onClose closes this socket,
            // so they are not logged.
            if (relay.isOpen()) {
                System.err.println("[Tunnely] Tunnel connection error: " + e.getMessage());
            }
        } finally {
            relay.close();
            closeQuietly(socket);
            System.out.println("[Tunnely] Local connection closed (client " + relay.clientId + ")");
        }
    }

    /**
     * Get a ticket for the session, connect to it on the relay and answer the relay's challenge.
     */
    private RelayConnection openRelayConnection(String relayUrl, String sessionId) throws Exception {
        if (!config.isAuthenticated()) {
            throw new IOException("Not authorized (login required): log in to join servers");
        }
        // A new ticket is requested for every relay connection, including the first one that may
        // become the spare.
        String ticket = new SupabaseClient().requestConnectionTicket(sessionId);
        if (ticket == null) {
            throw new IOException("Failed to connect: could not get a connection ticket from the backend");
        }

        URI uri;
        try {
            // The session id becomes the last path segment; a '/' is added only when the relay
            // address doesn't already end in one.
            uri = new URI(relayUrl.endsWith("/") ? relayUrl + sessionId : relayUrl + "/" + sessionId);
        } catch (Exception e) {
            throw new IOException("Failed to connect: invalid relay address " + relayUrl);
        }

        RelayConnection connection = new RelayConnection(uri, ticket);
        int timeout = config.getConnectionTimeout();
        if (!connection.connectBlocking(timeout, TimeUnit.MILLISECONDS)) {
            connection.close();
            throw new IOException("Failed to connect to relay " + relayUrl
                    + (connection.error != null ? ": " + connection.error : ""));
        }
        // The handshake wait gets its own full timeout, so a join can take up to twice the
        // configured value.
        if (!connection.handshakeLatch.await(timeout, TimeUnit.MILLISECONDS)) {
            connection.close();
            throw new IOException("Connection timeout: the relay did not complete the handshake");
        }
        // The latch also opens on ERROR and on close, but only HANDSHAKE_SUCCESS sets clientId. A
        // null here means the relay refused or dropped the connection.
        if (connection.clientId == null) {
            connection.close();
            throw new IOException(connection.error != null ? connection.error : "Connection to relay closed during handshake");
        }
        return connection;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // ignore errors while closing
        }
    }

    /**
     * One joiner connection to a relay session.
     */
    private static class RelayConnection extends WebSocketClient {
        private final String ticket;
        private final CountDownLatch handshakeLatch = new CountDownLatch(1);
        /**
         * These volatile fields are written on the WebSocket thread and read by the join, bridge
         * and UDP threads.
         */
        private volatile String clientId;
        private volatile String error;
        private volatile Socket socket;
        /**
         * Empty by default, so a handshake without a ports list opens no UDP sockets.
         */
        private volatile JsonArray forwardedPorts = new JsonArray();
        /** Local UDP sockets by the host's port they carry, and the local address that last sent on each */
        private final Map<Integer, DatagramSocket> udpSockets = new ConcurrentHashMap<>();
        /**
         * Incoming UDP for a port goes to the last local address that sent on that port. Until
         * something has sent, incoming packets for that port are dropped.
         */
        private final Map<Integer, SocketAddress> udpSenders = new ConcurrentHashMap<>();

        RelayConnection(URI uri, String ticket) {
            super(uri, new Draft_6455());
            this.ticket = ticket;
            // A daemon thread, so an open relay connection does not keep the game process alive.
            setDaemon(true);
            TunnelClient.configureTls(this, uri);
        }

        void attach(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // A bare text PING is answered before JSON parsing, because it is not a JSON object.
            if (message.equals("PING")) {
                send("PONG");
                return;
            }
            try {
                JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                String type = json.has("type") ? json.get("type").getAsString() : "";
                switch (type) {
                    case "HANDSHAKE_CHALLENGE":
                        String challenge = json.get("challenge").getAsString();
                        // The reply is built from the relay's challenge and this connection's
                        // ticket.
                        send(TunnelClient.handshakeResponse(challenge, ticket, "minecraft-client").toString());
                        break;
                    case "HANDSHAKE_SUCCESS":
                        // A success without a clientId still stores "unknown", which
                        // openRelayConnection treats as success.
                        clientId = json.has("clientId") ? json.get("clientId").getAsString() : "unknown";
                        if (json.has("ports")) {
                            // Stored before countDown, so the joining thread sees the ports as
                            // soon as its await returns.
                            forwardedPorts = json.getAsJsonArray("ports");
                        }
                        handshakeLatch.countDown();
                        break;
                    case "ERROR":
                        error = json.has("message") ? json.get("message").getAsString() : "Unknown relay error";
                        System.err.println("[Tunnely] Relay error: " + error);
                        // Releases the waiting joiner with clientId still null, so the join fails
                        // with this message.
                        handshakeLatch.countDown();
                        break;
                    case "PING":
                        JsonObject pong = new JsonObject();
                        pong.addProperty("type", "PONG");
                        send(pong.toString());
                        break;
                    case "UDP_PACKET":
                        int port = json.get("port").getAsInt();
                        DatagramSocket local = udpSockets.get(port);
                        SocketAddress sender = udpSenders.get(port);
                        if (local != null && sender != null) {
                            byte[] data = Base64.getDecoder().decode(json.get("data").getAsString());
                            local.send(new DatagramPacket(data, data.length, sender));
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A malformed message is logged and the connection stays open.
                System.err.println("[Tunnely] Bad message from relay: " + e.getMessage());
            }
        }

        /**
         * Carry what the local service sends on one UDP port to the host, until the socket closes.
         */
        void carryUdp(int port, DatagramSocket local) {
            byte[] buffer = new byte[65535];
            while (!local.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    local.receive(packet);
                    // The sender is recorded before forwarding so the host's replies can find it.
                    // While the relay is closed, datagrams are still read but discarded.
                    udpSenders.put(port, packet.getSocketAddress());
                    if (isOpen()) {
                        send(TunnelClient.udpPacket(Arrays.copyOf(packet.getData(), packet.getLength()), port).toString());
                    }
                } catch (IOException e) {
                    if (!local.isClosed()) {
                        System.err.println("[Tunnely] Error carrying UDP port " + port + ": " + e.getMessage());
                    }
                }
            }
        }

        void closeUdpPorts() {
            udpSockets.values().forEach(DatagramSocket::close);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            Socket target = socket;
            if (target == null) {
                return;
            }
            try {
                byte[] compressed = new byte[bytes.remaining()];
                bytes.get(compressed);
                OutputStream toMinecraft = target.getOutputStream();
                toMinecraft.write(TunnelClient.decompressData(compressed));
                toMinecraft.flush();
            } catch (IOException e) {
                System.err.println("[Tunnely] Error passing packet to Minecraft: " + e.getMessage());
                // Closing the relay runs onClose, which closes the local socket and so ends its
                // bridge.
                close();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // A close counts as an error for the joiner only before the handshake has finished.
            if (clientId == null && error == null) {
                error = "Connection to relay closed" + (reason != null && !reason.isEmpty() ? ": " + reason : "");
            }
            // The latch is released here too, so a joiner waiting on a dropped connection returns
            // at once instead of at the timeout.
            handshakeLatch.countDown();
            Socket target = socket;
            if (target != null) {
                closeQuietly(target);
            }
            closeUdpPorts();
        }

        @Override
        public void onError(Exception ex) {
            // Only the first error is kept, so a later one does not hide the original cause.
            if (error == null) {
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
        }
    }
}
