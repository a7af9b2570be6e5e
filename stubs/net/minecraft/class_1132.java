// Stand-in for Minecraft's IntegratedServer (class_1132): the single-player server of an open world, opened to LAN on a game port.
package net.minecraft;

import java.io.File;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_1132 extends MinecraftServer {
    private final String worldName;
    private final File worldDirectory;

    public class_1132(String worldName, File worldDirectory, GameProfile host) {
        super(true, -1, 8, true, host);
        this.worldName = worldName;
        this.worldDirectory = worldDirectory;
        method_3760().method_14571().add(new class_3222(host));
    }

    public String getWorldName() { return worldName; }
    public File getWorldDirectory() { return worldDirectory; }

    /** openToLan */
    @Override
    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        if (!openGamePort(port)) return false;
        System.out.println("[Host] Local game hosted on port " + method_3756() + " (" + gameMode + ", cheats " + cheatsAllowed + ")");
        return true;
    }
}
