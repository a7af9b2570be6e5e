// Stand-in for the relay's TLS side: wss:// connections are decrypted and passed to the relay's plain port.
package standin.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Listens for TLS on loopback with a self-signed certificate for localhost and 127.0.0.1, made by the JDK's
 * keytool at start, and carries each connection to the relay. A JVM trusts it with
 * {@code -Djavax.net.ssl.trustStore=<trustStore()> -Djavax.net.ssl.trustStorePassword=<PASSWORD>}.
 */
final class TlsFront {
    static final String PASSWORD = "tunnelyrefab-standin";

    private final SSLServerSocket server;
    private final Path keyStore;
    private final int relayPort;

    TlsFront(int port, int relayPort) throws IOException {
        this.relayPort = relayPort;
        keyStore = Files.createTempFile("tunnelyrefab-relay-", ".p12");
        Files.delete(keyStore);
        keyStore.toFile().deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "relay", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD).redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the relay's certificate");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Relay TLS could not start: " + e.getMessage(), e);
        }
        Thread accept = new Thread(this::accept, "Relay-TLS");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    String trustStore() {
        return keyStore.toString();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread open = new Thread(() -> carry(client), "Relay-TLS-Connection");
                open.setDaemon(true);
                open.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void carry(Socket client) {
        try {
            Socket relay = new Socket(InetAddress.getLoopbackAddress(), relayPort);
            Thread back = new Thread(() -> pipe(relay, client), "Relay-TLS-Back");
            back.setDaemon(true);
            back.start();
            pipe(client, relay);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException | UncheckedIOException ignored) {
            // one side went away
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
