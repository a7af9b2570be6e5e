// Stand-in for Minecraft's IntegratedServer (class_1132): the single-player server of an open world, opened to LAN on a game port.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    public class_1132(GameProfile host) {
        super(true, -1, 8, host);
        method_3760().method_14571().add(new class_3222(host));
    }

    /** openToLan */
    @Override
    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        if (!openGamePort(port)) return false;
        System.out.println("[Host] Local game hosted on port " + method_3756() + " (" + gameMode + ", cheats " + cheatsAllowed + ")");
        return true;
    }
}
