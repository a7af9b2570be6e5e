// Stand-in host: the mod's screen mixins, each shown in place of its target screen with the vanilla content and its handlers.
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A mixin whose target is a vanilla screen stand-in is shown as an instance of the mixin class wherever the
 * target is opened; after its init the target's vanilla content is added to it and the mixin's
 * {@code @Inject(at = @At("RETURN"))} handlers are called. Other mixins (they need bytecode weaving) are
 * reported and left out.
 */
public final class Mixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final Map<Class<?>, Class<?>> MIXIN_OF_TARGET = new HashMap<>();
    private static final Map<class_437, class_437> TARGET_OF = Collections.synchronizedMap(new WeakHashMap<>());

    private Mixins() {}

    /** Reads a mixin config from the classpath and takes in its mixins (common and client). */
    static synchronized void load(String configName) {
        JsonObject config = readJson(configName);
        if (config == null) {
            System.out.println("[Host] Mixin config " + configName + " is missing");
            return;
        }
        String pkg = config.get("package").getAsString();
        // Only the "mixins" and "client" lists are taken; the Mixin library also applies the
        // "server" list when running on a dedicated server.
        for (String side : List.of("mixins", "client")) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) take(pkg + "." + name.getAsString());
        }
    }

    private static void take(String mixinName) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
            if (in == null) {
                System.out.println("[Host] Mixin class " + mixinName + " is missing: going on without it");
                return;
            }
            for (String target : targets(in.readAllBytes())) {
                Class<?> targetClass = Class.forName(target.replace('/', '.'));
                if (Vanilla.class.isAssignableFrom(targetClass)) {
                    MIXIN_OF_TARGET.put(targetClass, Class.forName(mixinName));
                    System.out.println("[Host] Mixin " + mixinName + " is shown in place of " + targetClass.getName());
                } else {
                    System.out.println("[Host] Mixin " + mixinName + " targets " + targetClass.getName() + ", which needs bytecode weaving: not applied");
                }
            }
        } catch (IOException | ReflectiveOperationException | LinkageError e) {
            System.out.println("[Host] Mixin class " + mixinName + " can't be used: " + e);
        }
    }

    /** The screen to show for {@code screen}: an instance of its mixin class if it has one. */
    public static class_437 replace(class_437 screen) {
        Class<?> mixin = screen == null ? null : MIXIN_OF_TARGET.get(screen.getClass());
        if (mixin == null) return screen;
        try {
            // The mixin class itself is created here, through a constructor taking the title,
            // while the Mixin library never instantiates a mixin class but merges its members into
            // the target.
            Constructor<?> constructor = mixin.getDeclaredConstructor(class_2561.class);
            constructor.setAccessible(true);
            class_437 shown = (class_437) constructor.newInstance(screen.method_25440());
            TARGET_OF.put(shown, screen);
            return shown;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create mixin " + mixin.getName(), e);
        }
    }

    /** Called after every screen's init: a mixin instance gets its target's content, then its RETURN handlers run. */
    public static void afterInit(class_437 screen) {
        class_437 target = TARGET_OF.get(screen);
        if (target == null) return;
        ((Vanilla) target).addContent(screen);
        for (Method method : screen.getClass().getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            // Only handlers at RETURN whose sole parameter is CallbackInfo run, once after init;
            // the Mixin library runs handlers at each injection point it supports, inside the
            // target method itself.
            if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("RETURN"))) continue;
            if (!Arrays.equals(method.getParameterTypes(), new Class<?>[] {CallbackInfo.class})) continue;
            try {
                method.setAccessible(true);
                method.invoke(screen, new CallbackInfo(method.getName(), false));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + method + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    static JsonObject readJson(String resource) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + resource, e);
        }
    }

    /** The classes named by the @Mixin annotation of a class file (it is kept in the class file only, not at run time). */
    static List<String> targets(byte[] classFile) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        in.skipBytes(8);
        String[] utf8 = new String[in.readUnsignedShort()];
        for (int i = 1; i < utf8.length; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1 -> utf8[i] = in.readUTF();
                case 7, 8, 16, 19, 20 -> in.skipBytes(2);
                case 15 -> in.skipBytes(3);
                case 5, 6 -> { in.skipBytes(8); i++; }
                default -> in.skipBytes(4);
            }
        }
        in.skipBytes(6);
        in.skipBytes(2 * in.readUnsignedShort());
        for (int kind = 0; kind < 2; kind++) {
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                in.skipBytes(6);
                for (int a = in.readUnsignedShort(); a > 0; a--) {
                    in.skipBytes(2);
                    in.skipBytes(in.readInt());
                }
            }
        }
        List<String> found = new ArrayList<>();
        for (int a = in.readUnsignedShort(); a > 0; a--) {
            String name = utf8[in.readUnsignedShort()];
            int length = in.readInt();
            if (!name.equals("RuntimeInvisibleAnnotations")) {
                in.skipBytes(length);
                continue;
            }
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                boolean mixin = MIXIN.equals(utf8[in.readUnsignedShort()]);
                readPairs(in, utf8, mixin ? found : null);
            }
        }
        return found;
    }

    private static void readPairs(DataInputStream in, String[] utf8, List<String> out) throws IOException {
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            String name = utf8[in.readUnsignedShort()];
            readValue(in, utf8, "value".equals(name) ? out : null);
        }
    }

    private static void readValue(DataInputStream in, String[] utf8, List<String> out) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 'c' -> {
                String descriptor = utf8[in.readUnsignedShort()];
                if (out != null) out.add(descriptor.substring(1, descriptor.length() - 1));
            }
            case 'e' -> in.skipBytes(4);
            case '@' -> {
                in.skipBytes(2);
                readPairs(in, utf8, null);
            }
            case '[' -> {
                for (int n = in.readUnsignedShort(); n > 0; n--) readValue(in, utf8, out);
            }
            default -> in.skipBytes(2);
        }
    }
}
