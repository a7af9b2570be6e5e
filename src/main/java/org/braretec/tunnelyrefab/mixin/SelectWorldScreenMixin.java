package org.braretec.tunnelyrefab.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_526;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.WorldBrowserScreen;

/**
 * Mixin to add Download Worlds button to the world selection screen.
 * Allows easy access to browse and download shared worlds from the top-left corner.
 */
@Mixin(class_526.class)
public class SelectWorldScreenMixin extends class_437 {

    protected SelectWorldScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Injected at RETURN so the vanilla widgets exist first.
     */
    @Inject(method = "init", at = @At("RETURN"))
    private void addDownloadWorldsButton(CallbackInfo ci) {
        // Button dimensions
        int buttonWidth = 150;
        int buttonHeight = 20;

        // Position: Top-left with padding
        int buttonX = 4;
        // Fixed at (4, 4) and 150 px wide, the button spans x 4–154 and y 4–24 on any screen size.
        int buttonY = 4;

        // Add Download Worlds button
        class_4185 downloadButton = class_4185.method_46430(
            class_2561.method_43470("🌍 Download Community Worlds"),
            button -> {
                // Open World Browser when clicked
                if (field_22787 != null) {
                    System.out.println("[Tunnely] Opening World Browser from world selection screen");
                    // This screen is passed as the parent of the browser.
                    field_22787.method_1507(new WorldBrowserScreen(this));
                }
            }
        )
        .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
        .method_46431();

        this.method_37063(downloadButton);

        System.out.println("[Tunnely] Added Download Worlds button to world selection screen");
    }
}
