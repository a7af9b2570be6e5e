/*
 * Fabric common-side entry point. It runs the mod's shared init, then registers the tunnel command
 * and hooks server start and stop to ServerEvents. That lets a dedicated server auto-start the
 * tunnel and shuts the tunnel down on stop.
 */
package org.braretec.tunnelyrefab.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.braretec.tunnelyrefab.Tunnelyrefab;
import org.braretec.tunnelyrefab.commands.TunnelCommand;
import org.braretec.tunnelyrefab.events.ServerEvents;

public final class TunnelyrefabFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Tunnelyrefab.init();

        // Register commands - use v2 API
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            TunnelCommand.register(dispatcher);
        });

        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTING.register(ServerEvents::onServerStarting);
        // The stopping hook calls shutdownTunnel inside a try/catch in ServerEvents, so a failed
        // cleanup is only logged and does not stop the shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerEvents::onServerStopping);
    }
}
