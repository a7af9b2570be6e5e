// Stand-in for Minecraft's CheckboxWidget (class_4286): a box that toggles when pressed, with its label beside it.
package net.minecraft;

public class class_4286 extends class_4264 {
    private boolean checked;

    public class_4286(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.checked = checked;
    }

    /** isChecked */
    public boolean method_20372() {
        return checked;
    }

    @Override
    public void method_25306() {
        checked = !checked;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = field_22762;
        int x = method_46426(), y = method_46427(), size = method_25364();
        // Plain fills are drawn for the box and its tick, where Minecraft draws checkbox textures.
        context.method_25294(x, y, x + size, y + size, hovered || method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000);
        if (checked) context.method_25294(x + 5, y + 5, x + size - 5, y + size - 5, 0xFFE0E0E0);
        context.method_25303(class_310.method_1551().field_1772, method_25369().getString(), x + size + 4, y + (size - 8) / 2, 0xE0E0E0);
    }
}
