package org.braretec.tunnelyrefab.ui;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Handles rendering of toast notifications as an HUD overlay.
 */
public class ToastOverlayRenderer {

    /**
     * Renders active toasts as a HUD overlay.
     *
     * @param context Draw context
     */
    public static void onRenderGameOverlay(class_332 context) {
        class_310 mc = class_310.method_1551();
        // Returns without drawing if the client or its method_22683 result is null, because the
        // width and height are read from it.
        if (mc == null || mc.method_22683() == null) {
            return;
        }

        int screenWidth = mc.method_22683().method_4486();
        int screenHeight = mc.method_22683().method_4502();

        // Render toasts as HUD overlay
        ToastNotificationManager.getInstance().render(context, screenWidth, screenHeight);
    }
}
