/*
 * Runs the tunnel's jobs end to end as a player would. Screens are opened and clicked on the
 * headless client, commands are typed on a dedicated server console, and the results are checked
 * in the backend's servers and relays rows and over loopback sockets. All tests share one backend
 * and one client, both started in start. cleanUp stops any tunnel and disconnects an open world
 * after each test, so the next test begins with nothing hosted. The helpers at the end are
 * package-visible. echo relies on whatever sits behind the tunnel's local port sending back the
 * bytes it receives.
 */
package org.braretec.tunnelyrefab.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1934;
import net.minecraft.class_4286;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.ConnectionInfoScreen;
import org.braretec.tunnelyrefab.ui.screens.DirectJoinScreen;
import org.braretec.tunnelyrefab.ui.screens.HostGameScreen;
import org.braretec.tunnelyrefab.ui.screens.JoinFriendsScreen;
import org.braretec.tunnelyrefab.ui.screens.PublicLobbiesScreen;
import org.braretec.tunnelyrefab.ui.screens.WarningPopupScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.Backend;
import standin.host.DedicatedServer;
import standin.host.TestClient;

/** The tunnel's jobs, each as a player runs it: screens on the headless client, commands on a dedicated server. */
class TunnelJobsTest {
    /**
     * Set once in start and read by serverRow and putRelay as well as the tests.
     */
    static Backend backend;
    /**
     * Every player socket connects here, where the tunnel's local ports listen.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @BeforeAll
    static void start() {
        backend = TestEnv.backend();
        // The JVM's default TLS context reads these properties when it is first built, so they are
        // set before the client starts and before any TLS relay URL is used.
        System.setProperty("javax.net.ssl.trustStore", backend.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", backend.trustStorePassword());
        TestEnv.client();
    }

    @AfterEach
    void cleanUp() {
        // This runs even after a failed assertion, so a tunnel left running by one test cannot
        // leak into the next.
        TunnelManager.getInstance().shutdownTunnel();
        // The client is disconnected only when method_1576 is non-null, as it is after
        // openWorldOnLan.
        if (TestClient.client().method_1576() != null) TestClient.disconnect();
    }

    @Test
    void hostAWorldFromTheHostScreen() {
        TestEnv.signUp(null);
        openWorldOnLan("tunnel-host");
        putRelay("local-relay", backend.relayUrl(), "inactive"); // the configured relay is no official one now
        try {
            // The voice chat checkbox is listed because that mod's main class is present on the
            // test class path.
            TestClient.open(new HostGameScreen(null));
            assertTrue(TestClient.render().contains("Simple Voice Chat (24454/UDP)"));
            for (int i = 0; i < 2; i++) TestClient.click("Simple Voice Chat (24454/UDP)"); // no voice server listens there: the box stays off
            assertFalse(((class_4286) TestClient.widget("Simple Voice Chat (24454/UDP)")).method_20372());
            // Clearing the name first shows that the empty-name check stops Start Hosting with an
            // error instead of starting.
            fill("Server Name", "");
            TestClient.click("Start Hosting");
            assertTrue(TestClient.render().contains("Server name cannot be empty"));
            TestClient.click("Server Name");
            TestClient.type("Alice's World");
            fill("Max Players", "4");
            // These are two clicks on the visibility choices; the row asserted below still ends up
            // public.
            TestClient.click("Invite Only");
            TestClient.click("Friends Only");
            TestClient.click("Start Hosting");
            // Because the configured relay's row is inactive, starting shows the untrusted-relay
            // warning instead of hosting at once.
            assertInstanceOf(WarningPopupScreen.class, TestClient.screen());
            assertTrue(TestClient.render().contains("Untrusted Relay Server"));
        } finally {
            // The relay is set back to active in finally, so later tests see it active even if an
            // assertion above fails, and it is already active again before OK is clicked.
            putRelay("local-relay", backend.relayUrl(), "active");
        }
        TestClient.click("OK");
        TestClient.waitForText("Stop Hosting");
        assertTrue(TestClient.render().contains("Server is Running"));
        // The endpoint the manager reports must be the one shown on screen, and it is the key for
        // the server's backend row.
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();
        assertTrue(TestClient.render().contains(endpoint));
        JsonObject row = serverRow(endpoint);
        assertEquals("Alice's World", row.get("server_name").getAsString());
        assertEquals("public", row.get("visibility").getAsString());
        // Max Players is checked in the saved config, not in the row.
        assertEquals(4, TunnelConfig.getInstance().getMaxPlayers());

        TestClient.click("Copy Endpoint");
        // After Copy Endpoint, the text method_1460 returns must be exactly the endpoint.
        assertEquals(endpoint, TestClient.client().field_1774.method_1460());
        TestClient.click("Public"); // the running server's visibility toggle
        // The row changes from public to invite_only within five seconds of the toggle.
        TestClient.waitUntil(() -> "invite_only".equals(serverRow(endpoint).get("visibility").getAsString()), 5_000);
        String firstBeat = row.get("last_heartbeat").getAsString();
        // The heartbeat timestamp taken at start must change within ten seconds, so the host keeps
        // beating while it runs.
        TestClient.waitUntil(() -> !firstBeat.equals(serverRow(endpoint).get("last_heartbeat").getAsString()), 10_000);

        TestClient.click("Stop Hosting");
        // No wait here: stopping marks the row inactive before the click returns, and the screen
        // goes back to its setup form.
        assertEquals("inactive", serverRow(endpoint).get("status").getAsString());
        assertTrue(TestClient.render().contains("Configure Your Server"));
    }

    @Test
    void joinByEndpointInEachFormWithTwoJoiners() throws Exception {
        // A fresh account hosts a dedicated server with 20 slots, and the tunnel starts without
        // any screen.
        DedicatedServer host = hostOnDedicatedServer("public", 20);
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();
        // The session id is the endpoint's last path segment, e.g. abc123 for an endpoint ending
        // in /abc123. It is reused below with the TLS relay URL.
        String session = endpoint.substring(endpoint.lastIndexOf('/') + 1);

        int port = directJoin(endpoint);
        // Two sockets on the same local port act as two joiners sharing one tunnel.
        try (Socket first = new Socket(LOOPBACK, port); Socket second = new Socket(LOOPBACK, port)) {
            assertEquals("first", echo(first, "first"));
            assertEquals("second", echo(second, "second"));
            // With both sockets open, host.method_3788 is 2, and it drops to 1 once the first
            // closes.
            assertEquals(2, host.method_3788());
            first.close();
            TestClient.waitUntil(() -> host.method_3788() == 1, 5_000); // only the leaving player's game connection closes
            // The second joiner still gets its echo after the first left, so closing one
            // connection leaves the other's path open.
            assertEquals("still here", echo(second, "still here"));
        }
        String tls = backend.tlsRelayUrl();
        for (String form : List.of(tls + "/" + session, tls.substring("wss://".length()) + "/" + session)) {
            try (Socket player = new Socket(LOOPBACK, directJoin(form))) {
                assertEquals(form, echo(player, form));
            }
        }

        // A well-formed endpoint with an unknown session must fail with the server-not-found
        // message.
        TunnelRulesTest.assertJoinFails(endpoint.substring(0, endpoint.lastIndexOf('/') + 1) + "no-such-session",
                "Server Not Found", "The server has been shut down", false);
        host.stop();
    }

    @Test
    void joinFromTheFriendsAndPublicLists() throws Exception {
        SupabaseClient supabase = new SupabaseClient();
        TestEnv.signUp(null);
        // Full House is a second server, registered with a final argument of 1 and given a
        // heartbeat of 1 and 1. The public list below shows it with a button labelled Full.
        String full = supabase.registerServer("uuid-full", 25565, "creative", "public", "Full House", "1.19.2", "forge",
                null, null, "other", "eu", backend.relayUrl(), 1).sessionId;
        assertTrue(supabase.updateServerHeartbeat(full, 1, 1));
        DedicatedServer host = hostOnDedicatedServer("public", 20);

        TestClient.open(new JoinFriendsScreen(null));
        TestClient.waitUntil(() -> TestClient.render().contains("Found"), 10_000);
        TestClient.click("Join"); // the newest server comes first
        TestClient.waitUntil(() -> TestClient.render().contains("Connecting to Minecraft server..."), 15_000);
        // Reaching the friends entry is proven by an echo through the local port, not by the
        // screen alone.
        assertJoined();

        TestClient.open(new PublicLobbiesScreen(null));
        if (TestClient.screen() instanceof WarningPopupScreen) TestClient.click("OK"); // no modpack: warned once
        TestClient.waitUntil(() -> TestClient.render().contains("Showing"), 10_000);
        assertTrue(TestClient.render().contains("Full House"));
        // Full House's button labelled Full has field_22763 false, and Compatible Only then hides
        // that server.
        assertFalse(TestClient.widget("Full").field_22763);
        TestClient.click("Compatible Only");
        TestClient.waitUntil(() -> TestClient.render().contains("Showing"), 10_000);
        assertFalse(TestClient.render().contains("Full House"));
        TestClient.click("Region: ALL"); // the regions in order: eu, local
        // Each click moves the label to the next region. Under eu only the incompatible server
        // exists, so nothing is shown; the next region lists the dedicated host.
        assertTrue(TestClient.render().contains("No compatible servers found"));
        TestClient.click("Region: eu");
        assertTrue(TestClient.render().contains("Join Me"));
        // The earlier address is kept so the wait below can tell this join apart from the one made
        // through the friends list.
        String before = ClientTunnelManager.getInstance().getLocalAddress();
        TestClient.click("Join");
        TestClient.waitUntil(() -> ClientTunnelManager.getInstance().getLocalAddress() != null
                && !ClientTunnelManager.getInstance().getLocalAddress().equals(before), 15_000);
        assertJoined();
        host.stop();
    }

    @Test
    void forwardedUdpPortCarriesDatagramsBothWays() throws Exception {
        TestEnv.signUp(null);
        // The host's voice port is read from this properties file, so writing the socket's port
        // there makes the mod forward to it, as the screen check below confirms.
        Path voiceConfig = Path.of("config/voicechat/voicechat-server.properties");
        try (DatagramSocket voice = new DatagramSocket(0, LOOPBACK)) { // the voice server listens once the world runs
            int voicePort = voice.getLocalPort();
            Files.createDirectories(voiceConfig.getParent());
            Files.writeString(voiceConfig, "port=" + voicePort + "\n");
            Thread echo = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                    voice.receive(packet);
                    // The answer is prefixed with echo and a space, which are the 5 extra bytes;
                    // hello voice is 11 bytes and comes back as 16.
                    voice.send(new DatagramPacket(("echo " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8), 5 + packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            // As a daemon, a thread still blocked in receive cannot keep the JVM alive. Closing
            // the socket at the end of the try also ends the receive, and the exception is
            // swallowed.
            echo.setDaemon(true);
            echo.start();
            openWorldOnLan("tunnel-voice");
            TestClient.open(new HostGameScreen(null));
            TestClient.click("Start Hosting");
            TestClient.waitForText("Stop Hosting");
            assertTrue(TestClient.render().contains("Simple Voice Chat: " + voicePort + "/UDP"));

            // the joining player's voice chat sends to the local port the mod opened for the host's voice port
            directJoin(TunnelManager.getInstance().getPublicEndpoint());
            // The joining side maps the host's voice port to a local address of the form
            // localhost:port, which the player socket sends to.
            String local = ClientTunnelManager.getInstance().getLocalUdpAddress(voicePort);
            try (DatagramSocket player = new DatagramSocket(0, LOOPBACK)) {
                byte[] hello = "hello voice".getBytes(StandardCharsets.UTF_8);
                player.send(new DatagramPacket(hello, hello.length, LOOPBACK, Integer.parseInt(local.substring("localhost:".length()))));
                // The ten-second timeout makes a lost datagram fail the test instead of hanging
                // it.
                player.setSoTimeout(10_000);
                DatagramPacket back = new DatagramPacket(new byte[1500], 1500);
                player.receive(back);
                assertEquals("echo hello voice", new String(back.getData(), 0, back.getLength(), StandardCharsets.UTF_8));
            }
        } finally {
            // The file is deleted even on failure, so later tests do not pick up this voice port.
            Files.delete(voiceConfig);
        }
    }

    @Test
    void tunnelCommandsOnTheDedicatedServerConsole() throws Exception {
        DedicatedServer server = DedicatedServer.create(0, 20);
        // With auth cleared, the first start must fail. run returns a list that fills as output
        // arrives, hence the waits on its contents.
        TunnelConfig.getInstance().clearAuth();
        List<String> out = server.run("tunnel start");
        TestClient.waitUntil(() -> out.contains("[Tunnely] Failed to start tunnel. Check console for details."), 10_000);
        assertTrue(server.run("tunnel help").contains("/tunnel autostart [on|off] - Auto-start (dedicated servers)"));
        assertTrue(server.run("tunnel menu").get(0).contains("must be used from the client"));

        // The email is quoted so the command parser takes it as one string argument despite the @
        // sign.
        String email = "\"op-" + UUID.randomUUID() + "@example.com\"";
        List<String> registered = server.run("tunnel register " + email + " secret1");
        TestClient.waitUntil(() -> registered.stream().anyMatch(l -> l.startsWith("[Tunnely] Registration successful!")), 10_000);
        List<String> loggedIn = server.run("tunnel login " + email + " secret1");
        TestClient.waitUntil(() -> loggedIn.stream().anyMatch(l -> l.startsWith("[Tunnely] Login successful!")), 10_000);
        assertTrue(server.run("tunnel status").containsAll(List.of("Authenticated: Yes", "Tunnel Connected: No")));

        // friends is the visibility word and the rest is the server name; the output reports it as
        // friends_only.
        List<String> started = server.run("tunnel start friends Ops Server");
        TestClient.waitUntil(() -> started.contains("Visibility: friends_only | Server name: Ops Server"), 20_000);
        assertTrue(started.contains("[Tunnely] Tunnel started successfully!"));
        String endpoint = TunnelManager.getInstance().getPublicEndpoint();
        assertEquals("Ops Server", serverRow(endpoint).get("server_name").getAsString());
        assertTrue(server.run("tunnel endpoint").contains("[Tunnely] Public Endpoint: " + endpoint));
        assertTrue(server.run("tunnel status").contains("Tunnel Connected: Yes"));
        // Turning autostart on echoes the saved visibility and name, and a fresh TunnelConfig.load
        // shows the flag was written.
        assertTrue(server.run("tunnel autostart on").contains("Visibility: friends_only | Server name: Ops Server"));
        assertTrue(TunnelConfig.load().isAutoStartTunnel());
        assertTrue(server.run("tunnel autostart").contains("[Tunnely] Auto-start: Enabled"));
        assertTrue(server.run("tunnel autostart off").contains("[Tunnely] Auto-start disabled"));

        // a player without operator rights
        List<String> player = server.runCommand(null, 0, "tunnel stop", plain -> {});
        // The non-operator's stop gives some output, yet the tunnel keeps hosting.
        assertFalse(player.isEmpty());
        assertTrue(TunnelManager.getInstance().isHosting());
        // Login from the same player is refused with a message about the server's config.
        assertTrue(server.runCommand(null, 0, "tunnel login a b", plain -> {}).get(0).contains("modify the SERVER's config"));

        assertTrue(server.run("tunnel stop").contains("[Tunnely] Tunnel stopped"));
        assertEquals("inactive", serverRow(endpoint).get("status").getAsString());
        assertTrue(server.run("tunnel endpoint").get(0).contains("No active tunnel"));
        // the start command suggests the saved name; taken as it is, it starts the tunnel under that name
        String suggested = server.method_3734().method_9235().findNode(List.of("tunnel", "start", "visibility", "serverName"))
                .getCustomSuggestions().getSuggestions(null, new SuggestionsBuilder()).get().list().get(0).text();
        List<String> again = server.run("tunnel start friends " + suggested);
        TestClient.waitUntil(() -> again.contains("[Tunnely] Tunnel started successfully!"), 20_000);
        // Starting with the suggested text leaves the saved name as Ops Server, so the suggestion
        // was that name.
        assertEquals("Ops Server", TunnelConfig.getInstance().getSavedServerName());
        server.run("stop");

        openWorldOnLan("tunnel-commands");
        // From the client's own world, the command is refused because autostart applies only to
        // dedicated servers.
        assertTrue(TestClient.command("tunnel autostart on").contains("[Tunnely] Auto-start is only available for dedicated servers"));
    }

    @Test
    void autoStartOnADedicatedServer() {
        TestEnv.signUp(null);
        TunnelConfig config = TunnelConfig.getInstance();
        // The saved visibility, name and autostart flag are set before the server is created, so
        // creating it is the only trigger for the tunnel.
        config.setSavedVisibility("public");
        config.setSavedServerName("Auto World");
        config.setAutoStartTunnel(true);
        try {
            DedicatedServer server = DedicatedServer.create(0, 20);
            // No start call is made anywhere; the endpoint appearing shows the server started the
            // tunnel by itself.
            TestClient.waitUntil(() -> TunnelManager.getInstance().getPublicEndpoint() != null, 20_000);
            String endpoint = TunnelManager.getInstance().getPublicEndpoint();
            // The row can arrive after the endpoint is known, so its presence is awaited before
            // serverRow, which would fail on an empty list.
            TestClient.waitUntil(() -> !backend.rows("servers", "public_endpoint", endpoint).isEmpty(), 5_000);
            JsonObject row = serverRow(endpoint);
            assertEquals("Auto World", row.get("server_name").getAsString());
            assertEquals("public", row.get("visibility").getAsString());
            server.stop();
            // Stopping the server also stops hosting and marks the row inactive.
            assertFalse(TunnelManager.getInstance().isHosting());
            assertEquals("inactive", serverRow(endpoint).get("status").getAsString());
        } finally {
            // Autostart is switched off in finally so dedicated servers in other tests do not
            // start tunnels by themselves.
            config.setAutoStartTunnel(false);
        }
    }

    // ---- helpers shared by the tunnel tests ----

    static void openWorldOnLan(String folder) {
        TestClient.openWorld(folder);
        // The folder's world is opened, and method_3763 must return true before any hosting from
        // the client.
        assertTrue(TestClient.client().method_1576().method_3763(class_1934.field_9215, false, 0));
    }

    static DedicatedServer hostOnDedicatedServer(String visibility, int maxPlayers) {
        TestEnv.signUp(null);
        DedicatedServer host = DedicatedServer.create(0, maxPlayers);
        // The fixed name Join Me is what the list tests look for on screen.
        assertTrue(TunnelManager.getInstance().initializeTunnel(host, visibility, "Join Me"));
        return host;
    }

    static JsonObject serverRow(String endpoint) {
        // Takes the first row whose public_endpoint matches. get(0) throws when no row exists yet,
        // which is why some callers wait first.
        return backend.rows("servers", "public_endpoint", endpoint).get(0);
    }

    /** Puts a relay row into the backend: a copy of the local relay's with this id, url and status. */
    static void putRelay(String id, String url, String status) {
        // The copy starts from local-relay's row, so it keeps that row's other columns and changes
        // only these three.
        JsonObject relay = backend.rows("relays", "id", "local-relay").get(0);
        relay.addProperty("id", id);
        relay.addProperty("url", url);
        relay.addProperty("status", status);
        backend.put("relays", relay);
    }

    /** Replaces the text of the field found by its label: click, Ctrl+A, Backspace, then the text typed. */
    static void fill(String label, String text) {
        TestClient.click(label);
        // 65 is the key code for A and 2 the Ctrl modifier, which selects the whole field before
        // Backspace clears it.
        TestClient.key(65, 2);
        TestClient.key(TestClient.BACKSPACE);
        TestClient.type(text);
    }

    /** Types an endpoint into Direct Join's field and presses Connect. */
    static void enter(String endpoint) {
        fill("Tunnel Endpoint", endpoint);
        TestClient.click("Connect");
    }

    /** Joins through Direct Join and returns the local port to play on. */
    static int directJoin(String endpoint) {
        TestClient.open(new DirectJoinScreen(null));
        enter(endpoint);
        // Either the connecting text or a ConnectionInfoScreen ends the wait. The assertion then
        // requires DirectJoinScreen and prints the rendered text on failure, so landing on
        // ConnectionInfoScreen fails the join.
        TestClient.waitUntil(() -> TestClient.render().contains("Connecting to Minecraft server...")
                || TestClient.screen() instanceof ConnectionInfoScreen, 15_000);
        assertInstanceOf(DirectJoinScreen.class, TestClient.screen(), TestClient.render());
        // The localhost: prefix is stripped, e.g. localhost:54321 gives 54321.
        return Integer.parseInt(ClientTunnelManager.getInstance().getLocalAddress().substring("localhost:".length()));
    }

    static void assertJoined() throws Exception {
        // The latest local address is read, so this checks whichever join happened last.
        String local = ClientTunnelManager.getInstance().getLocalAddress();
        try (Socket player = new Socket(LOOPBACK, Integer.parseInt(local.substring("localhost:".length())))) {
            assertEquals("joined", echo(player, "joined"));
        }
    }

    static String echo(Socket socket, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The bytes go out unframed, and exactly as many are read back as were sent, e.g. 5 for
        // first.
        socket.getOutputStream().write(bytes);
        return TunnelRulesTest.read(socket, bytes.length);
    }
}
