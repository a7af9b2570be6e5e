package org.braretec.tunnelyrefab.mixin;

import java.lang.reflect.Field;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Mixin to hook into IntegratedServer initialization.
 * This is called when the integrated server (single-player world) is being set up.
 * We use this to configure the server's authentication mode (online/offline) before it starts.
 */
@Mixin(class_1132.class)
public abstract class IntegratedServerMixin {

    /**
     * Injected method to set server authentication mode.
     * This is called right after the server sets its authentication mode.
     */
    @Inject(
        method = "initServer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/server/IntegratedServer;setUsesAuthentication(Z)V",
            shift = At.Shift.AFTER
        )
    )
    private void onInitServer(CallbackInfoReturnable<Boolean> cir) {
        // Get offline mode setting from Tunnely config
        boolean offlineMode = TunnelConfig.getInstance().isOfflineMode();

        // Set the server's authentication mode
        // When offlineMode is false, we want usesAuthentication to be TRUE (online mode)
        // When offlineMode is true, we want usesAuthentication to be FALSE (offline mode)
        class_1132 server = (class_1132)(Object)this;
        // Because of shift AFTER, this call replaces whatever value the vanilla
        // setUsesAuthentication call just set. The config is read again on every initServer.
        server.method_3864(!offlineMode);

        if (offlineMode) {
            System.out.println("[Tunnely] Server started in OFFLINE mode - authentication disabled");
        } else {
            System.out.println("[Tunnely] Server started in ONLINE mode - authentication enabled");
        }
    }

    /**
     * Injected method to set max players after server is published to LAN.
     * This is called after the server is published and the player list is available.
     */
    @Inject(
        method = "publishServer",
        at = @At("RETURN")
    )
    private void onPublishServer(class_1934 gameMode, boolean cheats, int port, CallbackInfoReturnable<Boolean> cir) {
        // Only a true return value applies the limit; a failed publish leaves the player limit
        // untouched.
        if (cir.getReturnValue()) {
            // Server was successfully published - set max players
            int maxPlayers = TunnelConfig.getInstance().getMaxPlayers();

            try {
                // Get the server instance
                class_1132 server = (class_1132)(Object)this;
                class_3324 playerManager = server.method_3760();

                // A null from method_3760 skips the change silently, with no log line.
                if (playerManager != null) {
                    // Set max players using reflection
                    Field maxPlayersField = class_3324.class.getDeclaredField("maxPlayers");
                    // The field is found by its declared name. Any lookup or access failure is
                    // caught below and only logged, and the publish result is not changed.
                    maxPlayersField.setAccessible(true);
                    int oldMaxPlayers = maxPlayersField.getInt(playerManager);
                    // The config value is written as-is, with no range check here.
                    maxPlayersField.setInt(playerManager, maxPlayers);

                    System.out.println("[Tunnely] Set max players to: " + maxPlayers + " (was: " + oldMaxPlayers + ")");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to set max players: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
