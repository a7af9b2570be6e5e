// Stand-in for Minecraft's Keyboard (class_309): the clipboard, and key presses and typed characters routed to the game.
package net.minecraft;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    public class_309(class_310 client) {
        this.client = client;
    }

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
        if (GraphicsEnvironment.isHeadless()) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (Exception ignored) {
            // the system clipboard is busy or missing: the game's own copy stays
        }
    }

    /** getClipboard */
    public String method_1460() {
        if (GraphicsEnvironment.isHeadless()) return clipboard;
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return clipboard;
        }
    }

    /** A key went down (GLFW key code, GLFW modifier bits): to the screen, else Esc pauses and key bindings count it. */
    public void onKey(int key, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_25404(key, 0, modifiers);
        } else if (key == 256) {
            if (client.field_1687 != null) client.method_1507(new class_433(true));
        } else {
            for (class_304 binding : KeyBindingHelper.registered()) if (binding.getCode() == key) binding.press();
        }
    }

    /** A character was typed. */
    public void onChar(char chr, int modifiers) {
        if (client.field_1755 != null && chr >= ' ' && chr != 127) client.field_1755.method_25400(chr, modifiers);
    }
}
