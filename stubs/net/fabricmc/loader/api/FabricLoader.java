// Stand-in for Fabric Loader's FabricLoader: the mod only checks that it is present to know it runs on Fabric.
package net.fabricmc.loader.api;

public interface FabricLoader {
}
