// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the server; messages sent to it are printed.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_3222 extends class_1297 {
    public class_3222(GameProfile profile) {
        super(profile);
    }

    /** sendMessage */
    public void method_43496(class_2561 message) {
        System.out.println("[Chat -> " + method_5477().getString() + "] " + class_327.strip(message.getString()));
    }
}
