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

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.PortForwardingConfig.Protocol;
import org.braretec.tunnelyrefab.util.ContentModerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the tunnel jobs rest on. */
class TunnelRulesTest {

    @BeforeAll
    static void backend() {
        TestEnv.backend();
    }

    @Test
    void framesGoToTheirJoinersGameConnectionAndLegacyFramesToTheSharedOne() throws Exception {
        try (ServerSocket game = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            game.setSoTimeout(5000);
            TunnelClient client = new TunnelClient(URI.create("ws://127.0.0.1:9"), "", null, "session");
            HostProxyServer proxy = new HostProxyServer(game.getLocalPort(), client);
            client.setHostProxyServer(proxy);

            client.onMessage(ByteBuffer.wrap(frame("alice", "hello")));
            Socket alice = game.accept();
            assertEquals("hello", read(alice, 5));

            client.onMessage(ByteBuffer.wrap(frame("bob", "hi")));
            Socket bob = game.accept();
            assertEquals("hi", read(bob, 2));

            // a frame without a header is the legacy frame: plain gzip, one shared connection
            client.onMessage(ByteBuffer.wrap(gzip("old")));
            Socket legacy = game.accept();
            assertEquals("old", read(legacy, 3));

            client.onMessage(ByteBuffer.wrap(frame("alice", "again")));
            assertEquals("again", read(alice, 5));
            proxy.shutdown();
        }
    }

    @Test
    void portForwardsAreDetectedValidatedAndCheckedForFreePorts() throws Exception {
        // the voice chat mod is installed (its class is on the class path) with its port in its own config
        Path svcConfig = Path.of("config/voicechat/voicechat-server.properties");
        Files.createDirectories(svcConfig.getParent());
        Files.writeString(svcConfig, "port=24999\n");
        List<PortForwardingConfig> detected = ModDetector.detectInstalledMods();
        assertEquals(1, detected.size());
        assertEquals("Simple Voice Chat: 24999/UDP", detected.get(0).getDisplayString());
        Files.delete(svcConfig);
        assertEquals(24454, ModDetector.detectInstalledMods().get(0).getPort());

        PortForwardingConfig voice = new PortForwardingConfig(24454, Protocol.UDP, "Voice");
        PortForwardingConfig sameUdp = new PortForwardingConfig(24454, Protocol.UDP, "Second Voice");
        PortForwardingConfig sameTcp = new PortForwardingConfig(24454, Protocol.TCP, "Map");
        PortForwardingConfig outOfRange = new PortForwardingConfig(70000, Protocol.UDP, "Broken");
        PortForwardingConfig disabled = new PortForwardingConfig(24454, Protocol.UDP, "Off");
        disabled.setEnabled(false);
        List<String> errors = ModDetector.validatePortForwards(List.of(voice, sameUdp, sameTcp, outOfRange, disabled));
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("Second Voice:"));
        assertTrue(errors.get(1).startsWith("Broken:"));

        try (DatagramSocket taken = new DatagramSocket(0)) {
            assertFalse(ModDetector.isPortAvailable(taken.getLocalPort(), Protocol.UDP));
        }
        try (ServerSocket taken = new ServerSocket(0)) {
            assertFalse(ModDetector.isPortAvailable(taken.getLocalPort(), Protocol.TCP));
            int port = taken.getLocalPort();
            taken.close();
            assertTrue(ModDetector.isPortAvailable(port, Protocol.TCP));
        }
    }

    @Test
    void errorsAreSortedIntoCategories() {
        assertEquals(PortForwardError.PORT_IN_USE, PortForwardError.fromException(new BindException("Address already in use")));
        assertEquals(PortForwardError.PERMISSION_DENIED, PortForwardError.fromException(new BindException("Permission denied")));
        assertEquals(PortForwardError.TIMEOUT, PortForwardError.fromException(new SocketTimeoutException("Read timed out")));
        assertEquals(PortForwardError.NETWORK_ERROR, PortForwardError.fromException(new SocketException("Network is unreachable")));
        assertEquals(PortForwardError.UNKNOWN, PortForwardError.fromException(new IllegalStateException()));
        assertTrue(PortForwardError.TIMEOUT.getFullMessage().contains(PortForwardError.TIMEOUT.getSolution()));
    }

    @Test
    void serverNamesMustBeShowable() {
        assertTrue(ContentModerator.validateServerName("Bob's Castle \u00e9 \u2603").valid);
        assertEquals("Server name cannot be empty", ContentModerator.validateServerName("  ").errorMessage);
        assertFalse(ContentModerator.validateServerName("x".repeat(33)).valid);
        for (String bad : new String[] {"\u00a7cRed", "tab\tname", "zero\u200bwidth", "private\ue000"}) {
            assertFalse(ContentModerator.validateServerName(bad).valid, bad);
        }
    }

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static byte[] frame(String clientId, String text) throws Exception {
        byte[] header = ("{\"type\":\"CLIENT_PACKET\",\"clientId\":\"" + clientId + "\"}").getBytes(StandardCharsets.UTF_8);
        byte[] body = gzip(text);
        ByteBuffer frame = ByteBuffer.allocate(2 + header.length + body.length);
        frame.putShort((short) header.length).put(header).put(body);
        return frame.array();
    }

    static String read(Socket socket, int length) throws Exception {
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }
}
