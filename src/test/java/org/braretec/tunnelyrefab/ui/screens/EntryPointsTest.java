/*
 * Drives the headless client through each way into the mod's menus and checks which screen each
 * button or key opens. Each test first puts the client into a known state, then returns to the
 * title screen through disconnect before clicking. The state is either signed out, with saved auth
 * cleared, or signed in as a freshly signed-up player from Social. The helper opens rebuilds the
 * starting menu before every label, so no click lands on a screen left by the one before. All
 * tests share the backend started once in start and the client's global config, so an auth change
 * in one test carries into whichever runs next.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import net.minecraft.class_156;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.TestEnv.Player;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.mixin.MultiplayerScreenMixin;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * Every way into the mod from the game, on the client the stand-in host starts from fabric.mod.json and the
 * mixin config: the title, multiplayer, select-world and pause screens' buttons, the U key, and the menus
 * they open.
 */
class EntryPointsTest {
    /**
     * Backend handle from Social.start, kept so the first-start test can read the player's
     * user_profiles row.
     */
    private static Backend backend;

    @BeforeAll
    static void start() {
        // Boots the client once for all tests and records the terms version as accepted before any
        // sign-in.
        backend = Social.start();
    }

    /** Back to the title screen, leaving the world if one is open. */
    private static void title() {
        TestClient.disconnect();
    }

    /** Clicks each label on a fresh screen from {@code reopen} and checks the screen it opens. */
    private static void opens(Runnable reopen, Map<String, Class<?>> screens) {
        // Map.of gives no fixed iteration order, so each label starts from reopen rather than from
        // wherever the last click left the client.
        screens.forEach((label, screen) -> {
            reopen.run();
            TestClient.click(label);
            // Checked before waiting, since the popup would otherwise sit in front of the awaited
            // screen.
            if (TestClient.screen() instanceof WarningPopupScreen) {
                TestClient.click("OK");    // Public Lobbies warns once when no modpack is found
            }
            TestClient.waitForScreen(screen);
        });
    }

    @Test
    void titleSelectWorldAndMultiplayerButtonsWhenLoggedOut() {
        // With saved auth cleared, the menu offers Login / Register instead of the signed-in
        // entries.
        TunnelConfig.getInstance().clearAuth();
        opens(() -> { title(); TestClient.click("Tunnely"); }, Map.of("Login / Register", LoginScreen.class));
        title();
        TestClient.click("Tunnely");
        TestClient.click("Donate");
        // Donate on the title-side menu and Donate on the multiplayer-side menu go to different
        // addresses, each looked up in OPENED_URLS.
        assertTrue(class_156.OPENED_URLS.contains("https://ko-fi.com/exampledev"));

        title();
        TestClient.click("Singleplayer");
        TestClient.click("Download Community Worlds");
        TestClient.waitForScreen(WorldBrowserScreen.class);

        title();
        TestClient.click("Multiplayer");
        TestClient.click("Tunnely");
        TestClient.waitForScreen(TunnelyMultiplayerScreen.class);
        TestClient.click("Donate");
        assertTrue(class_156.OPENED_URLS.contains("https://modrinth.com/mod/tunnely"));
        TestClient.click("Back");
        // Back returns to the multiplayer screen, where the Tunnely button is clicked again below.
        TestClient.waitForScreen(MultiplayerScreenMixin.class);
        TestClient.click("Tunnely");
        // Still signed out, so the multiplayer-side menu leads to the login screen as well.
        TestClient.click("Login / Register");
        TestClient.waitForScreen(LoginScreen.class);
    }

    @Test
    void menusOpenTheirScreensWhenLoggedIn() {
        // Signing in swaps the logged-out entry for the full menus checked below.
        Social.signIn(Social.player("entry"));
        // The multiplayer-side and title-side menus list different entries, sharing only Direct
        // Join, Invites, Public Lobbies and Settings.
        opens(() -> { title(); TestClient.click("Multiplayer"); TestClient.click("Tunnely"); }, Map.of(
                "Direct Join", DirectJoinScreen.class, "Join Friends", JoinFriendsScreen.class,
                "Public Lobbies", PublicLobbiesScreen.class, "Manage Friends", FriendsScreen.class,
                "Invites", InvitesScreen.class, "Settings", SettingsScreen.class));
        opens(() -> { title(); TestClient.click("Tunnely"); }, Map.of(
                "Friends & Servers", UnifiedFriendsScreen.class, "Direct Join", DirectJoinScreen.class,
                "Invites", InvitesScreen.class, "Public Lobbies", PublicLobbiesScreen.class,
                "Browse Worlds", WorldBrowserScreen.class, "Settings", SettingsScreen.class));
        title();
        TestClient.click("Tunnely");
        // On the title screen no world is open, so Host Game must not be usable.
        assertFalse(TestClient.widget("Host Game").field_22763, "no world is open");

        // In a small window the menu scrolls: Donate's top edge, where Settings lies clipped, opens no Settings
        title();
        TestClient.click("Multiplayer");
        TestClient.click("Tunnely");
        // Resizes the menu to 854 by 240, short enough that its button list has to scroll.
        TestClient.screen().method_25410(TestClient.client(), 854, 240);
        // 427 is half of 854, the centre of the resized window.
        TestClient.clickAt(427, 187);
        // Still the same menu: the clipped button took no click.
        assertInstanceOf(TunnelyMultiplayerScreen.class, TestClient.screen());
    }

    @Test
    void pauseScreenAndTheUKeyOpenTheMenuInAWorld() {
        Social.signIn(Social.player("pause"));
        // A world is opened so that Escape brings up the pause screen with its Tunnely button.
        TestClient.openWorld("entry-world");
        TestClient.key(TestClient.ESCAPE);
        TestClient.click("Tunnely");
        TestClient.waitForScreen(TunnelyMainScreen.class);
        // Inside a world, Host Game is usable and leads to the hosting screen, unlike on the title
        // screen.
        TestClient.click("Host Game");
        TestClient.waitForScreen(HostGameScreen.class);

        // Closing the open screen returns to gameplay, where the U key is read.
        TestClient.open(null);
        TestClient.key('U');
        TestClient.tick(1);
        TestClient.waitForScreen(TunnelyMainScreen.class);
        // Leaves the world, so later tests start from the title screen.
        TestClient.disconnect();
    }

    @Test
    void firstStartChecksOfTheMainMenu() {
        TestClient.waitUntil(() -> !Social.running("Tunnely-Init"), 10_000);    // menus opened before may still start them
        // Both background loops are stopped so the test can watch the main menu start them again.
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();
        // Social.running finds threads by name, so this wait ends only once no thread carries
        // either name.
        TestClient.waitUntil(() -> !Social.running("Tunnely-Presence") && !Social.running("Tunnely-Messages"), 5_000);
        Player player = Social.player("checks");
        Social.signIn(player);
        TestClient.open(new TunnelyMainScreen(null));
        // On first start the main menu publishes a key, so the test waits up to 15 seconds for the
        // player's user_profiles row to carry a non-null public_key.
        TestClient.waitUntil(() -> backend.rows("user_profiles", "id", player.id()).stream()
                .anyMatch(p -> p.has("public_key") && !p.get("public_key").isJsonNull()), 15_000);
        assertTrue(Social.running("Tunnely-Presence") && Social.running("Tunnely-Messages"));

        // A signed-up account with no username makes the main menu ask for one.
        TestEnv.signUp(null);
        TestClient.open(new TunnelyMainScreen(null));
        TestClient.waitForScreen(UsernameSelectionScreen.class);

        // With tokens the backend won't accept, the main menu sends the player back to the login
        // screen.
        TunnelConfig.getInstance().setUserJwtToken("expired");
        TunnelConfig.getInstance().setUserRefreshToken("expired");
        TestClient.open(new TunnelyMainScreen(null));
        TestClient.waitForScreen(LoginScreen.class);
    }
}
