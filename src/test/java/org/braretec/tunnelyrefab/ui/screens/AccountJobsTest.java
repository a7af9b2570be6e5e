/*
 * Walks the account flows through the client screens against a backend started by Social.start:
 * registration through the terms screen, email login and password reset, Microsoft sign-in over a
 * local callback, choosing and changing a username, and the settings screen up to logout. Each
 * test clicks labelled widgets and waits for text, then checks the result in TunnelConfig, the
 * saved config file, or the backend's rows and mails. The tests share the TunnelConfig singleton,
 * so each first sets the state it relies on, such as clearing the accepted terms version or the
 * token.
 */
package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.class_156;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.TestEnv.Player;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * Register, log in, forgot password, Microsoft sign-in, username and settings, through the screens
 */
class AccountJobsTest {
    /**
     * Kept so tests can inspect the rows and mails the backend recorded.
     */
    private static Backend backend;

    @BeforeAll
    static void start() {
        backend = Social.start();
    }

    @Test
    void registerAcceptingTheTerms() throws Exception {
        // Clearing the accepted version makes Register go through the terms screen.
        TunnelConfig.getInstance().setAcceptedTosVersion("");
        String email = "newcomer" + System.nanoTime() + "@example.com";
        Social.openEmailForm();
        TestClient.click("Register");
        // Empty fields are refused first, then the password length: abc has 3 characters, under
        // the 6 required.
        TestClient.waitForText("Please enter email and password");
        Social.fill("Enter your email", email);
        Social.fill("Enter your password", "abc");
        TestClient.click("Register");
        TestClient.waitForText("Password must be at least 6 characters");

        // The terms come first: Export writes them out, Decline goes back
        Social.fill("Enter your password", "abc123");
        TestClient.click("Register");
        TestClient.waitForScreen(TermsOfServiceScreen.class);
        // field_22763 of I Agree stays false until the terms checkbox is clicked.
        assertFalse(TestClient.widget("I Agree").field_22763);
        TestClient.click("Export");
        // The file name carries the terms version with dots turned into underscores and today's
        // date, in the working directory.
        Path export = Path.of("Tunnely_TOS_1_0_0_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        assertTrue(Files.readString(export).contains("Tunnely Terms of Service"));
        // Declining does not register, so the same email succeeds below.
        TestClient.click("Decline");
        TestClient.waitForScreen(LoginScreen.class);

        Social.fill("Enter your email", email);
        Social.fill("Enter your password", "abc123");
        TestClient.click("Register");
        TestClient.waitForScreen(TermsOfServiceScreen.class);
        TestClient.click("I accept the Terms of Service");
        // Waits up to 5 seconds for field_22763 of I Agree to turn true after the checkbox click.
        TestClient.waitUntil(() -> TestClient.widget("I Agree").field_22763, 5_000);
        TestClient.click("I Agree");
        TestClient.waitForText("Registration successful!");

        // TunnelConfig.load reads the saved file, so this checks the version reached disk; the
        // backend acceptance row may appear later, hence the wait.
        assertEquals("1.0.0", TunnelConfig.load().getAcceptedTosVersion());
        assertEquals(email, new SupabaseClient().getUserEmail());
        String userId = TunnelConfig.getInstance().getSupabaseUserId();
        TestClient.waitUntil(() -> !backend.rows("tos_acceptances", "user_id", userId).isEmpty(), 5_000);
    }

    @Test
    void loginWithWrongPasswordThenRightOneAndForgotPassword() {
        Player player = Social.player("lena");
        // An empty token makes this a fresh login rather than a resumed session.
        TunnelConfig.getInstance().setUserJwtToken("");
        Social.openEmailForm();
        Social.fill("Enter your email", player.email());
        Social.fill("Enter your password", "not-the-password");
        TestClient.click("Login");
        TestClient.waitForText("Invalid login credentials");

        Social.fill("Enter your password", TestEnv.PASSWORD);
        TestClient.click("Login");
        TestClient.waitForScreen(TunnelyMainScreen.class);
        assertEquals(player.id(), TunnelConfig.getInstance().getSupabaseUserId());
        // Logging in also leads to a tos_acceptances row holding 1.0.0 for this player.
        TestClient.waitUntil(() -> backend.rows("tos_acceptances", "user_id", player.id()).stream()
                .anyMatch(r -> r.toString().contains("1.0.0")), 5_000);

        Social.openEmailForm();
        TestClient.click("Forgot Password?");
        Social.fill("Enter your email", player.email());
        TestClient.click("Send Reset Email");
        TestClient.waitForText("Password reset email sent!");
        // The backend keeps each sent mail as text beginning with a To: line.
        assertTrue(backend.mails().stream().anyMatch(m -> m.startsWith("To: " + player.email())));
    }

    @Test
    void signInWithMicrosoft() throws Exception {
        Social.player("pat"); // signed in with a password before
        // The count before the click makes index opened the URL this sign-in opens.
        int opened = class_156.OPENED_URLS.size();
        TestClient.open(new LoginScreen(null));
        TestClient.click("Sign in with Microsoft");
        TestClient.waitUntil(() -> class_156.OPENED_URLS.size() > opened, 5_000);

        // An answer left from an earlier sign-in is turned away while this one waits
        HttpURLConnection earlier = (HttpURLConnection) new URL("http://localhost:54321/auth/callback?code=earlier").openConnection();
        assertTrue(new String(earlier.getInputStream().readAllBytes()).contains("Sign-in failed"));

        // The browser: the sign-in service sends it on to the mod's callback address
        HttpURLConnection browser = (HttpURLConnection) new URL(class_156.OPENED_URLS.get(opened)).openConnection();
        assertEquals(200, browser.getResponseCode());
        assertTrue(new String(browser.getInputStream().readAllBytes()).contains("Signed in"));

        // A new account has no username yet
        TestClient.waitForScreen(UsernameSelectionScreen.class);
        assertEquals("player@azure.standin", new SupabaseClient().getUserEmail());
        // The session renews as the same account
        assertTrue(new SupabaseClient().refreshAccessToken());
        assertEquals("player@azure.standin", new SupabaseClient().getUserEmail());
    }

    @Test
    void pickAUsernameThenChangeItInSettings() {
        Player other = Social.player("taken");
        TestEnv.signUp(null);
        TestClient.open(new UsernameSelectionScreen(null, true));
        Social.fill("Enter username", other.name());
        TestClient.click("Continue");
        TestClient.waitForText("Username is already taken");

        // nanoTime modulo 100000 keeps the name to fresh plus at most 5 digits while varying
        // between runs.
        String name = "fresh" + System.nanoTime() % 100000;
        Social.fill("Enter username", name);
        TestClient.click("Continue");
        TestClient.waitForScreen(TunnelyMainScreen.class);

        TestClient.open(new SettingsScreen(null));
        TestClient.waitForText("Current Username: " + name);
        TestClient.click("Change Username");
        TestClient.waitForScreen(UsernameSelectionScreen.class);
        Social.fill("Enter username", name + "b");
        // Opened from Settings, the username screen offers Save instead of Continue and returns to
        // SettingsScreen.
        TestClient.click("Save");
        TestClient.waitForScreen(SettingsScreen.class);
        TestClient.waitForText("Current Username: " + name + "b");
    }

    @Test
    void settingsTogglesDeleteDownloadSettingsAndLogout() {
        Social.signIn(Social.player("sam"));
        TunnelConfig config = TunnelConfig.getInstance();
        // The current values are kept so each click can flip one setting, the saved file can be
        // checked for the flipped values, and the originals restored afterwards.
        boolean tunneling = config.isEnableTunneling(), debug = config.isDebugMode(), notify = config.isMessageNotificationsEnabled();
        TestClient.open(new SettingsScreen(null));
        TestClient.click("Enable Tunneling");
        TestClient.click("Debug Mode");
        TestClient.click("Message Notifications");
        TestClient.click("Save Settings");
        TestClient.waitForText("Settings saved!");
        TunnelConfig saved = TunnelConfig.load();
        assertEquals(!tunneling, saved.isEnableTunneling());
        assertEquals(!debug, saved.isDebugMode());
        assertEquals(!notify, saved.isMessageNotificationsEnabled());
        // Restores the in-memory flags so later tests see the original settings.
        config.setEnableTunneling(tunneling);
        config.setDebugMode(debug);
        config.setMessageNotificationsEnabled(notify);

        TestClient.click("Delete Account");
        // Delete Account opens the account portal URL in the browser instead of deleting here.
        assertEquals("https://account-portal.example", class_156.OPENED_URLS.get(class_156.OPENED_URLS.size() - 1));
        TestClient.click("Download Settings");
        TestClient.waitForScreen(DownloadSettingsScreen.class);

        TestClient.open(new SettingsScreen(null));
        // Presence and messaging are started so logout can be seen stopping their threads.
        PresenceManager.getInstance().start();
        MessageManager.getInstance().start();
        TestClient.click("Logout");
        TestClient.waitForText("Logged out successfully");
        // Logout saves an empty token, stops both background threads, then returns to the main
        // screen showing Login / Register.
        assertEquals("", TunnelConfig.load().getUserJwtToken());
        TestClient.waitUntil(() -> !Social.running("Tunnely-Presence") && !Social.running("Tunnely-Messages"), 5_000);
        TestClient.waitForScreen(TunnelyMainScreen.class);
        TestClient.waitForText("Login / Register");
    }
}
