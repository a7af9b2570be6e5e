package org.braretec.tunnelyrefab.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;

/**
 * Mixin to add Tunnely button to the title screen (main menu).
 * Allows easy access to tunnel settings and status.
 */
@Mixin(class_442.class)
public class TitleScreenMixin extends class_437 {

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void addTunnelyButton(CallbackInfo ci) {
        // Button dimensions
        int buttonWidth = 98;
        int buttonHeight = 20;
        int minPadding = 5; // Minimum padding from edges

        // Calculate positions based on screen size
        int bottomPadding = this.calculateBottomPadding();
        int rightPadding = this.calculateRightPadding();

        // Position: In the bottom-right corner with dynamic padding
        int buttonX = Math.max(minPadding, this.field_22789 - buttonWidth - rightPadding);
        // For an 854x480 screen, rightPadding is 5 and bottomPadding is 20, so buttonX = 854 - 98
        // - 5 = 751 and buttonY = 480 - 20 - 20 = 440.
        int buttonY = Math.max(minPadding, this.field_22790 - buttonHeight - bottomPadding);

        // Ensure button stays on screen (additional safety check)
        if (buttonX + buttonWidth > this.field_22789) {
            // Only reached when width is under 103. The result is then negative, and the left-edge
            // clamp below raises it back to 5.
            buttonX = this.field_22789 - buttonWidth - minPadding;
        }
        if (buttonY + buttonHeight > this.field_22790) {
            // Only reached when height is under 25; the top clamp below then sets it back to 5.
            buttonY = this.field_22790 - buttonHeight - minPadding;
        }

        // Ensure button doesn't go off left/top edges
        if (buttonX < minPadding) buttonX = minPadding;
        // These clamps run last, so on a tiny screen the button sits at 5 and may extend past the
        // right or bottom edge.
        if (buttonY < minPadding) buttonY = minPadding;

        // Add Tunnely button
        class_4185 tunnelyButton = class_4185.method_46430(
            class_2561.method_43470("🌐 Tunnely"),
            button -> {
                // Open Tunnely UI when clicked
                if (field_22787 != null) {
                    System.out.println("[Tunnely] Opening Tunnely UI from title screen");
                    field_22787.method_1507(new TunnelyMainScreen(this));
                }
            }
        )
        .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
        .method_46431();

        this.method_37063(tunnelyButton);

        System.out.println("[Tunnely] Added Tunnely button at (" + buttonX + ", " + buttonY + ") for screen size " + this.field_22789 + "x" + this.field_22790);
    }

    /**
     * Calculate the bottom padding needed to avoid overlapping with copyright text.
     * Grows with the screen height.
     */
    private int calculateBottomPadding() {
        // Base padding to avoid overlapping with copyright
        int basePadding = 5;

        // Height above 1080 gives 34, above 720 gives 29, and anything else gives 20.
        int copyrightSpace = 24; // Combined space for splash + copyright + buffer

        // For very large screens, add a bit more padding
        if (this.field_22790 > 1080) {
            return basePadding + copyrightSpace + 5;
        }

        // For larger screens, use base + copyright space
        if (this.field_22790 > 720) {
            return basePadding + copyrightSpace;
        }

        // For smaller screens, use minimal padding
        return basePadding + 15; // Reduced copyright space for smaller screens
    }

    /**
     * Calculate the right padding from the screen edge.
     * Very wide screens get a little extra.
     */
    private int calculateRightPadding() {
        // Base padding from right edge
        int basePadding = 5;

        // For very wide screens, add a bit more padding
        if (this.field_22789 > 1920) {
            // Width above 1920 gives 10; every other width gives 5, since both lower branches
            // return the same value.
            return basePadding + 5;
        }

        // For wider screens, base padding is usually sufficient
        if (this.field_22789 > 1280) {
            return basePadding;
        }

        // For smaller screens, use base padding
        return basePadding;
    }
}
