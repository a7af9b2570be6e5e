// Stand-in for Minecraft's TextFieldWidget (class_342): editable text with cursor, selection, clipboard, max length and predicate.
package net.minecraft;

import java.util.Objects;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private int firstVisible;
    private int focusedTicks;
    private class_2561 placeholder;
    private Predicate<String> textPredicate = Objects::nonNull;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** setText */
    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = selectionEnd = this.text.length();
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text.substring(0, maxLength));
    }

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public class_2561 getPlaceholder() {
        return placeholder;
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> predicate) {
        this.textPredicate = predicate;
    }

    /** tick: the cursor blinks */
    public void method_1865() {
        focusedTicks++;
    }

    /** Replaces the selection with the typed or pasted text, within the max length and the predicate. */
    private void write(String typed) {
        StringBuilder clean = new StringBuilder();
        for (char c : typed.toCharArray()) if (c >= ' ' && c != 127 && c != '§') clean.append(c);
        int start = Math.min(cursor, selectionEnd), end = Math.max(cursor, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String result = text.substring(0, start) + insert + text.substring(end);
        if (!textPredicate.test(result)) return;
        text = result;
        cursor = selectionEnd = start + insert.length();
    }

    private void erase(int offset) {
        if (cursor == selectionEnd) {
            selectionEnd = Math.max(0, Math.min(text.length(), cursor + offset));
        }
        write("");
    }

    private void moveCursor(int position, boolean select) {
        cursor = Math.max(0, Math.min(text.length(), position));
        if (!select) selectionEnd = cursor;
    }

    private String selected() {
        return text.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd));
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || !field_22763 || !field_22764) return false;
        write(Character.toString(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22763 || !field_22764) return false;
        // Shortcuts check only the control bit of modifiers, so on macOS Command does nothing
        // here, unlike Minecraft, which takes Command there.
        boolean ctrl = (modifiers & 2) != 0, shift = (modifiers & 1) != 0;
        class_309 keyboard = class_310.method_1551().field_1774;
        if (ctrl && keyCode == 65) { cursor = text.length(); selectionEnd = 0; return true; }
        if (ctrl && keyCode == 67) { keyboard.method_1455(selected()); return true; }
        if (ctrl && keyCode == 86) { write(keyboard.method_1460()); return true; }
        if (ctrl && keyCode == 88) { keyboard.method_1455(selected()); write(""); return true; }
        switch (keyCode) {
            // Backspace, Delete and the arrows act on one character even with Ctrl held, unlike
            // Minecraft, which deletes and moves by word then.
            case 259: erase(-1); return true;
            case 261: erase(1); return true;
            case 262: moveCursor(cursor + 1, shift); return true;
            case 263: moveCursor(cursor - 1, shift); return true;
            case 268: moveCursor(0, shift); return true;
            case 269: moveCursor(text.length(), shift); return true;
            default: return false;
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764 || !method_25405(mouseX, mouseY)) return false;
        if (button == 0) {
            String visible = text.substring(firstVisible);
            int offset = (int) mouseX - method_46426() - 4, i = 0;
            while (i < visible.length() && textRenderer.method_1727(visible.substring(0, i + 1)) <= offset) i++;
            moveCursor(firstVisible + i, false);
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        int inner = w - 8, textY = y + (h - 8) / 2;
        firstVisible = Math.min(firstVisible, Math.min(cursor, text.length()));
        while (textRenderer.method_1727(text.substring(firstVisible, cursor)) > inner) firstVisible++;
        String visible = text.substring(firstVisible);
        while (textRenderer.method_1727(visible) > inner) visible = visible.substring(0, visible.length() - 1);
        if (text.isEmpty() && placeholder != null) {
            context.method_25303(textRenderer, placeholder.getString(), x + 4, textY, 0x707070);
        } else {
            context.method_25303(textRenderer, visible, x + 4, textY, field_22763 ? 0xE0E0E0 : 0x707070);
        }
        int selStart = Math.max(firstVisible, Math.min(cursor, selectionEnd)) - firstVisible;
        int selEnd = Math.min(firstVisible + visible.length(), Math.max(cursor, selectionEnd)) - firstVisible;
        if (selEnd > selStart) {
            int sx = x + 4 + textRenderer.method_1727(visible.substring(0, selStart));
            context.method_25294(sx, textY - 1, x + 4 + textRenderer.method_1727(visible.substring(0, selEnd)), textY + 10, 0x800000FF);
        }
        if (method_25370() && focusedTicks / 6 % 2 == 0 && cursor - firstVisible <= visible.length()) {
            int cx = x + 4 + textRenderer.method_1727(visible.substring(0, cursor - firstVisible));
            context.method_25294(cx, textY - 1, cx + 1, textY + 10, 0xFFD0D0D0);
        }
    }
}
