package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.class_1934;

import org.braretec.tunnelyrefab.TestEnv.Player;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * Friends, chat and invites between two players, each signed in on the client in turn
 */
class SocialJobsTest {
    private static Backend backend;
    // Friends & Servers rows: the list starts at y 65, a section title takes 20, a row 40
    private static final int CENTER = 427, LIST_TOP = 65;

    @BeforeAll
    static void start() {
        backend = Social.start();
    }

    /**
     * Leaves `to` signed in. The request is taken as the first pending one, so `to` must have no
     * other pending request.
     */
    private static void befriend(Player from, Player to) {
        Social.signIn(from);
        assertTrue(new SupabaseClient().sendFriendRequestByUsername(to.name()));
        Social.signIn(to);
        String request = JsonParser.parseString(new SupabaseClient().getPendingFriendRequests().data)
                .getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(new SupabaseClient().acceptFriendRequest(request));
    }

    /** Whether the frame has a pixel of this colour in the rectangle */
    private static boolean drawnInColour(int rgb, int x1, int y1, int x2, int y2) {
        BufferedImage image = TestClient.image();
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
            }
        }
        return false;
    }

    /** Waits for a whole poll of the message manager, its deliveries run on the client, before the player changes */
    private static void waitForMessagePoll() {
        AtomicBoolean polled = new AtomicBoolean();
        Consumer<Integer> listener = count -> polled.set(true);
        MessageManager.getInstance().subscribeToUnreadCount(listener);
        TestClient.waitUntil(polled::get, 10_000);
        TestClient.tick(1);
        MessageManager.getInstance().unsubscribeFromUnreadCount(listener);
    }

    @Test
    void friendRequestsAcceptRejectCancelAndRemove() throws Exception {
        Player dave = Social.player("dave");
        // Each sign-up signs the new player in, so this request comes from erin.
        Player erin = Social.player("erin");
        assertTrue(new SupabaseClient().sendFriendRequestByUsername(dave.name()));
        Player carol = Social.player("carol");
        // Stopped first so the start runs afresh for carol, who is signed in now. Stopped again
        // once her last_seen is stamped, so presence doesn't keep writing for later players.
        PresenceManager.getInstance().stop();
        PresenceManager.getInstance().start();
        TestClient.waitUntil(() -> backend.rows("user_profiles", "id", carol.id()).get(0).has("last_seen"), 5_000);
        PresenceManager.getInstance().stop();

        TestClient.open(new UnifiedFriendsScreen(null));
        TestClient.waitUntil(() -> !TestClient.render().contains("Loading..."), 10_000);
        // A username with no account makes the add fail.
        Social.fill("Add friend...", "nobody_here");
        TestClient.click("+ Add");
        TestClient.waitForText("Failed");
        List<Player> friends = List.of(dave, erin);
        for (int i = 0; i < friends.size(); i++) {
            Social.fill("Add friend...", friends.get(i).name());
            TestClient.click("+ Add");
            // The sent count rises by one with each request, so each wait also proves the previous
            // add landed.
            TestClient.waitForText("Pending Sent (" + (i + 1) + ")");
        }
        // Cancel the second outgoing request (erin's): below its section title, 10 down
        TestClient.clickAt(CENTER + 100, LIST_TOP + 30 + 40 + 19);
        // The lists reload off the client thread: a frame is drawn at once while the backend is busy
        while (Social.running("Tunnely-Cancel")) Thread.sleep(10);
        // Holds the backend's monitor for two seconds. The latch makes sure it is held before the
        // frame is timed.
        CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (backend) {
                busy.countDown();
                try {
                    Thread.sleep(2_000);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        busy.await();
        long start = System.currentTimeMillis();
        TestClient.render();
        // The frame must come back within one second although the backend stays busy for two, so
        // drawing never waits on the backend.
        assertTrue(System.currentTimeMillis() - start < 1_000);
        TestClient.waitForText("Pending Sent (1)");
        assertTrue(backend.rows("friends", "friend_id", erin.id()).isEmpty());

        // Dave rejects erin's request and accepts carol's, and sees carol online
        Social.signIn(dave);
        TestClient.open(new UnifiedFriendsScreen(null));
        // Erin's request is the first row, carol's the second. After the reject at x + 110,
        // carol's moves up to the first row and is accepted at x + 60.
        TestClient.waitForText("Pending Requests (2)");
        assertTrue(TestClient.render().contains(erin.name() + "\nwants to be friends"));
        TestClient.clickAt(CENTER + 110, LIST_TOP + 20 + 19);
        TestClient.waitForText("Pending Requests (1)");
        TestClient.clickAt(CENTER + 60, LIST_TOP + 20 + 19);
        TestClient.waitForText("Friends (1)");
        // The friends list can show before the pending list reloads.
        TestClient.waitUntil(() -> !TestClient.render().contains("Pending Requests"), 5_000); // each list arrives in turn
        assertTrue(TestClient.render().contains("● " + carol.name()));
        // The green dot left of carol's name, a 10 × 9 box at x 287–297, y 98–107. She only counts
        // as online if seen within roughly the last 100 s, so this has to run soon after her
        // presence was stamped.
        assertTrue(drawnInColour(0x55FF55, CENTER - 140, LIST_TOP + 20 + 13, CENTER - 130, LIST_TOP + 20 + 22));
        // A second request between the same two players is refused
        Social.fill("Add friend...", carol.name());
        TestClient.click("+ Add");
        TestClient.waitForText("Failed");

        // The friend in Manage Friends, removed there
        TestClient.open(new FriendsScreen(null));
        TestClient.waitForText("✓ Friends");
        assertTrue(TestClient.render().contains(carol.name()));
        TestClient.click("Remove");
        TestClient.waitForText("No friends yet");
        assertTrue(backend.rows("friends", "user_id", carol.id()).isEmpty());
    }

    @Test
    void chatEncryptedOnTheWireWithUnreadCountAndToast() throws Exception {
        Player bob = Social.player("bob");
        Player alice = Social.player("alice");
        // Leaves bob signed in, with alice as his only friend.
        befriend(alice, bob);

        // Before alice has keys, bob's message is kept back rather than sent in clear
        TestClient.open(new ChatScreen(null, alice.id(), alice.name()));
        TestClient.waitForText("Your friend has not set up encryption yet");
        Social.fill("Type a message...", "Meet me at spawn");
        TestClient.key(TestClient.ENTER);
        TestClient.waitForText("Not sent: Your friend has not set up encryption yet");
        // Nothing was stored, not even in clear.
        assertTrue(backend.rows("messages", "sender_id", bob.id()).isEmpty());
        TestClient.click("Back");

        // Alice's client: the main screen starts her presence, messages and keys
        Social.signIn(alice);
        TestClient.open(new TunnelyMainScreen(null));
        // Bob's chat can encrypt only once alice's public key is on her profile.
        TestClient.waitUntil(() -> backend.rows("user_profiles", "id", alice.id()).get(0).has("public_key"), 10_000);

        Social.signIn(bob);
        TestClient.open(new ChatScreen(null, alice.id(), alice.name()));
        TestClient.waitForText("End-to-end encryption enabled");
        Social.fill("Type a message...", "Meet me at spawn");
        TestClient.key(TestClient.ENTER);
        TestClient.waitForText("Sent (encrypted)");
        JsonObject stored = backend.rows("messages", "sender_id", bob.id()).get(0);
        assertTrue(stored.get("content").getAsString().startsWith("e2ee:"));
        // The whole stored row is checked, not only the content, so the plain text must appear in
        // no column.
        assertFalse(stored.toString().contains("spawn"));
        TestClient.click("Back");
        // Without this, a delivery from bob's poll could land after alice signs in.
        waitForMessagePoll();

        // Alice, in her world, gets a toast; then the unread count, and reads the message in clear
        Social.signIn(alice);
        TestClient.openWorld("chat-world");
        TestClient.waitUntil(() -> TestClient.render().contains("💬 " + bob.name() + "\nMeet me at spawn"), 10_000);
        TestClient.disconnect();
        TestClient.open(new UnifiedFriendsScreen(null));
        TestClient.waitForText("1 unread • 1 friend");
        // The first row under the friends title, at y 104.
        TestClient.clickAt(CENTER + 40, LIST_TOP + 20 + 19);
        TestClient.waitForScreen(ChatScreen.class);
        TestClient.waitForText("Meet me at spawn");
        // Opening the chat marks the message read on the backend, which clears the unread count
        // checked below.
        TestClient.waitUntil(() -> backend.rows("messages", "sender_id", bob.id()).get(0).has("read_at"), 5_000);
        TestClient.waitForText("End-to-end encryption enabled");
        Social.fill("Type a message...", "On my way");
        TestClient.click("Send");
        TestClient.waitForText("Sent (encrypted)");
        TestClient.click("Back");
        TestClient.waitUntil(() -> !TestClient.render().contains("unread"), 10_000);

        // Bob reads both messages in clear
        Social.signIn(bob);
        TestClient.open(new ChatScreen(null, alice.id(), alice.name()));
        TestClient.waitForText("On my way");
        assertTrue(TestClient.render().contains("Meet me at spawn"));

        // Alice's client starts polling on a sign-in that has run out: the refused poll reports no count, and
        // the message waiting from before shows no toast once the sign-in is renewed
        Social.fill("Type a message...", "See you");
        TestClient.key(TestClient.ENTER);
        TestClient.waitForText("Sent (encrypted)");
        TestClient.click("Back");
        // Stopped so the next start begins with the expired token below.
        MessageManager.getInstance().stop();
        Social.signIn(alice);
        TestClient.openWorld("chat-world");
        String token = TunnelConfig.getInstance().getUserJwtToken();
        // The first poll is refused. The real token is put back after a second so later polls
        // succeed.
        TunnelConfig.getInstance().setUserJwtToken("expired");
        List<Integer> counts = new CopyOnWriteArrayList<>();
        Consumer<Integer> listener = counts::add;
        MessageManager.getInstance().subscribeToUnreadCount(listener);
        MessageManager.getInstance().start();
        // Assumes the first poll runs within a second of start.
        Thread.sleep(1_000); // the first poll
        TunnelConfig.getInstance().setUserJwtToken(token);
        TestClient.waitUntil(() -> !counts.isEmpty(), 10_000);
        TestClient.tick(1);
        MessageManager.getInstance().unsubscribeFromUnreadCount(listener);
        // Only the renewed poll reports, and it counts the one message, "See you". The refused
        // poll adds nothing to the list.
        assertEquals(List.of(1), counts);
        // That message was already waiting when polling began, so it raises no toast.
        assertFalse(TestClient.render().contains("See you"));
        TestClient.disconnect();
    }

    @Test
    void hostInvitesAFriendWhoAcceptsDeclinesAndJoins() throws Exception {
        Player guest = Social.player("guest");
        Player host = Social.player("host");
        befriend(host, guest);
        Social.signIn(host);
        TestClient.openWorld("invite-world");
        try (ServerSocket free = new ServerSocket(0)) {
            int port = free.getLocalPort();
            // Closed at once so the game can bind the same port. The try's close then does
            // nothing.
            free.close();
            // Opened to LAN first, on a free port rather than the game's default
            assertTrue(TestClient.client().method_1576().method_3763(class_1934.field_9215, false, port));
            TestClient.open(new HostGameScreen(null));
            Social.fill("Enter server name...", "Castle");
            TestClient.click("Start Hosting");
            // Either leaving the host screen or seeing the invite button ends the wait, because a
            // warning popup may come up first.
            TestClient.waitUntil(() -> !(TestClient.screen() instanceof HostGameScreen) || TestClient.render().contains("Invite Friends"), 15_000);
            if (TestClient.screen() instanceof WarningPopupScreen) TestClient.click("OK");
            TestClient.waitForText("Invite Friends");
            TestClient.click("Invite Friends");
            TestClient.waitForScreen(InviteFriendsScreen.class);
            TestClient.waitForText(guest.name());
            for (int i = 1; i <= 2; i++) {
                TestClient.click("Invite");
                TestClient.waitForText("Invite sent to " + guest.name());
                // The loop variable is copied because the lambda needs an effectively final value.
                // Each click must add one more invite row.
                int sent = i;
                TestClient.waitUntil(() -> backend.rows("invites", "invitee_id", guest.id()).size() == sent, 5_000);
            }

            // Sent invites are not the host's own to answer
            TestClient.open(new InvitesScreen(null));
            // Invites are listed for the invitee only, so the host's list is empty.
            TestClient.waitForText("No pending invites");

            Social.signIn(guest);
            TestClient.open(new InvitesScreen(null));
            TestClient.waitForText("2 pending invite(s)");
            assertTrue(TestClient.render().contains("From: " + host.name() + "\nServer: Castle"));
            TestClient.click("✓");
            TestClient.waitForText("1 pending invite(s)");
            TestClient.click("✗");
            TestClient.waitForText("No pending invites");
            List<JsonObject> invites = backend.rows("invites", "invitee_id", guest.id());
            // The declined invite's row is gone, and only the accepted one remains.
            assertEquals(1, invites.size());
            assertEquals("accepted", invites.get(0).get("status").getAsString());

            // The friend's server, joined from Friends & Servers through its relay session
            TestClient.open(new UnifiedFriendsScreen(null));
            TestClient.click("Servers");
            TestClient.waitForText("Castle");
            // The Servers list has no section title, so the first row is at y 65 + 19 = 84.
            TestClient.clickAt(CENTER + 110, LIST_TOP + 19);
            TestClient.waitForText("Connected!");
            assertNotNull(ClientTunnelManager.getInstance().getLocalAddress());
        } finally {
            // Runs even on failure, so no world or tunnel is left for the next test.
            TestClient.disconnect();
        }
    }
}
