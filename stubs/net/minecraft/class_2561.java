// Stand-in for Minecraft's Text (class_2561): a literal string that may hold § formatting codes.
package net.minecraft;

import com.mojang.brigadier.Message;

public class class_2561 implements Message {
    private final String string;

    protected class_2561(String string) {
        this.string = string;
    }

    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    public static class_2561 method_43473() {
        return new class_2561("");
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
