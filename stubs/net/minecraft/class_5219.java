// Stand-in for Minecraft's SaveProperties (class_5219): whether the world allows commands (cheats).
package net.minecraft;

public class class_5219 {
    private final boolean commandsAllowed;

    public class_5219(boolean commandsAllowed) {
        this.commandsAllowed = commandsAllowed;
    }

    /** areCommandsAllowed */
    public boolean method_194() {
        return commandsAllowed;
    }
}
