// Stand-in for Minecraft's GameVersion (class_6489).
package net.minecraft;

public interface class_6489 {
    /** the version's name */
    String method_48019();
}
