package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class HostProxyServer {

    private final String localhost = "127.0.0.1";
    private final int serverPort;
    private final TunnelClient tunnelClient;
    /**
     * Holds at most one live connection per client id; entries are removed by write errors,
     * forceReconnect, shutdown or the reader thread's own exit.
     */
    private final ConcurrentHashMap<String, ClientConnection> activeConnections = new ConcurrentHashMap<>();
    /**
     * Nothing sets this back to true, so after shutdown every incoming packet is dropped and
     * reader loops end at their next check.
     */
    private volatile boolean running = true;

    public HostProxyServer(int serverPort, TunnelClient tunnelClient) {
        this.serverPort = serverPort;
        this.tunnelClient = tunnelClient;
    }
    
    /**
     * On a write failure the connection is removed and closed, so the following packet for the
     * same client reconnects instead of reusing a broken socket.
     */
    public void handleRelayPacket(String clientId, byte[] data) {
        if (!running || data == null || data.length == 0) {
            return;
        }

        // guard against null or empty clientId
        if (clientId == null || clientId.isEmpty()) {
            // Null and empty ids share the same "__legacy__" connection as the single-argument
            // overload.
            clientId = "__legacy__";
        }

        ClientConnection connection = getOrCreateConnection(clientId);
        if (connection == null || !connection.isConnected()) {
            return;
        }

        try {
            connection.sendToMinecraft(data);
        } catch (IOException e) {
            System.err.println("[Tunnely Host] Error sending to Minecraft server for client " + clientId + ": " + e.getMessage());
            activeConnections.remove(clientId);
            connection.close();
        }
    }

    public void handleRelayPacket(byte[] data) {
        handleRelayPacket("__legacy__", data);
    }
    
    /**
     * A connection whose socket has closed is replaced, not reused; a failed connect returns null,
     * and the caller then drops that packet rather than queueing it.
     */
    private ClientConnection getOrCreateConnection(String clientId) {
        ClientConnection existing = activeConnections.get(clientId);
        if (existing != null && !existing.isConnected()) {
            System.out.println("[Tunnely Host] Removing dead connection for client " + clientId + ", will recreate");
            activeConnections.remove(clientId);
            existing.close();
            existing = null;
        }

        if (existing == null) {
            try {
                System.out.println("[Tunnely Host] Creating connection to local Minecraft server on port " + serverPort + " for client " + clientId);
                ClientConnection conn = new ClientConnection(clientId, localhost, serverPort);
                // The reader thread starts before the map entry is added, so replies can already
                // flow back while the first packet is being written.
                conn.start();
                activeConnections.put(clientId, conn);
                return conn;
            } catch (IOException e) {
                System.err.println("[Tunnely Host] Failed to connect to local Minecraft server for client " + clientId + ": " + e.getMessage());
                return null;
            }
        }

        return existing;
    }
    
    /**
     * A null id closes every connection; either way the affected clients reconnect lazily on their
     * next packet.
     */
    public void forceReconnect(String clientId) {
        if (clientId == null) {
            // reconnect all clients
            System.out.println("[Tunnely Host] Forcing Minecraft connection refresh for ALL clients...");
            for (ClientConnection cc : activeConnections.values()) {
                cc.close();
            }
            activeConnections.clear();
            return;
        }

        System.out.println("[Tunnely Host] Forcing Minecraft connection refresh for client " + clientId + "...");

        ClientConnection current = activeConnections.get(clientId);
        if (current != null) {
            current.close();
            activeConnections.remove(clientId);
            System.out.println("[Tunnely Host] Connection closed for client " + clientId + ", will reconnect on next packet");
        }
    }

    public void shutdown() {
        this.running = false;

        for (ClientConnection connection : activeConnections.values()) {
            connection.close();
        }
        activeConnections.clear();

        System.out.println("[Tunnely Host] Proxy server shutdown complete");
    }

    /**
     * One socket to the local server for one relay client, plus a dedicated thread that reads the
     * server's output for that client.
     */
    private class ClientConnection {
        private final String clientId;
        private final Socket minecraftSocket;
        private final OutputStream toMinecraft;
        private final InputStream fromMinecraft;
        private final Thread readerThread;
        private volatile boolean connected = true;

        public ClientConnection(String clientId, String host, int port) throws IOException {
            this.clientId = clientId;
            // The socket connects in the constructor, so a refused or unreachable port surfaces as
            // the IOException handled in getOrCreateConnection.
            this.minecraftSocket = new Socket(host, port);
            this.toMinecraft = minecraftSocket.getOutputStream();
            this.fromMinecraft = minecraftSocket.getInputStream();

            this.readerThread = new Thread(
                    this::readFromMinecraft,
                    "Tunnely-HostProxy-Reader-" + clientId
            );

            System.out.println("[Tunnely Host] Connected to local Minecraft server: " + host + ":" + port + " (client " + clientId + ")");
        }

        public void start() {
            readerThread.start();
        }
        
        public boolean isConnected() {
            return connected && !minecraftSocket.isClosed();
        }

        public void sendToMinecraft(byte[] data) throws IOException {
            if (!isConnected()) {
                throw new IOException("Connection closed");
            }
            toMinecraft.write(data);
            toMinecraft.flush();
        }
        
        private void readFromMinecraft() {
            // Sized to TunnelClient.MAX_FRAME_DATA, so a single read never yields more data than
            // one tunnel frame carries.
            byte[] buffer = new byte[TunnelClient.MAX_FRAME_DATA];
            int bytesRead;

            try {
                while (connected && HostProxyServer.this.running && (bytesRead = fromMinecraft.read(buffer)) != -1) {
                    // A copy is needed because buffer is overwritten by the next read; a 300-byte
                    // read sends a 300-byte array.
                    byte[] packet = new byte[bytesRead];
                    System.arraycopy(buffer, 0, packet, 0, bytesRead);

                    // While the tunnel is down, server output is discarded rather than buffered.
                    if (HostProxyServer.this.tunnelClient != null && HostProxyServer.this.tunnelClient.isConnected()) {
                        HostProxyServer.this.tunnelClient.sendPacketToClient(packet, clientId);
                    }
                }

                System.out.println("[Tunnely Host] Minecraft connection closed for client " + clientId + ", will auto-reconnect on next packet");
                connected = false;

            } catch (IOException e) {
                // Failures caused by close() or shutdown have already cleared a flag, so only
                // unexpected read errors are logged.
                if (connected && HostProxyServer.this.running) {
                    System.err.println("[Tunnely Host] Error reading from Minecraft (client " + clientId + "): " + e.getMessage());
                }
                connected = false;
            } finally {
                close();
                // The two-argument remove only deletes the entry if it still maps to this object,
                // so a replacement already created for the same id survives.
                activeConnections.remove(clientId, this);
                System.out.println("[Tunnely Host] Reader thread exiting for client " + clientId + ", connection will be recreated as needed");
            }
        }

        public void close() {
            connected = false;

            try {
                if (minecraftSocket != null && !minecraftSocket.isClosed()) {
                    minecraftSocket.close();
                }
            } catch (IOException e) {
                // ignore errors while closing
            }

            if (readerThread != null && readerThread.isAlive()) {
                // A thread blocked in a socket read is not woken by interrupt; closing the socket
                // above is what makes that read fail and ends the loop.
                readerThread.interrupt();
            }
        }
    }
}
