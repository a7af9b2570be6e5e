package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_310;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * The test JVM's environment: one backend and relay stand-in on free ports, and the game directory's
 * config/tunnelyrefab.json pointing at them, and the headless client started by the stand-in host as Fabric
 * would start it. Call {@link #backend()} or {@link #client()} before anything loads TunnelConfig.
 */
public final class TestEnv {
    /**
     * Every account made by signUp shares this password.
     */
    public static final String PASSWORD = "secret123";
    private static Backend backend;

    /** A signed-up account: its user id, email, and profile name (null: no profile). */
    public record Player(String id, String email, String name) {}

    private TestEnv() {
    }

    /**
     * Synchronized, so only one backend starts and the config file is written once, whichever test
     * calls first.
     */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0, 0);
            JsonObject settings = new JsonObject();
            settings.addProperty("supabaseUrl", backend.supabaseUrl());
            settings.addProperty("supabaseAnonKey", backend.anonKey());
            settings.addProperty("relayServerUrl", backend.relayUrl());
            try {
                // A relative path, resolved against the working directory. It must be written
                // before TunnelConfig first reads it.
                Path config = Path.of("config", "tunnelyrefab.json");
                Files.createDirectories(config.getParent());
                Files.writeString(config, settings.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return backend;
    }

    /** The backend, then the headless client with the mod loaded; the calling thread drives it. */
    public static class_310 client() {
        // The backend and its config must exist before the client loads the mod.
        backend();
        return TestClient.start("Player");
    }

    /**
     * A new account signed up through the mod, which makes it the signed-in player, with a profile named
     * {@code name} unless that is null.
     */
    public static Player signUp(String name) {
        client();
        // A random address gives each call a fresh account, so repeated sign-ups in one JVM do not
        // collide.
        String email = UUID.randomUUID() + "@example.com";
        SupabaseClient supabase = new SupabaseClient();
        SupabaseClient.AuthResult result = supabase.signUp(email, PASSWORD, "");
        assertTrue(result.success, result.error);
        if (name != null) assertTrue(supabase.createOrUpdateProfile(result.userId, name, ""));
        return new Player(result.userId, email, name);
    }
}
