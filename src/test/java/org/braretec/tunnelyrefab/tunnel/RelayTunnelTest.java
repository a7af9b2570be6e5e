package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.backend.Backend;

class RelayTunnelTest {
    private static Backend backend;

    @BeforeAll
    static void setUp() {
        backend = TestEnv.backend();
    }

    @Test
    void joinerBytesReachTheHostGameAndComeBack() throws Exception {
        SupabaseClient supabase = new SupabaseClient();
        assertTrue(supabase.signUp("host-" + UUID.randomUUID() + "@example.com", "secret1", "uuid-host").success);

        // The game: an echo server on loopback
        ServerSocket game = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            try (Socket s = game.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();

        // The host side, as TunnelManager sets it up
        String serverId = supabase.registerServer("uuid-host", game.getLocalPort(), "survival", "public", "Echo", "1.20.1",
                "fabric", null, null, "local-relay", "local", backend.relayUrl(), 8).sessionId;
        TunnelClient host = new TunnelClient(new URI(backend.relayUrl()), TunnelConfig.getInstance().getUserJwtToken(), null, serverId);
        host.connect();
        assertTrue(host.awaitHandshake(10, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        while (host.getPublicEndpoint() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        String endpoint = host.getPublicEndpoint();
        assertNotNull(endpoint);
        host.setHostProxyServer(new HostProxyServer(game.getLocalPort(), host));
        assertTrue(supabase.updateServerEndpoint(serverId, endpoint));

        // The joiner side, as the join screens call it
        CompletableFuture<String> joined = new CompletableFuture<>();
        int slash = endpoint.lastIndexOf('/');
        ClientTunnelManager.getInstance().connectToServer(endpoint.substring(0, slash), endpoint.substring(slash + 1),
                () -> joined.complete(ClientTunnelManager.getInstance().getLocalAddress()), error -> joined.completeExceptionally(new AssertionError(error)));
        String local = joined.get(15, TimeUnit.SECONDS);
        assertTrue(local.startsWith("localhost:"));

        byte[] hello = "hello through the relay".getBytes(StandardCharsets.UTF_8);
        try (Socket player = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(local.substring(10)))) {
            player.setSoTimeout(10000);
            player.getOutputStream().write(hello);
            assertArrayEquals(hello, player.getInputStream().readNBytes(hello.length));
        }
        host.close();
        game.close();
    }
}
