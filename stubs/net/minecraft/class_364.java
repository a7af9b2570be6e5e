// Stand-in for Minecraft's Element (class_364): anything a screen routes mouse and key input to.
package net.minecraft;

public interface class_364 {
    default void method_16014(double mouseX, double mouseY) {}
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25406(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double amount) { return false; }
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    /** charTyped */
    default boolean method_25400(char chr, int modifiers) { return false; }
    default boolean method_25405(double mouseX, double mouseY) { return false; }
    /** setFocused */
    default void method_25365(boolean focused) {}
    default boolean method_25370() { return false; }
}
