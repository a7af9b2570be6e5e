/*
 * Shows a warning icon, a title and a wrapped message, with OK and Back buttons. OK returns to
 * parent and then runs the optional onContinue callback. Back goes to backScreen. The
 * three-argument constructor uses parent for both screens, orange 0xFFAA00 as the icon color and
 * no callback. Closing the screen also returns to parent without running the callback.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5489;

public class WarningPopupScreen extends class_437 {
    private final class_437 parent;
    private final class_437 backScreen;
    private final String title;
    private final String message;
    private final Runnable onContinue;
    private class_5489 messageLabel;
    private class_4185 continueButton;
    private class_4185 backButton;
    private final int warningColor;

    public WarningPopupScreen(class_437 parent, String title, String message) {
        this(parent, parent, title, message, 0xFFAA00, null);
    }

    public WarningPopupScreen(class_437 parent, class_437 backScreen, String title, String message, int warningColor, Runnable onContinue) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.backScreen = backScreen;
        this.title = title;
        this.message = message;
        this.warningColor = warningColor;
        this.onContinue = onContinue;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // The label is built for the screen width less 80, e.g. 320 on a 400-wide screen, and is
        // drawn centered at y 105.
        messageLabel = class_5489.method_30890(
                this.field_22793,
                class_2561.method_43470(message),
                this.field_22789 - 80
        );

        continueButton = class_4185.method_46430(
                class_2561.method_43470("OK"),
                button -> {
                    // Return to the parent first so a screen opened by the callback stays shown
                    this.field_22787.method_1507(parent);
                    // With no callback, OK only returns to parent.
                    if (onContinue != null) {
                        onContinue.run();
                    }
                }
        ).method_46434(this.field_22789 / 2 - 100, this.field_22790 - 50, 95, 20).method_46431();

        this.method_37063(continueButton);

        // OK spans from 100 left of center to 5 left of it, and Back from 5 right to 100 right,
        // leaving a 10-pixel gap; both sit 50 above the bottom.
        backButton = class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> this.field_22787.method_1507(backScreen)
        ).method_46434(this.field_22789 / 2 + 5, this.field_22790 - 50, 95, 20).method_46431();

        this.method_37063(backButton);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background and text are drawn before super, so the buttons render above them.
        this.method_25420(context);

        // Warning icon
        context.method_25300(
                this.field_22793,
                "§l⚠",
                this.field_22789 / 2,
                60,
                warningColor
        );

        // Title
        context.method_25300(
                this.field_22793,
                "§l" + title,
                this.field_22789 / 2,
                80,
                0xFFFFFF
        );

        // Message
        int messageY = 105;
        messageLabel.method_30888(context, this.field_22789 / 2, messageY);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Closing goes to parent even when backScreen differs, and onContinue never runs on this
        // path.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
