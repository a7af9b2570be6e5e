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
import org.braretec.tunnelyrefab.ui.screens.MyWorldsScreen;
import org.braretec.tunnelyrefab.ui.screens.NotificationPanelScreen;
import org.braretec.tunnelyrefab.ui.screens.ScanReportScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.ui.screens.WarningPopupScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldBrowserScreen;
import org.braretec.tunnelyrefab.worlds.TestWorlds;
import org.braretec.tunnelyrefab.worlds.WorldCompressorGzip;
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
        // Called for its effect, so the client exists before any test opens a screen.
        TestEnv.client();
    }

    /** Calls the backend as the signed-in player. */
    private static com.google.gson.JsonElement call(String method, String path, String body) throws Exception {
        // Prefer return=representation makes the REST endpoint answer with the written rows, which
        // world() reads the new id from.
        HttpRequest request = HttpRequest.newBuilder(URI.create(backend.supabaseUrl() + path))
            .header("apikey", backend.anonKey()).header("Content-Type", "application/json")
            .header("Prefer", "return=representation")
            .header("Authorization", "Bearer " + TunnelConfig.getInstance().getUserJwtToken())
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or more fails the test with the path and body.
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
        // Every extra file gets the same short content; its parent folder must already exist in
        // the made world, as Files.writeString creates none.
        for (String f : extraFiles) Files.writeString(folder.resolve(f), "@echo off");
        Path archive = tmp.resolve(name + ".tar.gz");
        assertTrue(WorldCompressorGzip.compress(folder, archive, (p, m) -> {}).isSuccess());
        // A random key per archive, so uploads of worlds with the same name don't overwrite each
        // other.
        String key = "worlds/" + UUID.randomUUID() + ".tar.gz";
        // The upload's response is neither read nor checked.
        HTTP.send(HttpRequest.newBuilder(URI.create(backend.supabaseUrl() + "/storage/v1/object/" + key))
            .header("apikey", backend.anonKey()).header("Authorization", "Bearer " + token)
            .POST(HttpRequest.BodyPublishers.ofFile(archive)).build(), HttpResponse.BodyHandlers.discarding());
        JsonObject row = new JsonObject();
        row.addProperty("name", name);
        row.addProperty("author_id", TunnelConfig.getInstance().getSupabaseUserId());
        row.addProperty("file_url", backend.supabaseUrl() + "/storage/v1/object/public/" + key);
        row.addProperty("file_size", Files.size(archive));
        // The insert answers with an array of the inserted rows; the id is taken from the first.
        String id = ((JsonArray) call("POST", "/rest/v1/worlds", row.toString())).get(0).getAsJsonObject().get("id").getAsString();
        // Starts the backend scan; only the HTTP status of the call is checked.
        call("POST", "/functions/v1/scan-world", "{\"world_id\":\"" + id + "\"}");
        return id;
    }

    /** The hue (degrees) of the popup's warning sign: that of its brightest pixel. */
    private static int warningSignHue() {
        TestClient.render();
        var image = TestClient.image();
        int best = 0, bestSum = -1;
        // A 55 by 16 pixel area, x 400 to 454 and y 56 to 71; on ties the first brightest pixel
        // wins, as the comparison is strict.
        for (int x = 400; x < 455; x++) {
            for (int y = 56; y < 72; y++) {
                int c = image.getRGB(x, y), sum = (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
                if (sum > bestSum) { best = c; bestSum = sum; }
            }
        }
        // Hue comes back in 0 to 1; times 360, and the modulo turns 360 into 0. Example: orange
        // (255, 170, 0) gives 170/255/6 = 0.111, so 40.
        return Math.round(java.awt.Color.RGBtoHSB(best >> 16 & 255, best >> 8 & 255, best & 255, null)[0] * 360) % 360;
    }

    /** Searches the browser for one world; its row is the first, its Download button at (352, 142). */
    private static void search(String name) {
        TestClient.waitForText("Loaded"); // a search is ignored while the list loads
        TestClient.press("Search worlds...");
        TestClient.key(TestClient.BACKSPACE);
        TestClient.type(name);
        TestClient.press("🔍");
        // Passes only if exactly one world matches, so each world name must be used by no other
        // test.
        TestClient.waitForText("Found 1 worlds");
    }

    @Test
    void downloadGoesOnWhenCleanAsksWhileScanningAndIsBlockedWhenInfected() throws Exception {
        TestEnv.signUp(null);
        String clean = world("Scanjob Meadow");
        String scanning = world("Scanjob Pending");
        // Put back to scanning after the scan, so the browser sees a world still being scanned.
        call("PATCH", "/rest/v1/worlds?id=eq." + scanning, "{\"scan_status\":\"scanning\"}");
        String infected = world("Scanjob Seed", "data/setup.exe");
        WorldBrowserScreen browser = new WorldBrowserScreen(null);
        TestClient.open(browser);
        TestClient.waitForText("Loaded");

        // clean: straight to the download, which completes and returns to the browser
        search("Scanjob Meadow");
        assertTrue(TestClient.render().contains("✓ Safe"));
        // The Download button of the first row.
        TestClient.pointAndClick(352, 142);
        assertInstanceOf(DownloadProgressScreen.class, TestClient.screen());
        // The download ends by going back to this same browser instance, within 15 s.
        TestClient.waitUntil(() -> TestClient.screen() == browser, 15_000);

        // still scanning: asked first, OK goes on
        search("Scanjob Pending");
        assertTrue(TestClient.render().contains("⏳ Scanning"));
        TestClient.pointAndClick(352, 142);
        assertInstanceOf(WarningPopupScreen.class, TestClient.screen());
        assertTrue(TestClient.render().contains("Security Scan In Progress"));
        // Accepts a hue of 32 to 48.
        assertEquals(40, warningSignHue(), 8, "orange popup");
        TestClient.press("OK");
        assertInstanceOf(DownloadProgressScreen.class, TestClient.screen());
        TestClient.waitUntil(() -> TestClient.screen() == browser, 15_000);

        // infected: blocked, and OK leads back, not on
        search("Scanjob Seed");
        assertTrue(TestClient.render().contains("⚠ Blocked"));
        TestClient.pointAndClick(352, 142);
        assertTrue(TestClient.render().contains("Download Blocked"));
        // Accepts 0 to 8 only; the delta is not taken round the circle, so a hue of 355 does not
        // pass.
        assertEquals(0, warningSignHue(), 8, "red popup");
        TestClient.press("OK");
        // OK on a blocked world goes back to the browser and starts no download.
        assertSame(browser, TestClient.screen());
        // Only the two downloads that went ahead counted: the blocked world stays at 0.
        assertEquals(0, backend.rows("worlds", "id", infected).get(0).get("download_count").getAsInt());
        assertEquals(1, backend.rows("worlds", "id", clean).get(0).get("download_count").getAsInt());
        assertEquals(1, backend.rows("worlds", "id", scanning).get(0).get("download_count").getAsInt());
    }

    @Test
    void myWorldsShowsScanStatusRescansAndReportDeletesAQuarantinedWorld() throws Exception {
        TestEnv.signUp(null);
        String keep = world("Scanjob Keep");
        String tainted = world("Scanjob Tainted", "data/setup.exe");
        MyWorldsScreen myWorlds = new MyWorldsScreen(null);
        TestClient.open(myWorlds);
        // Holds only if this player owns no worlds but the two made above.
        TestClient.waitForText("Loaded 2 worlds");
        String list = TestClient.render();
        assertTrue(list.contains("🔒 ⚠ Quarantined [Critical]") && list.contains("✓ Clean"), list);

        // newest first: Tainted is the first row, Keep the second; buttons View, Re-scan, Report, ...
        TestClient.pointAndClick(262 + 65, 197);
        TestClient.waitForText("Scan triggered");
        // Keep's first scan left one notification; a second shows the re-scan clicked above
        // (second row, second button) has ended.
        TestClient.waitUntil(() -> backend.rows("world_notifications", "world_id", keep).size() == 2, 5_000);

        // Third button, Report, of the first row, Tainted.
        TestClient.pointAndClick(262 + 130, 122);
        assertInstanceOf(ScanReportScreen.class, TestClient.screen());
        String report = TestClient.render();
        assertTrue(report.contains("World: Scanjob Tainted") && report.contains("Threat Level: Critical")
            && report.contains("Status: ⚠ Quarantined") && report.contains("Files scanned: 5"), report);
        assertTrue(report.contains("data/setup.exe: Executable file (.exe) does not belong in a world"), report);

        TestClient.press("Delete World");
        assertTrue(TestClient.render().contains("Delete Quarantined World?"));
        TestClient.press("OK");
        TestClient.waitForScreen(MyWorldsScreen.class);
        TestClient.waitForText("Loaded 1 worlds");
        assertFalse(TestClient.render().contains("Scanjob Tainted"));
        // The row stays in the table and only gains deleted_at.
        assertTrue(backend.rows("worlds", "id", tainted).get(0).has("deleted_at"));

        // a report whose lines wrap scrolls down to its last section, in blue
        String crowded = world("Scanjob Crowded", java.util.stream.IntStream.range(0, 14)
            .mapToObj(i -> "data/spare copy " + i + " of the old castle build we made.exe").toArray(String[]::new));
        // Opened straight from WorldManager's info rather than through the list, since only the
        // report's scrolling is checked here.
        TestClient.open(new ScanReportScreen(myWorlds, new org.braretec.tunnelyrefab.worlds.WorldManager().getWorldInfo(crowded)));
        // Forty notches, each followed by a frame.
        for (int i = 0; i < 40; i++) {
            TestClient.client().field_1729.onScroll(-1);
            TestClient.render();
        }
        var image = TestClient.image();
        // Scans rows 40 to 419 of the 854-pixel-wide frame: p % 854 is x and p / 854 is y, so p =
        // 40 * 854 is (0, 40). The colour must match exactly, alpha included.
        assertTrue(java.util.stream.IntStream.range(40 * 854, 420 * 854).anyMatch(p -> image.getRGB(p % 854, p / 854) == 0xFF55AAFF));
    }

    @Test
    void bellOnTheMainMenuCountsEndedScansAndThePanelMarksThemRead() throws Exception {
        TestEnv.signUp("Notified");
        world("Scanjob Valley");
        world("Scanjob Base", "data/run.bat");

        TestClient.open(new TunnelyMainScreen(null));
        // Hovering the bell shows its tooltip, which is where the unread count is read.
        TestClient.client().field_1729.onMove(830, 20);                          // over the bell
        TestClient.waitForText("2 unread notifications");
        TestClient.pointAndClick(830, 20);
        TestClient.waitForScreen(NotificationPanelScreen.class);
        String panel = TestClient.render();
        assertTrue(panel.contains("Notifications (2 unread)"), panel);
        assertTrue(panel.contains("World quarantined: Scanjob Base") && panel.contains("Scan complete: Scanjob Valley"), panel);

        // newest first: the quarantine notice is the first row; clicking it marks it read
        TestClient.pointAndClick(427, 60);
        assertTrue(TestClient.render().contains("Notifications (1 unread)"));
        String user = TunnelConfig.getInstance().getSupabaseUserId();
        // Marking read reaches the backend in the background, so it is awaited.
        TestClient.waitUntil(() -> backend.rows("world_notifications", "user_id", user).stream()
            .anyMatch(n -> n.get("read").getAsBoolean()), 5_000);

        TestClient.press("Mark All Read");
        String after = TestClient.render();
        assertFalse(after.contains("unread") || after.contains("Mark All Read"), after);
        TestClient.press("Close");
        // Moved again so the bell's tooltip is drawn anew on the main menu after the panel closes.
        TestClient.client().field_1729.onMove(830, 20);
        TestClient.waitForText("No new notifications");
        TestClient.waitUntil(() -> backend.rows("world_notifications", "user_id", user).stream()
            .allMatch(n -> n.get("read").getAsBoolean()), 5_000);
    }
}
