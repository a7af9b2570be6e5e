package org.braretec.tunnelyrefab.worlds.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.DownloadProgressScreen;
import org.braretec.tunnelyrefab.ui.screens.NotificationPanelScreen;
import org.braretec.tunnelyrefab.ui.screens.WarningPopupScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldDetailsScreen;
import org.braretec.tunnelyrefab.worlds.TestWorlds;
import org.braretec.tunnelyrefab.worlds.WorldCompressorGzip;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.Backend;
import standin.host.TestClient;

/**
 * The scan jobs as a player meets them, on the stand-in client against the backend stand-in:
 * download protection, scan status in My Worlds, and notifications
 */
class ScanJobsTest {
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Backend backend;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() {
        backend = TestEnv.backend();
        TestEnv.client();
    }

    /** Signs a new player up and makes them the signed-in player of the mod's settings. */
    private static String signIn(String name) throws Exception {
        JsonObject session = call("POST", "/auth/v1/signup", "{\"email\":\"" + name + UUID.randomUUID() + "@example.com\","
            + "\"password\":\"secret123\",\"data\":{\"username\":\"" + name + "\"}}", null).getAsJsonObject();
        TunnelConfig config = TunnelConfig.getInstance();
        config.setUserJwtToken(session.get("access_token").getAsString());
        config.setSupabaseUserId(session.getAsJsonObject("user").get("id").getAsString());
        return config.getUserJwtToken();
    }

    private static com.google.gson.JsonElement call(String method, String path, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.supabaseUrl() + path))
            .header("apikey", backend.anonKey()).header("Content-Type", "application/json")
            .header("Prefer", "return=representation")
            .method(method, HttpRequest.BodyPublishers.ofString(body));
        if (token != null) request.header("Authorization", "Bearer " + token);
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() < 300, path + ": " + response.body());
        return GSON.fromJson(response.body(), com.google.gson.JsonElement.class);
    }

    /**
     * An uploaded public world of the signed-in player, holding the extra files given, scanned by the
     * backend's scanning service. Returns its id.
     */
    private String world(String name, String... extraFiles) throws Exception {
        String token = TunnelConfig.getInstance().getUserJwtToken();
        Path folder = TestWorlds.make(tmp.resolve(name), Map.of(0, 5L));
        for (String f : extraFiles) Files.writeString(folder.resolve(f), "@echo off");
        Path archive = tmp.resolve(name + ".tar.gz");
        assertTrue(WorldCompressorGzip.compress(folder, archive, (p, m) -> {}).isSuccess());
        String key = "worlds/" + UUID.randomUUID() + ".tar.gz";
        HTTP.send(HttpRequest.newBuilder(URI.create(backend.supabaseUrl() + "/storage/v1/object/" + key))
            .header("apikey", backend.anonKey()).header("Authorization", "Bearer " + token)
            .POST(HttpRequest.BodyPublishers.ofFile(archive)).build(), HttpResponse.BodyHandlers.discarding());
        JsonObject row = new JsonObject();
        row.addProperty("name", name);
        row.addProperty("author_id", TunnelConfig.getInstance().getSupabaseUserId());
        row.addProperty("file_url", backend.supabaseUrl() + "/storage/v1/object/public/" + key);
        row.addProperty("file_size", Files.size(archive));
        String id = ((JsonArray) call("POST", "/rest/v1/worlds", row.toString(), token)).get(0).getAsJsonObject().get("id").getAsString();
        call("POST", "/functions/v1/scan-world", "{\"world_id\":\"" + id + "\"}", token);
        return id;
    }

    private static JsonObject row(String table, String id) {
        return backend.rows(table).stream().filter(r -> id.equals(r.get("id").getAsString())).findFirst().orElseThrow();
    }

    /** Moves the pointer, draws a frame (screens find what is hovered as they draw), then clicks there. */
    private static void pointAndClick(int x, int y) {
        var mouse = TestClient.client().field_1729;
        mouse.onMove(x, y);
        TestClient.render();
        mouse.onButton(x, y, 0, true);
        mouse.onButton(x, y, 0, false);
    }

    private static void waitForScreen(Class<?> type) {
        TestClient.waitUntil(() -> type.isInstance(TestClient.screen()), 10_000);
    }

    @Test
    void downloadGoesOnWhenCleanAsksWhileScanningAndIsBlockedWhenInfected() throws Exception {
        String token = signIn("Uploader");
        String clean = world("Clean Meadow");
        String scanning = world("Still Scanning");
        call("PATCH", "/rest/v1/worlds?id=eq." + scanning, "{\"scan_status\":\"scanning\"}", token);
        String infected = world("Bad Seed", "data/setup.exe");
        WorldManager worlds = new WorldManager();

        // clean: straight to the download, which completes and returns to the details
        WorldDetailsScreen details = new WorldDetailsScreen(null, worlds.getWorldInfo(clean));
        TestClient.open(details);
        TestClient.click("⬇ Download");
        assertInstanceOf(DownloadProgressScreen.class, TestClient.screen());
        TestClient.waitUntil(() -> TestClient.screen() == details, 15_000);

        // still scanning: asked first, OK goes on
        WorldDetailsScreen scanningDetails = new WorldDetailsScreen(null, worlds.getWorldInfo(scanning));
        TestClient.open(scanningDetails);
        TestClient.click("⬇ Download");
        assertInstanceOf(WarningPopupScreen.class, TestClient.screen());
        assertTrue(TestClient.render().contains("Security Scan In Progress"));
        TestClient.click("OK");
        assertInstanceOf(DownloadProgressScreen.class, TestClient.screen());
        TestClient.waitUntil(() -> TestClient.screen() == scanningDetails, 15_000);

        // infected: blocked, and OK leads back, not on
        WorldDetailsScreen infectedDetails = new WorldDetailsScreen(null, worlds.getWorldInfo(infected));
        TestClient.open(infectedDetails);
        TestClient.click("⬇ Download");
        assertTrue(TestClient.render().contains("Download Blocked"));
        TestClient.click("OK");
        assertSame(infectedDetails, TestClient.screen());
        assertEquals(0, row("worlds", infected).get("download_count").getAsInt());
        assertEquals(2, row("worlds", clean).get("download_count").getAsInt()
            + row("worlds", scanning).get("download_count").getAsInt());
    }

    @Test
    void bellCountsTheScansThatEndedAndThePanelMarksThemRead() throws Exception {
        signIn("Notified");
        world("Quiet Valley");
        world("Sneaky Base", "data/run.bat");

        NotificationBell bell = new NotificationBell(new WorldManager().getNotificationManager());
        bell.forceUpdate();
        TestClient.waitUntil(() -> bell.getUnreadCount() == 2, 5_000);
        assertEquals("2", bell.getBadgeText());
        assertTrue(bell.hasCriticalNotifications());

        TestClient.open(new NotificationPanelScreen(null, bell));
        String panel = TestClient.render();
        assertTrue(panel.contains("Notifications (2 unread)"), panel);
        assertTrue(panel.contains("World quarantined: Sneaky Base") && panel.contains("Scan complete: Quiet Valley"), panel);

        // newest first: the quarantine notice is the first row; clicking it marks it read
        String first = bell.getNotifications().get(0).getId();
        pointAndClick(427, 60);
        assertEquals(1, bell.getUnreadCount());
        assertFalse(bell.hasCriticalNotifications());
        assertTrue(TestClient.render().contains("Notifications (1 unread)"));
        TestClient.waitUntil(() -> row("world_notifications", first).get("read").getAsBoolean(), 5_000);

        var markAll = TestClient.widget("Mark All Read");
        pointAndClick(markAll.method_46426() + 5, markAll.method_46427() + 5);
        assertEquals(0, bell.getUnreadCount());
        assertFalse(bell.shouldShowBadge());
        String after = TestClient.render();
        assertFalse(after.contains("unread") || after.contains("Mark All Read"), after);
        String user = TunnelConfig.getInstance().getSupabaseUserId();
        TestClient.waitUntil(() -> backend.rows("world_notifications").stream()
            .filter(n -> user.equals(n.get("user_id").getAsString())).allMatch(n -> n.get("read").getAsBoolean()), 5_000);
    }
}
