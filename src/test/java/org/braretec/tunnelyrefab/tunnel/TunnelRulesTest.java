/*
 * Tests the rules the tunnel jobs rest on: routing relay frames to game connections, detecting and
 * validating port forwards, refusing bad endpoints on the join screen, sorting join and
 * port-forward errors, checking server names, and choosing a relay. The suite reuses the
 * environment started by TunnelJobsTest.start and edits that class's backend rows, restoring what
 * it changes. Helpers build frames the way onMessage takes them: a two-byte header length, a JSON
 * header naming the joiner, then a gzip body. Other helpers read fixed byte counts from sockets
 * and relay traffic through a delayed loopback proxy.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonObject;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.ui.screens.ConnectionInfoScreen;
import org.braretec.tunnelyrefab.ui.screens.DirectJoinScreen;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.PortForwardingConfig.Protocol;
import org.braretec.tunnelyrefab.util.ContentModerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.Backend;
import standin.host.DedicatedServer;
import standin.host.TestClient;

/** The rules the tunnel jobs rest on. */
class TunnelRulesTest {

    @BeforeAll
    static void start() {
        // Shares one backend and client with TunnelJobsTest instead of starting a second set, so
        // the relay and server rows edited below are the ones the tunnel code reads.
        TunnelJobsTest.start();
    }

    @AfterEach
    void cleanUp() {
        // Runs after every test, failed ones included, so a tunnel left open by a hosting test
        // cannot carry its endpoint or relay into the next test.
        TunnelManager.getInstance().shutdownTunnel();
    }

    @Test
    void framesGoToTheirJoinersGameConnectionAndLegacyFramesToTheSharedOne() throws Exception {
        // Loopback only with an ephemeral port, and the test expects one new connection here per
        // joiner, so each accept below returns the connection opened for the frame just sent.
        try (ServerSocket game = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A 5 second accept timeout turns a frame that opened no connection into a
            // SocketTimeoutException instead of a hung test.
            game.setSoTimeout(5000);
            // The test drives the client only through onMessage, as if frames had arrived from a
            // relay.
            TunnelClient client = new TunnelClient(URI.create("ws://127.0.0.1:9"), "", null, "session");
            HostProxyServer proxy = new HostProxyServer(game.getLocalPort(), client);
            // Linked both ways: the proxy is built with the client and the client is given the
            // proxy, which onMessage needs to reach the game port.
            client.setHostProxyServer(proxy);

            client.onMessage(ByteBuffer.wrap(frame("alice", "hello")));
            // The first frame from alice opens a connection to the game port, and its gzip body
            // arrives inflated, so exactly the 5 bytes of hello are read.
            Socket alice = game.accept();
            assertEquals("hello", read(alice, 5));

            // A different clientId gets a connection of its own rather than alice's.
            client.onMessage(ByteBuffer.wrap(frame("bob", "hi")));
            Socket bob = game.accept();
            assertEquals("hi", read(bob, 2));

            // a frame without a header is the legacy frame: plain gzip, one shared connection
            client.onMessage(ByteBuffer.wrap(gzip("old")));
            Socket legacy = game.accept();
            assertEquals("old", read(legacy, 3));

            // a frame inflating past what one read of a joiner's connection holds is dropped
            client.onMessage(ByteBuffer.wrap(frame("alice", "x".repeat(TunnelClient.MAX_FRAME_DATA + 1))));
            client.onMessage(ByteBuffer.wrap(frame("alice", "again")));
            assertEquals("again", read(alice, 5));
            proxy.shutdown();
        }
    }

    @Test
    void portForwardsAreDetectedValidatedAndCheckedForTheirService() throws Exception {
        // the voice chat mod is installed (its class is on the class path) with its port in its own config
        Path svcConfig = Path.of("config/voicechat/voicechat-server.properties");
        Files.createDirectories(svcConfig.getParent());
        Files.writeString(svcConfig, "port=24999\n");
        List<PortForwardingConfig> detected = ModDetector.detectInstalledMods();
        assertEquals(1, detected.size());
        assertEquals("Simple Voice Chat: 24999/UDP", detected.get(0).getDisplayString());
        Files.delete(svcConfig);
        // With the file deleted the detected port becomes 24454, so the port comes from the mod's
        // config when present and from a default otherwise.
        assertEquals(24454, ModDetector.detectInstalledMods().get(0).getPort());

        PortForwardingConfig voice = new PortForwardingConfig(24454, Protocol.UDP, "Voice");
        PortForwardingConfig sameUdp = new PortForwardingConfig(24454, Protocol.UDP, "Second Voice");
        PortForwardingConfig sameTcp = new PortForwardingConfig(24454, Protocol.TCP, "Map");
        PortForwardingConfig outOfRange = new PortForwardingConfig(70000, Protocol.UDP, "Broken");
        PortForwardingConfig disabled = new PortForwardingConfig(24454, Protocol.UDP, "Off");
        disabled.setEnabled(false);
        // Five forwards give two errors, in list order: Second Voice repeats 24454/UDP and
        // Broken's 70000 exceeds the 65535 port maximum. Map shares the number but not the
        // protocol, and Off repeats 24454/UDP yet is skipped because it is disabled.
        List<String> errors = ModDetector.validatePortForwards(List.of(voice, sameUdp, sameTcp, outOfRange, disabled));
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("Second Voice:"));
        assertTrue(errors.get(1).startsWith("Broken:"));

        // a forward is available while its service listens on the port
        try (DatagramSocket listening = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            assertTrue(ModDetector.isPortAvailable(listening.getLocalPort(), Protocol.UDP));
        }
        try (ServerSocket listening = new ServerSocket(0)) {
            assertTrue(ModDetector.isPortAvailable(listening.getLocalPort(), Protocol.TCP));
            int port = listening.getLocalPort();
            listening.close();
            // Once the socket is closed nothing listens, so the same TCP port now reads as
            // unavailable.
            assertFalse(ModDetector.isPortAvailable(port, Protocol.TCP));
        }
    }

    @Test
    void endpointsNeedHostPortAndSessionOrAreRefusedOnTheScreen() {
        TestClient.open(new DirectJoinScreen(null));
        // Each pair is an entry typed into the join screen and the text the rendered screen must
        // then contain.
        String[][] refused = {{"", "Please enter a tunnel endpoint"}, {"relay.example.com", "Invalid format"},
            {"relay/abc:1", "Missing port"}, {"relay:8080/", "Missing session ID"}, {"ws://relay:8080/", "Invalid endpoint format"}};
        for (String[] endpoint : refused) {
            TunnelJobsTest.enter(endpoint[0]);
            // The endpoint doubles as the failure message, so a failing case names its input.
            assertTrue(TestClient.render().contains(endpoint[1]), endpoint[0]);
        }
    }

    @Test
    void joinErrorsAndPortForwardErrorsAreSortedIntoCategories() throws Exception {
        // Hosted as friends_only with 20 slots, so both the visibility and the capacity cases can
        // be reached by editing the server row alone.
        DedicatedServer host = TunnelJobsTest.hostOnDedicatedServer("friends_only", 20);
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();
        try {
            TestEnv.signUp(null); // someone who is not the host's friend
            assertJoinFails(endpoint, "Not Authorized", "Friends Only", false);
            JsonObject row = TunnelJobsTest.serverRow(endpoint);
            // Making the row public with current_players at 20 moves the refusal from visibility
            // to capacity; retry is offered for a full server but not for a friends-only one.
            row.addProperty("visibility", "public");
            row.addProperty("current_players", 20);
            TunnelJobsTest.backend.put("servers", row);
            assertJoinFails(endpoint, "Server Full", "is currently full", true);
            int closed;
            // Binding port 0 and closing at once yields a local port with nothing listening, so a
            // relay there counts as down.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            assertJoinFails("ws://127.0.0.1:" + closed + "/abc", "Connection Failed", "Relay server is down", true);
        } finally {
            host.stop();
        }

        // The two BindExceptions differ only in message text, so the message decides between
        // PORT_IN_USE and PERMISSION_DENIED; an IllegalStateException falls through to UNKNOWN.
        assertEquals(PortForwardError.PORT_IN_USE, PortForwardError.fromException(new BindException("Address already in use")));
        assertEquals(PortForwardError.PERMISSION_DENIED, PortForwardError.fromException(new BindException("Permission denied")));
        assertEquals(PortForwardError.TIMEOUT, PortForwardError.fromException(new SocketTimeoutException("Read timed out")));
        assertEquals(PortForwardError.NETWORK_ERROR, PortForwardError.fromException(new SocketException("Network is unreachable")));
        assertEquals(PortForwardError.UNKNOWN, PortForwardError.fromException(new IllegalStateException()));
        assertTrue(PortForwardError.TIMEOUT.getFullMessage().contains(PortForwardError.TIMEOUT.getSolution()));
    }

    @Test
    void serverNamesMustBeShowable() {
        // Apostrophes, accented letters and symbols outside ASCII pass; spaces alone count as
        // empty, and 33 characters is refused.
        assertTrue(ContentModerator.validateServerName("Bob's Castle \u00e9 \u2603").valid);
        assertEquals("Server name cannot be empty", ContentModerator.validateServerName("  ").errorMessage);
        assertFalse(ContentModerator.validateServerName("x".repeat(33)).valid);
        // Refused: the section sign Minecraft uses for formatting codes, a tab, a zero-width space
        // and a private-use code point.
        for (String bad : new String[] {"\u00a7cRed", "tab\tname", "zero\u200bwidth", "private\ue000"}) {
            assertFalse(ContentModerator.validateServerName(bad).valid, bad);
        }
    }

    @Test
    void theFastestAnsweringRelayIsChosenAndAFailingOneFailsOver() throws Exception {
        Backend other = Backend.start(0, 0); // a relay that knows none of this backend's tickets
        // The local relay row is kept so the finally block can restore it after its URL is pointed
        // at the slow proxy.
        JsonObject local = TunnelJobsTest.backend.rows("relays", "id", "local-relay").get(0);
        int relayPort = URI.create(TunnelJobsTest.backend.relayUrl()).getPort();
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // Three active relays: the local one behind a 300 ms delay, another backend's relay
        // without delay, and a closed port. The endpoint must still land on the slow proxy, since
        // the dead relay cannot answer and the other one knows none of this backend's tickets.
        try (ServerSocket slow = slowProxy(relayPort, 300)) {
            TunnelJobsTest.putRelay("local-relay", "ws://127.0.0.1:" + slow.getLocalPort(), "active");
            TunnelJobsTest.putRelay("other", other.relayUrl(), "active");
            TunnelJobsTest.putRelay("dead", "ws://127.0.0.1:" + dead, "active");
            DedicatedServer host = TunnelJobsTest.hostOnDedicatedServer("public", 20);
            assertTrue(TunnelManager.getInstance().getPublicEndpoint().startsWith("ws://127.0.0.1:" + slow.getLocalPort() + "/"));
            host.stop();
        } finally {
            // Restores the local row and marks the added relays inactive, so later tests use the
            // local relay again even if this test failed.
            TunnelJobsTest.backend.put("relays", local);
            TunnelJobsTest.putRelay("other", other.relayUrl(), "inactive");
            TunnelJobsTest.putRelay("dead", "ws://127.0.0.1:" + dead, "inactive");
            other.stop();
        }
    }

    /**
     * Opens a fresh join screen each time and waits up to 15 seconds for ConnectionInfoScreen; the
     * rendered text must hold both title and detail, and Retry must appear exactly when retry is
     * true.
     */
    static void assertJoinFails(String endpoint, String title, String detail, boolean retry) {
        TestClient.open(new DirectJoinScreen(null));
        TunnelJobsTest.enter(endpoint);
        TestClient.waitUntil(() -> TestClient.screen() instanceof ConnectionInfoScreen, 15_000);
        String shown = TestClient.render();
        assertTrue(shown.contains(title) && shown.contains(detail), shown);
        assertEquals(retry, shown.contains("Retry"), shown);
    }

    /** A way to a port that answers only after a delay, as a far relay does. */
    static ServerSocket slowProxy(int port, long delayMillis) throws Exception {
        // Each accepted connection waits delayMillis before the connection to port is opened, then
        // two pipes copy bytes each way. The sleep runs on the accept thread, so connections are
        // served one after another; closing the returned socket makes accept throw, which ends the
        // loop.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket in = proxy.accept();
                    Thread.sleep(delayMillis);
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), port);
                    pipe(in, out);
                    pipe(out, in);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so a proxy left running cannot keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        return proxy;
    }

    static void pipe(Socket from, Socket to) {
        Thread pipe = new Thread(() -> {
            // Both sockets are resources, so when one direction ends both close, which also ends
            // the pipe running the other way.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception ignored) {
                // one side went away
            }
        });
        pipe.setDaemon(true);
        pipe.start();
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] frame(String clientId, String text) throws Exception {
        // For alice the header is 43 bytes, making the frame 2 + 43 + the gzip length.
        byte[] header = ("{\"type\":\"CLIENT_PACKET\",\"clientId\":\"" + clientId + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] body = gzip(text);
        ByteBuffer frame = ByteBuffer.allocate(2 + header.length + body.length);
        // ByteBuffer writes the short big-endian by default, and the cast keeps the length correct
        // for headers under 32768 bytes.
        frame.putShort((short) header.length).put(header).put(body);
        return frame.array();
    }

    static String read(Socket socket, int length) throws Exception {
        // readNBytes blocks until length bytes or end of stream; the 5 second timeout makes a
        // missing write fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }
}
