package org.braretec.tunnelyrefab.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Mixin to add Tunnely button to the pause screen (escape menu).
 * Allows players to manage tunnel settings while in-game.
 */
@Mixin(class_433.class)
public class PauseScreenMixin extends class_437 {

    protected PauseScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Runs after createPauseMenu returns. The position is derived from width and height, not from
     * the vanilla buttons.
     */
    @Inject(method = "createPauseMenu", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions
        int buttonWidth = 204;
        int buttonHeight = 20;
        int buttonSpacing = 24; // Vertical spacing between buttons

        // Position: horizontally centered
        int buttonX = (this.field_22789 / 2) - (buttonWidth / 2);

        // Place it 4 rows below height/4 + 48
        int baseY = this.field_22790 / 4 + 48;
        // For a 320x240 screen, baseY = 60 + 48 = 108 and buttonY = 108 + 96 + 4 = 208; buttonX =
        // 160 - 102 = 58.
        int buttonY = baseY + (buttonSpacing * 4) + 4;

        // Add Tunnely button
        class_4185 tunnelyButton = class_4185.method_46430(
            class_2561.method_43470("🌐 Tunnely"),
            button -> {
                // Open Tunnely UI when clicked
                if (field_22787 != null) {
                    System.out.println("[Tunnely] Opening Tunnely UI from pause screen");
                    field_22787.method_1507(new TunnelyMainScreen(this));
                }
            }
        )
        .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
        .method_46431();

        // The button is added after the vanilla ones.
        this.method_37063(tunnelyButton);

        System.out.println("[Tunnely] Added Tunnely button to pause screen at (" + buttonX + ", " + buttonY + ")");
    }
}
