// Stand-in for Minecraft's Entity (class_1297): a player's name and UUID.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1297 {
    private final GameProfile profile;

    public class_1297(GameProfile profile) {
        this.profile = profile;
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** getUuidAsString */
    public String method_5845() {
        return profile.getId().toString();
    }
}
