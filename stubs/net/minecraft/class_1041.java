// Stand-in for Minecraft's Window (class_1041): a fixed 854x480 GUI-pixel window.
package net.minecraft;

public class class_1041 {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    /** getScaledWidth */
    public int method_4486() { return WIDTH; }

    /** getScaledHeight */
    public int method_4502() { return HEIGHT; }
}
