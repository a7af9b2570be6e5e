// Stand-in for Fabric API's ServerLifecycleEvents: SERVER_STARTING and SERVER_STOPPING.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(handlers -> server ->
            handlers.forEach(h -> h.onServerStarting(server)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(handlers -> server ->
            handlers.forEach(h -> h.onServerStopping(server)));

    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
