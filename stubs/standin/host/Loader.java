// Stand-in host: starts the mod as Fabric Loader does, from fabric.mod.json (entrypoints and mixin configs), once per JVM.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Loader {
    private static boolean mainStarted;
    private static boolean clientStarted;
    private static JsonObject mod;

    private Loader() {}

    /** Creates the "main" entrypoints and calls onInitialize(), the first time only. */
    public static synchronized void startMain() {
        if (mainStarted) return;
        mainStarted = true;
        for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
    }

    /** Takes in the mixins, starts the main entrypoints, then the "client" ones' onInitializeClient(), the first time only. */
    public static synchronized void startClient() {
        if (clientStarted) return;
        clientStarted = true;
        if (modJson().has("mixins")) for (JsonElement config : modJson().getAsJsonArray("mixins")) {
            Mixins.load(config.isJsonPrimitive() ? config.getAsString() : config.getAsJsonObject().get("config").getAsString());
        }
        startMain();
        for (Object entrypoint : entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
    }

    /** fabric.mod.json, read the first time it is needed. */
    private static JsonObject modJson() {
        if (mod == null) mod = Mixins.readJson("fabric.mod.json");
        if (mod == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
        return mod;
    }

    /** An instance of each class listed under the entrypoint key; a missing class is reported and skipped. */
    private static List<Object> entrypoints(String key) {
        List<Object> created = new ArrayList<>();
        JsonObject entrypoints = modJson().getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(key)) return created;
        for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
            String name = entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("value").getAsString();
            try {
                created.add(Class.forName(name).getDeclaredConstructor().newInstance());
                System.out.println("[Host] Loaded " + key + " entrypoint " + name);
            } catch (ClassNotFoundException e) {
                System.out.println("[Host] The " + key + " entrypoint class " + name + " is missing: going on without it");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create entrypoint " + name, e);
            }
        }
        return created;
    }
}
