/*
 * Injects into class_500 at the end of its init, so a Tunnely button is added after the vanilla
 * widgets are built. Clicking the button opens TunnelyMultiplayerScreen with this screen as its
 * parent.
 */
package org.braretec.tunnelyrefab.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMultiplayerScreen;

/**
 * Mixin to add Tunnely button to the multiplayer screen.
 * Allows easy access to server browsing and tunnel connection features.
 */
@Mixin(class_500.class)
public class MultiplayerScreenMixin extends class_437 {

    /**
     * This constructor only exists to satisfy extending class_437; Mixin merges this class into
     * the target and never constructs it on its own.
     */
    protected MultiplayerScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Because this runs at every return of init, the button is built and added again each time
     * init runs.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions
        int buttonWidth = 98;
        int buttonHeight = 20;
        int padding = 5;

        // Position: Top-left with padding
        int buttonX = padding;
        // The corner is fixed: the button spans x 5 to 103 and y 5 to 25 whatever the screen size.
        int buttonY = padding;

        // Add Tunnely button
        class_4185 tunnelyButton = class_4185.method_46430(
            class_2561.method_43470("🌐 Tunnely"),
            button -> {
                // Open Tunnely Multiplayer UI when clicked
                if (field_22787 != null) {
                    System.out.println("[Tunnely] Opening Tunnely Multiplayer UI from multiplayer screen");
                    // Passing this as the parent hands the new screen a reference to the
                    // multiplayer screen it was opened from.
                    field_22787.method_1507(new TunnelyMultiplayerScreen(this));
                }
            }
        )
        .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
        .method_46431();

        this.method_37063(tunnelyButton);

        // Logs the position next to the current screen size on each init, which helps check
        // placement against different resolutions.
        System.out.println("[Tunnely] Added Tunnely button to multiplayer screen at (" + buttonX + ", " + buttonY + ") for screen size " + this.field_22789 + "x" + this.field_22790);
    }
}
