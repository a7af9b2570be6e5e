// Stand-in for Minecraft's ClickableWidget (class_339): position, size, label, active/visible/focused state, clicks.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private int x;
    private int y;
    private final int width;
    private final int height;
    private class_2561 message;
    private boolean focused;
    protected boolean field_22762; // hovered
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public void method_46421(int x) { this.x = x; }
    public void method_46419(int y) { this.y = y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }

    @Override
    public boolean method_25370() { return focused; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    /** isMouseOver */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        context.drawnWidgets.add(this);
        // Hover goes through isMouseOver, so an inactive widget is never hovered here, unlike
        // Minecraft's ClickableWidget, which sets hover from position alone.
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderButton: draws the widget, which is visible */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** A button-like box with the label centred on it. */
    protected void drawBox(class_332 context) {
        boolean hovered = field_22762;
        class_327 font = class_310.method_1551().field_1772;
        // Plain filled rectangles replace the button texture Minecraft draws.
        context.method_25294(x, y, x + width, y + height, hovered || focused ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, !field_22763 ? 0xFF3A3A3A : hovered ? 0xFF7A86C0 : 0xFF6F6F6F);
        context.method_25294(x + 1, y + height - 2, x + width - 1, y + height - 1, 0x40000000);
        String label = message.getString();
        context.method_25300(font, label, x + width / 2, y + (height - 8) / 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Unlike Minecraft, a click plays no sound before onClick.
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    protected void onClick(double mouseX, double mouseY) {}

    protected void onDrag(double mouseX, double mouseY) {}
}
