package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * What the world tests share: a signed-in player, worlds uploaded through the mod, and the headless client
 * (frames drawn to an image, input routed as the host routes it)
 */
final class WorldsKit {
    private WorldsKit() {}

    /** A fresh account signed in through the mod, with its profile; returns the user id */
    static String signIn(String name) {
        TestEnv.backend();
        SupabaseClient auth = new SupabaseClient();
        String uuid = UUID.randomUUID().toString();
        SupabaseClient.AuthResult result = auth.signUp(name + "-" + uuid + "@example.com", "secret123", uuid);
        assertTrue(result.success, result.error);
        assertTrue(auth.createOrUpdateProfile(result.userId, name, uuid));
        return result.userId;
    }

    /** A world folder in saves/ with a name no other test uses */
    static Path makeWorld(String prefix, Map<Integer, Long> chunks) throws Exception {
        return TestWorlds.make(Path.of("saves", prefix + "-" + UUID.randomUUID().toString().substring(0, 8)), chunks);
    }

    /** Uploads a world through WorldManager and waits for its scan to finish */
    static WorldInfo upload(Path world, String name, boolean isPublic) {
        WorldUploadRequest request = new WorldUploadRequest();
        request.setWorldFolderName(world.getFileName().toString());
        request.setWorldName(name);
        request.setDescription("A test world");
        request.setMinecraftVersion("1.20.1");
        request.setPublic(isPublic);
        request.setPruneUninhabitedChunks(false);
        WorldManager manager = new WorldManager();
        WorldManager.UploadResult result = manager.uploadWorld(request);
        assertTrue(result.isSuccess(), result.getMessage());
        String id = result.getWorldInfo().getId();
        await("scan of " + name, () -> {
            String status = manager.getWorldInfo(id).getScanStatus();
            return !status.equals("pending") && !status.equals("scanning");
        });
        return manager.getWorldInfo(id);
    }

    // ---- the headless client

    /** The JVM's client, driven from the test thread */
    static class_310 client() {
        class_310 client = class_310.method_1551();
        if (client == null) client = new class_310("Player");
        client.setThread(Thread.currentThread());
        return client;
    }

    static void open(class_437 screen) {
        client().method_1507(screen);
    }

    static class_437 screen() {
        return client().field_1755;
    }

    /** Runs queued client tasks and draws a frame */
    static class_332 frame() {
        class_310 client = client();
        client.runTasks();
        return client.render(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB), 0f);
    }

    static List<String> texts() {
        return frame().drawnText;
    }

    static boolean shows(String text) {
        return texts().stream().anyMatch(t -> t.contains(text));
    }

    static class_339 widget(String label) {
        return frame().drawnWidgets.stream()
            .filter(w -> class_327.strip(w.method_25369().getString()).contains(label))
            .findFirst().orElseThrow(() -> new AssertionError("no widget " + label + " on " + screen()));
    }

    static void click(String label) {
        class_339 w = widget(label);
        clickAt(w.method_46426() + w.method_25368() / 2, w.method_46427() + w.method_25364() / 2);
    }

    /** Moves the mouse there, draws a frame (hover state), and clicks */
    static void clickAt(int x, int y) {
        class_310 client = client();
        client.field_1729.onMove(x, y);
        frame();
        client.field_1729.onButton(x, y, 0, true);
        client.field_1729.onButton(x, y, 0, false);
    }

    static void type(String label, String text) {
        click(label);
        for (char c : text.toCharArray()) client().field_1774.onChar(c, 0);
    }

    /** Ticks the client until the condition holds (20 s at most) */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; shown: " + texts());
            client().tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void awaitText(String text) {
        await("'" + text + "' on " + screen(), () -> shows(text));
    }

    /** A plain screen to come back to */
    static class_437 home() {
        return new class_437(class_2561.method_43470("Home")) {};
    }

    static TunnelConfig config() {
        return TunnelConfig.getInstance();
    }
}
