package org.braretec.tunnelyrefab;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * The test JVM's environment: one backend and relay stand-in on free ports, and the game directory's
 * config/tunnelyrefab.json pointing at them, and the headless client started by the stand-in host as Fabric
 * would start it. Call {@link #backend()} or {@link #client()} before anything loads TunnelConfig.
 */
public final class TestEnv {
    private static Backend backend;

    private TestEnv() {
    }

    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0, 0);
            JsonObject settings = new JsonObject();
            settings.addProperty("supabaseUrl", backend.supabaseUrl());
            settings.addProperty("supabaseAnonKey", backend.anonKey());
            settings.addProperty("relayServerUrl", backend.relayUrl());
            try {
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
        backend();
        return TestClient.start("Player");
    }
}
