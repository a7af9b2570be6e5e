// Stand-in for Minecraft's Mouse (class_312): button state, and presses, releases, drags, moves and wheel routed to the screen.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private boolean leftDown;
    private int activeButton = -1;
    private double x;
    private double y;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** wasLeftButtonClicked: the left button is down */
    public boolean method_1608() {
        return leftDown;
    }

    public int getX() { return (int) x; }
    public int getY() { return (int) y; }

    /** A button went down or up at GUI position x, y (0 left, 1 right, 2 middle). */
    public void onButton(double x, double y, int button, boolean pressed) {
        this.x = x;
        this.y = y;
        if (button == 0) leftDown = pressed;
        activeButton = pressed ? button : -1;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        if (pressed) screen.method_25402(x, y, button);
        else screen.method_25406(x, y, button);
    }

    /** The pointer moved to GUI position x, y (a drag while a button is down). */
    public void onMove(double x, double y) {
        double dx = x - this.x, dy = y - this.y;
        this.x = x;
        this.y = y;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        screen.method_16014(x, y);
        if (activeButton >= 0) screen.method_25403(x, y, activeButton, dx, dy);
    }

    /** The wheel turned: positive is up. */
    public void onScroll(double amount) {
        if (client.field_1755 != null) client.field_1755.method_25401(x, y, amount);
    }
}
