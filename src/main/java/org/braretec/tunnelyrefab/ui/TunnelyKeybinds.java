package org.braretec.tunnelyrefab.ui;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * The key binding is a static field, created once when this class is first loaded.
 */
public class TunnelyKeybinds {

    public static final String CATEGORY = "key.categories.tunnely";

    // Default key: U
    public static final class_304 OPEN_MENU = new class_304(
            "key.tunnely.open_menu",
            class_3675.class_307.field_1668,
            85,
            CATEGORY);

    public static void register() {
        // Force loading of the class, which triggers static initializer above
    }
}
