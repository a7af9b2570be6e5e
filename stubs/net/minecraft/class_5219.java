// Stand-in for Minecraft's SaveProperties (class_5219): whether the world allows commands (cheats).
package net.minecraft;

public class class_5219 {
    /** areCommandsAllowed: every stand-in world allows them */
    public boolean method_194() {
        return true;
    }
}
