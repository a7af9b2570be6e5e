/*
 * Client entry point. It registers the open-menu keybind and draws toast overlays every HUD frame
 * through ToastOverlayRenderer. At the end of every client tick it checks the keybind and opens
 * TunnelyMainScreen.
 */
package org.braretec.tunnelyrefab.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import org.braretec.tunnelyrefab.ui.ToastOverlayRenderer;
import org.braretec.tunnelyrefab.ui.TunnelyKeybinds;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

public final class TunnelyrefabFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Register keybinds using Fabric API
        KeyBindingHelper.registerKeyBinding(TunnelyKeybinds.OPEN_MENU);

        // Register HUD render callback for toast overlay
        HudRenderCallback.EVENT.register((guiGraphics, tickDelta) -> {
            // tickDelta is ignored here; the renderer is handed only the graphics context.
            ToastOverlayRenderer.onRenderGameOverlay(guiGraphics);
        });
        System.out.println("[Tunnely Toast] Fabric HUD render callback registered");

        // Register client tick event to handle keybind presses
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Handle Open Menu keybind
            while (TunnelyKeybinds.OPEN_MENU.method_1436()) {
                // The while loop repeats for as long as the keybind call returns true within one
                // tick. A screen is opened only on a pass that finds field_1755 null, so a press
                // does nothing while that field holds a value.
                if (client.field_1755 == null) {
                    client.method_1507(new TunnelyMainScreen(null));
                }
            }
        });
    }
}
