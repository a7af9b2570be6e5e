// Stand-in for Minecraft's Screen (class_437): its children and drawables, focus, init at a size, and input routing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.host.Mixins;

public class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785; // title
    protected class_310 field_22787; // client
    protected class_327 field_22793; // text renderer
    public int field_22789; // width
    public int field_22790; // height
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** init with the client and the window size: clears the children and runs init() */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** clearAndInit */
    protected void method_41843() {
        method_37067();
        method_25395(null);
        method_25426();
        Mixins.afterInit(this);
    }

    /** init */
    protected void method_25426() {}

    /** resize */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** addDrawable */
    protected <T extends class_4068> T method_37060(T drawable) {
        drawables.add(drawable);
        return drawable;
    }

    /** addSelectableChild */
    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** clearChildren */
    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    /** getFocused */
    public class_364 method_25399() {
        return focused;
    }

    /** setFocused */
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : new ArrayList<>(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderBackground: darkens the world behind, or the menu background */
    public void method_25420(class_332 context) {
        // Flat fills stand in for Minecraft's dark gradient over the world and its tiled
        // background texture when no world is loaded.
        if (field_22787 != null && field_22787.field_1687 != null) {
            context.method_25294(0, 0, field_22789, field_22790, 0xC8101010);
        } else {
            context.method_25294(0, 0, field_22789, field_22790, 0xFF2B2520);
        }
    }

    /** tick */
    public void method_25393() {}

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** removed */
    public void method_25432() {}

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        class_364 child = childAt(mouseX, mouseY);
        return child != null && child.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        class_364 child = childAt(mouseX, mouseY);
        return child != null && child.method_25401(mouseX, mouseY, amount);
    }

    /** The first child under the mouse, or null. */
    private class_364 childAt(double mouseX, double mouseY) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY)) return child;
        }
        return null;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) return true;
        // Only Tab moves focus here; Minecraft's Screen also moves focus with the arrow keys.
        if (keyCode == 258) {
            List<class_364> focusable = children.stream().filter(c -> !(c instanceof class_339 w) || (w.field_22763 && w.field_22764)).toList();
            if (focusable.isEmpty()) return false;
            int step = (modifiers & 1) != 0 ? -1 : 1;
            int index = focusable.indexOf(focused);
            method_25395(focusable.get(Math.floorMod(index < 0 && step < 0 ? 0 : index + step, focusable.size())));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
