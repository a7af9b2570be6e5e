package org.braretec.tunnelyrefab.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Manages toast-style notifications that slide in from the top-right corner.
 * Used for real-time message notifications and other alerts.
 */
public class ToastNotificationManager {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static ToastNotificationManager instance;
    /**
     * List order is spawn order, which is the top-to-bottom stacking order on screen. Adds, expiry
     * removal and clear all lock this list's own monitor.
     */
    private final List<Toast> activeToasts = new ArrayList<>();

    private static final int TOAST_DURATION_MS = 5000; // 5 seconds
    private static final int TOAST_WIDTH = 250;
    private static final int TOAST_HEIGHT = 40;
    private static final int TOAST_PADDING = 10;
    private static final int SLIDE_DURATION_MS = 300;

    public static ToastNotificationManager getInstance() {
        if (instance == null) {
            instance = new ToastNotificationManager();
        }
        return instance;
    }

    /**
     * Show a notification for a new message.
     *
     * @param senderName     Name of the message sender
     * @param messagePreview Preview of the message content
     */
    public void showMessageNotification(String senderName, String messagePreview) {
        // When notifications are off, the message is dropped rather than queued, so turning the
        // setting on later does not show it.
        if (!TunnelConfig.getInstance().isMessageNotificationsEnabled()) {
            System.out.println("[Tunnely Toast] Notifications disabled in settings");
            return;
        }

        // Truncate long messages
        if (messagePreview.length() > 30) {
            // Keeps 27 characters plus "...", so a 40-character preview becomes exactly 30
            // characters and never exceeds the 30 limit.
            messagePreview = messagePreview.substring(0, 27) + "...";
        }

        String title = "\ud83d\udcac " + senderName;
        // messagePreview is reassigned above, so the lambda needs this effectively final copy.
        final String message = messagePreview;

        System.out.println("[Tunnely Toast] Showing notification: " + title + " - " + message);

        // Execute on client thread
        class_310.method_1551().execute(() -> {
            // spawnTime is taken when the task runs on the client thread. The slide and fade
            // timing therefore starts when the toast can first be drawn.
            Toast toast = new Toast(title, message, System.currentTimeMillis());
            synchronized (activeToasts) {
                activeToasts.add(toast);
                System.out.println("[Tunnely Toast] Toast added. Active toasts: " + activeToasts.size());
            }
        });
    }

    /**
     * Show a warning/info notification (e.g., encryption issues).
     *
     * @param title   Warning title
     * @param message Warning message
     */
    public void showWarning(String title, String message) {
        // Warnings skip the notification setting, so they appear even when message notifications
        // are disabled.
        System.out.println("[Tunnely Toast] Showing warning: " + title + " - " + message);

        // Execute on client thread
        class_310.method_1551().execute(() -> {
            Toast toast = new Toast(title, message, System.currentTimeMillis());
            synchronized (activeToasts) {
                activeToasts.add(toast);
                System.out.println("[Tunnely Toast] Warning toast added. Active toasts: " + activeToasts.size());
            }
        });
    }

    /**
     * Render all active toasts.
     *
     * @param context      Graphics context
     * @param screenWidth  Screen width
     * @param screenHeight Screen height
     */
    public void render(class_332 context, int screenWidth, int screenHeight) {
        if (activeToasts.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        int yOffset = TOAST_PADDING;

        // Expired toasts are removed before drawing, so the alpha and slide maths only see ages up
        // to TOAST_DURATION_MS.
        synchronized (activeToasts) {
            // Remove expired toasts
            activeToasts.removeIf(entry -> currentTime - entry.spawnTime > TOAST_DURATION_MS);

            // Render active toasts
            for (Toast toast : activeToasts) {
                float alpha = calculateAlpha(toast, currentTime);
                // Resting x is screenWidth - 260, for example 594 on an 854-wide screen. At spawn
                // the slide offset adds 260, which puts the left edge at the screen's right edge.
                float slideOffset = calculateSlideOffset(toast, currentTime);

                // Calculate position (auto-positions at top-right)
                int x = screenWidth - TOAST_WIDTH - TOAST_PADDING + (int) slideOffset;
                // Padding is added on top of a yOffset that already starts at TOAST_PADDING. The
                // first toast's top is therefore y=20, and the second is at 65 (20 + 40 + 5).
                int y = TOAST_PADDING + yOffset;

                // Render toast
                renderToast(context, toast, x, y, alpha);

                yOffset += TOAST_HEIGHT + 5; // Move next toast down
            }
        }
    }

    /**
     * Calculate alpha for fade in/out animation.
     */
    private float calculateAlpha(Toast toast, long currentTime) {
        long age = currentTime - toast.spawnTime;

        // Fade in
        if (age < SLIDE_DURATION_MS) {
            // Fades in over the same 300 ms as the slide. At age 150 ms the alpha is 0.5.
            return (float) age / SLIDE_DURATION_MS;
        }

        // Fade out (last 500ms)
        long timeUntilExpire = TOAST_DURATION_MS - age;
        if (timeUntilExpire < 500) {
            // Fades out over the last 500 ms. Age 4750 gives 0.5, and age 5000 gives 0.
            return (float) timeUntilExpire / 500;
        }

        return 1.0f;
    }

    /**
     * Calculate slide offset for slide-in animation.
     */
    private float calculateSlideOffset(Toast toast, long currentTime) {
        long age = currentTime - toast.spawnTime;

        // Slide in from right
        if (age < SLIDE_DURATION_MS) {
            float progress = (float) age / SLIDE_DURATION_MS;
            // Offset is 260 at age 0. At 150 ms, progress 0.5 eases to 0.875, which leaves an
            // offset of 32.5.
            return (1.0f - easeOutCubic(progress)) * (TOAST_WIDTH + TOAST_PADDING);
        }

        return 0;
    }

    /**
     * Easing function for smooth animation.
     */
    private float easeOutCubic(float x) {
        // Starts fast and settles slowly. Input here is always in [0, 1).
        return 1 - (float) Math.pow(1 - x, 3);
    }

    /**
     * Render a single toast notification.
     */
    private void renderToast(class_332 context, Toast toast, int x, int y, float alpha) {
        // Background alpha tops out at 200, so the toast stays partly see-through while text
        // reaches full 255. Each alpha is shifted into the top byte over a fixed RGB.
        int bgAlpha = (int) (200 * alpha);
        int textAlpha = (int) (255 * alpha);

        // Background with transparency
        int bgColor = (bgAlpha << 24) | 0x2C2C2C;
        int borderColor = (bgAlpha << 24) | 0x55AAFF;

        // Draw background
        context.method_25294(x - 1, y - 1, x + TOAST_WIDTH + 1, y + TOAST_HEIGHT + 1, borderColor);
        // Drawn after the border rectangle, which is one pixel larger on every side, so only a
        // 1-pixel outline remains. Swapping the order would hide the background.
        context.method_25294(x, y, x + TOAST_WIDTH, y + TOAST_HEIGHT, bgColor);

        // Draw title
        int titleColor = (textAlpha << 24) | 0xFFFFFF;
        context.method_51433(class_310.method_1551().field_1772, toast.title, x + 8, y + 6, titleColor, false);

        // Draw message preview
        int messageColor = (textAlpha << 24) | 0xAAAAAA;
        context.method_51433(class_310.method_1551().field_1772, toast.message, x + 8, y + 20, messageColor,
                false);
    }

    /**
     * Clear all active toasts.
     */
    public void clearAll() {
        synchronized (activeToasts) {
            activeToasts.clear();
        }
    }

    /**
     * Test method to manually trigger a notification.
     */
    public void showTestNotification() {
        // Goes through the same settings check, so it shows nothing while notifications are
        // disabled.
        showMessageNotification("Test Friend", "This is a test message!");
    }

    /**
     * Represents a single toast notification.
     */
    private static class Toast {
        final String title;
        final String message;
        final long spawnTime;

        Toast(String title, String message, long spawnTime) {
            this.title = title;
            this.message = message;
            this.spawnTime = spawnTime;
        }
    }
}
