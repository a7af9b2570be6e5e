// Stand-in host: the game's port, listening on loopback; it echoes every byte back and counts its open connections as players.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GamePort {
    private final ServerSocket socket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    /** Listens on {@code port} (0: a free port). */
    public GamePort(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "Host-GamePort-" + socket.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public int connections() {
        return connections.size();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                connections.add(connection);
                Thread echo = new Thread(() -> echo(connection), "Host-GamePort-Echo");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void echo(Socket connection) {
        try (connection; InputStream in = connection.getInputStream(); OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[8192];
            // Bytes are echoed from the first read, with no handshake or login, so a connection
            // counts as a player as soon as it is accepted, unlike a Minecraft server, which lists
            // a player only after login.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the player went away
        } finally {
            connections.remove(connection);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        connections.forEach(c -> {
            try {
                c.close();
            } catch (IOException ignored) {
                // already closed
            }
        });
    }
}
