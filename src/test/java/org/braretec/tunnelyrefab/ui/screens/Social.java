package org.braretec.tunnelyrefab.ui.screens;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.TestEnv.Player;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * What the account and social tests share: the headless client against the backend stand-in, and players
 * signed up with a username, one of whom is signed in on the client at a time.
 */
final class Social {
    /**
     * Shared by every test in the run, so two players signed up with the same base name still get
     * different usernames.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Social() {}

    static Backend start() {
        TestEnv.client();
        // Marks the current terms as accepted, so a sign-in goes past the terms screen unless a
        // test lowers this version.
        TunnelConfig.getInstance().setAcceptedTosVersion("1.0.0");
        return TestEnv.backend();
    }

    /** A new account with a username no other player has, signed in on the client */
    static Player player(String name) {
        // The counter plus the last three digits of nanoTime: "dave", count 3 and 417 give
        // "dave3417".
        return TestEnv.signUp(name + COUNT.incrementAndGet() + (System.nanoTime() % 1000));
    }

    /** Signs the player in on the client, as the login screen does */
    static void signIn(Player player) {
        assertTrue(new SupabaseClient().signIn(player.email(), TestEnv.PASSWORD).success);
    }

    /** The login screen's email form */
    static void openEmailForm() {
        TestClient.open(new LoginScreen(null));
        TestClient.click("Sign in with Email");
    }

    /**
     * True while any live thread has exactly this name. Used to wait for a background job to end.
     */
    static boolean running(String thread) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    /** Replaces the text of the field found by its placeholder */
    static void fill(String placeholder, String text) {
        // The click gives the field focus, so the key press and the typing go to it.
        TestClient.click(placeholder);
        TestClient.key('A', 2);
        TestClient.type(text);
    }
}
