// Stand-in for Minecraft's Identifier (class_2960): a namespace and a path naming a texture.
package net.minecraft;

public record class_2960(String namespace, String path) {
    public class_2960(String path) {
        this("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
