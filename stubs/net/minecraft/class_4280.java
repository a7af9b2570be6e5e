// Stand-in for Minecraft's AlwaysSelectedEntryListWidget (class_4280): a scrolling list of entries, one of them selected.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> implements class_364, class_4068 {
    protected int field_22742; // width
    protected int field_19085; // top
    protected int field_19086; // bottom
    protected final int field_22741; // item height
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private double scroll;
    private boolean focused;

    /**
     * The client and height arguments are ignored here, unlike Minecraft, which keeps them; the
     * left edge is taken as 0.
     */
    public class_4280(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22742 = width;
        this.field_19085 = top;
        this.field_19086 = bottom;
        this.field_22741 = itemHeight;
    }

    /** addEntry: returns its index */
    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /** clearEntries */
    protected void method_25339() {
        entries.clear();
        selected = null;
        scroll = 0;
    }

    /** setSelected */
    public void method_25313(E entry) {
        selected = entry;
    }

    /** getSelectedOrNull */
    public E method_25336() {
        return selected;
    }

    /** getFocused: the selected entry */
    public class_364 method_25399() {
        return selected;
    }

    /** getRowWidth */
    public int method_25322() {
        return 220;
    }

    /** getRowLeft */
    public int method_25342() {
        return field_22742 / 2 - method_25322() / 2 + 2;
    }

    /** getScrollbarPositionX */
    protected int method_25329() {
        return field_22742 / 2 + 124;
    }

    private int maxScroll() {
        return Math.max(0, entries.size() * field_22741 - (field_19086 - field_19085 - 4));
    }

    private void setScroll(double value) {
        scroll = Math.max(0, Math.min(maxScroll(), value));
    }

    private int rowTop(int index) {
        return field_19085 + 4 - (int) scroll + index * field_22741;
    }

    private E entryAt(double x, double y) {
        int half = method_25322() / 2, center = field_22742 / 2;
        int offset = (int) Math.floor(y - field_19085) + (int) scroll - 4;
        int index = offset / field_22741;
        return x < method_25329() && x >= center - half && x <= center + half && offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseY >= field_19085 && mouseY <= field_19086 && mouseX >= 0 && mouseX <= field_22742;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        setScroll(scroll);
        context.method_25294(0, field_19085, field_22742, field_19086, 0x80000000);
        context.method_44379(0, field_19085, field_22742, field_19086);
        E hovered = method_25405(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        int rowLeft = method_25342(), rowWidth = method_25322();
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + field_22741 < field_19085 || top > field_19086) continue;
            E entry = entries.get(i);
            if (entry == selected) {
                int x1 = field_22742 / 2 - rowWidth / 2, x2 = field_22742 / 2 + rowWidth / 2;
                context.method_25294(x1, top - 2, x2, top + field_22741 - 2, focused ? 0xFFFFFFFF : 0xFF808080);
                context.method_25294(x1 + 1, top - 1, x2 - 1, top + field_22741 - 3, 0xFF000000);
            }
            entry.method_25343(context, i, top, rowLeft, rowWidth, field_22741 - 4, mouseX, mouseY, entry == hovered, delta);
        }
        context.method_44380();
        int max = maxScroll();
        if (max > 0) {
            int x = method_25329(), view = field_19086 - field_19085;
            int bar = Math.max(32, view * view / (view + max));
            int barTop = field_19085 + (int) (scroll * (view - bar) / max);
            context.method_25294(x, field_19085, x + 6, field_19086, 0xFF000000);
            context.method_25294(x, barTop, x + 6, barTop + bar, 0xFF808080);
            context.method_25294(x, barTop, x + 5, barTop + bar - 1, 0xFFC0C0C0);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks on the scrollbar are not handled, unlike Minecraft, where dragging it scrolls the
        // list.
        if (!method_25405(mouseX, mouseY)) return false;
        E entry = entryAt(mouseX, mouseY);
        if (entry == null) return false;
        // The entry is selected whatever its own click handler returns, unlike Minecraft, where it
        // becomes focused, and so selected, only when its mouseClicked returns true.
        method_25313(entry);
        entry.method_25402(mouseX, mouseY, button);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        setScroll(scroll - amount * field_22741 / 2.0);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (selected != null && selected.method_25404(keyCode, scanCode, modifiers)) return true;
        if ((keyCode != 264 && keyCode != 265) || entries.isEmpty()) return false;
        int index = selected == null ? -1 : entries.indexOf(selected);
        index = Math.max(0, Math.min(entries.size() - 1, index + (keyCode == 264 ? 1 : -1)));
        method_25313(entries.get(index));
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** Entry */
    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        /** render */
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);

        /** getNarration */
        public abstract class_2561 method_37006();
    }
}
