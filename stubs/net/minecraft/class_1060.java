// Stand-in for Minecraft's TextureManager (class_1060): the textures registered under identifiers.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /** registerTexture */
    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    /** getTexture, or null for one never registered */
    public class_1043 method_4619(class_2960 id) {
        return textures.get(id);
    }
}
