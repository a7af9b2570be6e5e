// Stand-in for Minecraft's SliderWidget (class_357): a value 0..1 set by clicking and dragging along it.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753; // value

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (method_25368() - 8));
        return true;
    }

    /**
     * Plain fills are drawn for the track and handle, where Minecraft draws the slider's textures.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = field_22762;
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        context.method_25294(x, y, x + w, y + h, method_25370() ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF3A3A3A);
        int handle = x + (int) (field_22753 * (w - 8));
        context.method_25294(handle, y, handle + 8, y + h, hovered ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(handle + 1, y + 1, handle + 7, y + h - 1, 0xFF6F6F6F);
        context.method_25300(class_310.method_1551().field_1772, method_25369().getString(), x + w / 2, y + (h - 8) / 2, 0xFFFFFF);
    }
}
