// Stand-in for Minecraft's InputUtil (class_3675).
package net.minecraft;

public class class_3675 {
    /** InputUtil.Type */
    public enum class_307 {
        field_1668 // keysym
    }
}
