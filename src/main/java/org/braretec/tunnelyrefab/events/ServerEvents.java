package org.braretec.tunnelyrefab.events;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;

/**
 * Server lifecycle event handlers.
 * Uses Minecraft lifecycle events:
 * - ServerLifecycleEvents.SERVER_STARTING
 * - ServerLifecycleEvents.SERVER_STOPPING
 */
public class ServerEvents {

    /**
     * Called when the server is starting.
     * For dedicated servers, automatically initialize the tunnel if enabled in config.
     */
    public static void onServerStarting(MinecraftServer server) {
        // Check if this is a dedicated server
        boolean isDedicatedServer = !server.method_3724();

        // Only the dedicated branch reads the config; single-player only logs a hint and never
        // starts a tunnel from here.
        if (isDedicatedServer) {
            // Check config for auto-start setting
            TunnelConfig config = TunnelConfig.getInstance();

            // Only auto-start if enabled in config
            if (config.isAutoStartTunnel()) {
                System.out.println("[Tunnely] Dedicated server detected - auto-starting tunnel...");
                System.out.println("[Tunnely] Visibility: " + config.getSavedVisibility() + " | Server name: " + config.getSavedServerName());

                // Initialize tunnel in a background thread to avoid blocking server startup
                new Thread(() -> {
                    // The 2000 ms sleep runs on this separate thread, so server startup is not
                    // held up. Any exception, including an interrupt during the sleep, is only
                    // logged and the tunnel stays down.
                    try {
                        // Wait a moment for server to fully start
                        Thread.sleep(2000);

                        // Auto-initialize tunnel with saved preferences
                        TunnelManager.getInstance().initializeTunnel(
                            server,
                            config.getSavedVisibility(),
                            config.getSavedServerName()
                        );
                    } catch (Exception e) {
                        System.err.println("[Tunnely] Failed to auto-start tunnel: " + e.getMessage());
                        e.printStackTrace();
                    }
                }, "Tunnely-AutoStart").start();
            } else {
                System.out.println("[Tunnely] Dedicated server detected. Use /tunnel start to begin tunneling.");
                System.out.println("[Tunnely] To enable auto-start, use: /tunnel autostart on");
            }
        } else {
            // Single-player - tunnel will be initialized via UI
            System.out.println("[Tunnely] Single-player world. Use the Tunnely menu (press U) to start tunneling.");
        }
    }

    /**
     * Called when the server is stopping.
     * Cleans up the tunnel client connection.
     */
    public static void onServerStopping(MinecraftServer server) {
        System.out.println("[Tunnely] Server stopping, cleaning up tunnel...");

        // Errors are caught and logged so a cleanup failure does not escape the stopping handler.
        try {
            // Shutdown tunnel client
            TunnelManager manager = TunnelManager.getInstance();
            manager.shutdownTunnel();
        } catch (Exception e) {
            System.err.println("[Tunnely] Error during tunnel cleanup: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
