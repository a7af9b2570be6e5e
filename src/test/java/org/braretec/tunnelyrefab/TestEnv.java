package org.braretec.tunnelyrefab;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.backend.Backend;

/**
 * The test JVM's environment: one backend and relay stand-in on free ports, and the game directory's
 * config/tunnelyrefab.json pointing at them. Call {@link #backend()} before anything loads TunnelConfig.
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
}
