package org.braretec.tunnelyrefab.worlds;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.config.TunnelConfig;

import standin.host.TestClient;

/**
 * What the world tests share: worlds uploaded through the mod, and the headless client
 * (frames drawn to an image, input routed as the host routes it)
 */
final class WorldsKit {
    private WorldsKit() {}

    /** A world folder in saves/ with a name no other test uses */
    static Path makeWorld(String prefix, Map<Integer, Long> chunks) throws Exception {
        // Eight hex characters of a random UUID keep the folder name apart from other tests'
        // worlds under the same prefix.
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
        // Any status other than pending or scanning ends the wait, so a clean, infected or failed
        // scan all return.
        await(() -> {
            String status = manager.getWorldInfo(id).getScanStatus();
            return !status.equals("pending") && !status.equals("scanning");
        });
        // Fetched again, because the upload result holds the status from before the scan finished.
        return manager.getWorldInfo(id);
    }

    // ---- the headless client (the host's TestClient)

    static class_310 client() {
        return TestEnv.client();
    }

    static void open(class_437 screen) {
        // Called for its effect and the result dropped, so TestEnv's client is in place before
        // TestClient opens the screen.
        client();
        TestClient.open(screen);
    }

    static class_437 screen() {
        return TestClient.screen();
    }

    static List<String> texts() {
        // One entry per line of the rendered frame.
        return List.of(TestClient.render().split("\n"));
    }

    static boolean shows(String text) {
        return TestClient.render().contains(text);
    }

    static class_339 widget(String label) {
        return TestClient.widget(label);
    }

    static void click(String label) {
        TestClient.click(label);
    }

    /** Points at x, y and draws a frame, scrolls one wheel notch and draws again, then clicks there without moving */
    static void clickAfterScroll(int x, int y) {
        client().field_1729.onMove(x, y);
        TestClient.render();
        client().field_1729.onScroll(-1);
        TestClient.render();
        // Press and release of button 0 at the same point as the move, so the click lands where
        // the scroll was drawn.
        client().field_1729.onButton(x, y, 0, true);
        client().field_1729.onButton(x, y, 0, false);
    }

    static void type(String label, String text) {
        TestClient.click(label);
        TestClient.type(text);
    }

    /** Ticks the client until the condition holds (20 s at most) */
    static void await(BooleanSupplier condition) {
        TestClient.waitUntil(condition, 20_000);
    }

    /** The body of a plain GET */
    static byte[] bytes(String url) throws Exception {
        // A new client per call; the body is returned whatever the status code.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    /** A plain screen to come back to */
    static class_437 home() {
        return new class_437(class_2561.method_43470("Home")) {};
    }

    static TunnelConfig config() {
        return TunnelConfig.getInstance();
    }
}
