/*
 * Drives the mod's world screens end to end on the headless client against the TestEnv backend.
 * Each test signs up a user first, makes its worlds in saves/ and records them for removal after
 * all tests. It then clicks labels or fixed pixel positions, waits on rendered text, and reads the
 * resulting backend rows through row(). Worlds are uploaded and rated through WorldManager where
 * the screen itself is not under test. Some rows are inserted straight over REST, so lists can be
 * filled without archives.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.braretec.tunnelyrefab.worlds.WorldsKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_437;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.ui.screens.MyWorldsScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldBrowserScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldDetailsScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldEditScreen;
import org.braretec.tunnelyrefab.ui.screens.WorldUpdateScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.host.TestClient;

/**
 * Sharing worlds on the world screens: upload, browse and search, details with rating and comments, my worlds
 */
class WorldShareJobsTest {
    /**
     * The worlds live in saves/, outside JUnit's temporary directory, so they are kept here and
     * deleted once all tests have run.
     */
    private static final List<Path> made = new java.util.ArrayList<>();

    @AfterAll
    static void removeWorlds() throws Exception {
        for (Path p : made) TestWorlds.delete(p);
    }

    private static Path world(String prefix, Map<Integer, Long> chunks) throws Exception {
        Path p = makeWorld(prefix, chunks);
        made.add(p);
        return p;
    }

    /**
     * Returns the first row whose column equals the value, or null when there are none.
     */
    private static JsonObject row(String table, String column, String value) {
        List<JsonObject> rows = TestEnv.backend().rows(table, column, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Clicks the upload screen's world button until it shows the folder, then scans that world */
    private static void pickWorld(String folder) {
        // Each click on the button at (427, 45) offers the next world. The loop stops after 200
        // clicks so that a world missing from saves/ fails the test instead of hanging it.
        for (int i = 0; !isSelected(folder); i++) {
            assertTrue(i < 200, "world " + folder + " not offered");
            TestClient.pointAndClick(427, 45);
            // Waits for any scan that is running to end before clicking again.
            await(() -> !shows("Scanning world"));
        }
        click("Scan World");
        await(() -> !shows("Scanning world"));
    }

    private static boolean isSelected(String folder) {
        try {
            // The folder counts as selected when its widget's method_46427 gives 35. A label that
            // is not on screen makes widget throw an AssertionError, which is read as not
            // selected.
            return TestClient.widget(folder).method_46427() == 35;
        } catch (AssertionError e) {
            return false;
        }
    }

    @Test
    void uploadFromTheUploadScreen() throws Exception {
        String user = TestEnv.signUp("Builder").id();
        Path blocked = world("bad", Map.of(0, 3L));
        Files.writeString(blocked.resolve("data/install.bat"), "format c:");
        Path good = world("up", Map.of(0, 0L, 1, 90L, 2, 0L));
        String name = "Upload " + good.getFileName();
        class_437 home = home();
        open(new org.braretec.tunnelyrefab.ui.screens.WorldUploadScreen(home));

        // a world holding a file that can run is refused
        pickWorld(blocked.getFileName().toString());
        // Only install.bat was added to the blocked world, so exactly one file is reported.
        assertTrue(shows("Security issues found: 1 blocked files") && shows("data/install.bat"));
        click("Upload");
        TestClient.waitForText("World has security issues, cannot upload");

        // the world picked while a scan runs gets its own result, not the last world's
        click("Scan World");
        // Another world is picked while the scan started just before is still running. That
        // world's result must replace the blocked one.
        TestClient.clickAt(427, 45);
        await(() -> !shows("Scanning world"));
        assertFalse(shows("data/install.bat"));

        // an empty name is refused
        pickWorld(good.getFileName().toString());
        // The good world holds the same four files as the one-chunk world in WorldRulesTest.
        assertTrue(shows("Scan complete: Safe (4 files"));
        assertEquals(2, texts().stream().filter(good.getFileName().toString()::equals).count(), "button and name show the world");
        click("Name");
        TestClient.key(269);  // End
        // The prefilled name is the folder name, "up-" plus eight characters, so 40 backspaces
        // after End clear it.
        for (int i = 0; i < 40; i++) TestClient.key(TestClient.BACKSPACE);
        click("Upload");
        TestClient.waitForText("Please enter a world name");

        type("Name", name);
        type("Description 1", "Castle on a hill");
        // One click on the button showing survival leaves the stored type as creative.
        click("survival");
        type("Tag", "castle");
        click("+");
        // Clicking Public turns the button into Private, and clicking again restores it, so the
        // row is public.
        click("Public");
        assertNotNull(TestClient.widget("Private"));
        click("Private");
        click("Upload");
        TestClient.waitForText("World uploaded successfully!");

        JsonObject row = row("worlds", "name", name);
        assertNotNull(row);
        assertEquals(user, row.get("author_id").getAsString());
        assertEquals("Builder", row.get("author_username").getAsString());
        assertEquals("creative", row.get("world_type").getAsString());
        assertEquals("[\"castle\"]", row.get("tags").toString());
        assertTrue(row.get("is_public").getAsBoolean());
        assertTrue(row.get("description").getAsString().startsWith("Castle on a hill"));
        assertEquals(200, status(row.get("screenshot_url").getAsString()));

        // the archive holds the world without its uninhabited chunks, and the scan was asked for
        Path archive = Files.createTempFile("upload", ".tar.gz");
        Files.write(archive, bytes(row.get("file_url").getAsString()));
        Path unpacked = Files.createTempDirectory("upload");
        assertTrue(WorldCompressorGzip.decompress(archive, unpacked, null).isSuccess());
        assertEquals(java.util.Set.of(1), TestWorlds.chunksIn(unpacked.resolve("region/r.0.0.mca")));
        assertEquals(java.util.Set.of(0, 1, 2), TestWorlds.chunksIn(good.resolve("region/r.0.0.mca")));
        // The server-side scan status must reach clean on its own, so the test polls the row.
        await(() -> "clean".equals(row("worlds", "name", name).get("scan_status").getAsString()));
        // After a successful upload the screen moves to the world browser.
        TestClient.waitForScreen(WorldBrowserScreen.class);
        TestWorlds.delete(unpacked);
        Files.delete(archive);
    }

    @Test
    void browseAndSearchPageByPageWithThumbnails() throws Exception {
        TestEnv.signUp("Browser");
        String tag = UUID.randomUUID().toString().substring(0, 6);
        WorldInfo pictured = upload(world("br", Map.of(0, 1L)), "Pictured " + tag, true);
        // With 21 worlds listed newest first and 20 shown per page, the uploaded world falls onto
        // page 2.
        for (int i = 0; i < 20; i++) insertWorld("Filler " + tag + " " + i);

        WorldBrowserScreen browser = new WorldBrowserScreen(home());
        open(browser);
        TestClient.waitForText("Loaded 20 worlds");
        assertTrue(shows("Filler " + tag + " 19") && !shows("Pictured " + tag));

        // the second row's View Details hovered, then the list scrolls under the still pointer: no button there
        clickAfterScroll(272, 227);
        assertSame(browser, screen());
        TestClient.press("My Worlds");  // over the fifth row's Download, hidden below the list
        assertInstanceOf(MyWorldsScreen.class, screen());
        open(browser);
        TestClient.waitForText("Loaded 20 worlds");
        click("Next");
        TestClient.waitForText("Page 2");
        TestClient.waitForText("Pictured " + tag);
        await(() -> ImageLoader.isImageLoaded(pictured.getScreenshotUrl()));
        TestClient.render();
        // Thumbnails are drawn at (232, 80). A point 16 pixels into both axes falls on the test
        // image's green square.
        assertEquals(0xFF00FF00, TestClient.image().getRGB(232 + 16, 80 + 16), "the icon's green square");
        List<String> copies = java.util.stream.IntStream.range(0, 600).mapToObj(i -> pictured.getScreenshotUrl() + "?copy=" + i).toList();
        copies.forEach(ImageLoader::loadImage);  // thumbnails that finish loading together are all kept
        await(() -> copies.stream().allMatch(ImageLoader::isImageLoaded));
        click("Previous");
        TestClient.waitForText("Filler " + tag + " 19");

        // The lower-case query still finds "Pictured", so search ignores case.
        type("Search worlds...", "pictured " + tag);
        TestClient.key(TestClient.ENTER);
        TestClient.waitForText("Found 1 worlds");
        assertTrue(shows("Pictured " + tag) && !shows("Filler " + tag));
    }

    /**
     * Adds a world row directly over the Supabase REST API with the signed-in user's token,
     * skipping upload and scan. Its file_url of "none" means there is no archive to download.
     */
    private static void insertWorld(String name) throws Exception {
        JsonObject w = new JsonObject();
        w.addProperty("name", name);
        w.addProperty("author_id", config().getSupabaseUserId());
        w.addProperty("file_url", "none");
        w.addProperty("scan_status", "clean");
        Request request = new Request.Builder().url(config().getSupabaseUrl() + "/rest/v1/worlds")
            .post(RequestBody.create(w.toString(), MediaType.parse("application/json")))
            .header("apikey", config().getSupabaseAnonKey())
            .header("Authorization", "Bearer " + config().getUserJwtToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    private static int status(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.code();
        }
    }

    @Test
    void detailsRatingAndComments() throws Exception {
        TestEnv.signUp("Critic");
        WorldInfo world = upload(world("cr", Map.of(0, 1L)), "Rated " + UUID.randomUUID(), true);
        open(new WorldDetailsScreen(home(), world));
        TestClient.waitForText("No comments yet");

        // The stars start at x 427 - 60 and sit 25 apart. Adding 10 lands inside one, so the
        // fourth is at 427 - 60 + 75 + 10 = 452 and y 455.
        TestClient.pointAndClick(427 - 60 + 3 * 25 + 10, 480 - 35 + 10);  // the fourth star
        TestClient.waitForText("Rated 4 stars!");
        // Filled stars render as ★, so counting that character gives the rating shown.
        assertEquals(4, TestClient.render().chars().filter(c -> c == '★').count());
        TestClient.pointAndClick(427 - 60 + 25 + 10, 480 - 35 + 10);      // rating again replaces it
        TestClient.waitForText("Rated 2 stars!");
        open(new WorldDetailsScreen(home(), world));     // reopened, the stars show the player's rating
        await(() -> TestClient.render().chars().filter(c -> c == '★').count() == 2);
        JsonObject row = row("worlds", "id", world.getId());
        // Rating twice leaves one rating, so the average is the second value, 2.0.
        assertEquals(1, row.get("rating_count").getAsInt());
        assertEquals(2.0, row.get("rating_avg").getAsDouble());

        type("Write a comment...", "What a damn lovely hill castle");
        click("Post");
        TestClient.waitForText("Comment posted successfully!");
        TestClient.waitForText("What a **** lovely hill castle");
        assertTrue(shows("Critic • just now"));
        JsonObject comment = row("world_comments", "world_id", world.getId());
        // The mild word is stored on the comment row along with a moderation reason.
        assertEquals("[\"damn\"]", comment.get("flagged_words").toString());
        assertTrue(comment.has("moderation_reason"));

        type("Write a comment...", "bitch castle");
        click("Post");
        TestClient.waitForText("Comment contains inappropriate content");
        // The refused comment never reaches the backend, so the first comment stays the only row.
        assertEquals(1, TestEnv.backend().rows("world_comments", "world_id", world.getId()).size());

        // with more comments than the box holds, scrolling the page down reaches the first one posted
        for (int i = 0; i < 7; i++) assertTrue(new WorldManager().postComment(world.getId(), "Nice bridge " + i).isSuccess());
        open(new WorldDetailsScreen(home(), world));
        TestClient.waitForText("Comments (8)");
        assertFalse(shows("What a **** lovely hill castle"));
        for (int i = 0; i < 40; i++) {
            TestClient.client().field_1729.onScroll(-1);
            TestClient.render();
        }
        assertTrue(shows("What a **** lovely hill castle"));
    }

    @Test
    void myWorldsListViewUpdateAndDelete() throws Exception {
        TestEnv.signUp("Owner");
        Path local = world("0mine", Map.of(0, 8L));  // listed near the top of saves/
        // The same local folder is uploaded twice: once as a private world and once as a public
        // one.
        WorldInfo first = upload(local, "Mine First", false);
        WorldInfo second = upload(local, "Mine Second", true);
        // The rating of 5 must survive the update further down.
        new WorldManager().rateWorld(first.getId(), 5);
        class_437 home = home();
        MyWorldsScreen mine = new MyWorldsScreen(home);
        open(mine);
        TestClient.waitForText("Loaded 2 worlds");
        assertTrue(shows("Mine First") && shows("Private") && shows("Mine Second"));

        // newest first: Mine Second is row 0 (y 55), Mine First row 1 (y 130); buttons from x 232, 65 apart
        TestClient.pointAndClick(232 + 30, 130 + 58 + 9);
        assertInstanceOf(WorldDetailsScreen.class, screen());
        assertTrue(shows("Mine First"));
        open(mine);
        TestClient.waitForText("Loaded 2 worlds");

        // update the private world from a local folder, keeping its rating
        Files.writeString(local.resolve("data/new.txt"), "more");
        // The fourth button is at 232 + 3 * 65 + 30 = 457 on row 1.
        TestClient.pointAndClick(232 + 3 * 65 + 30, 130 + 58 + 9);  // View, Re-scan, Report, Update
        assertInstanceOf(WorldUpdateScreen.class, screen());
        List<String> folders;
        // The update screen lists saves/ folders sorted by name, 40 pixels apart from y 100. The
        // folder's index gives its row, and an index under 8 keeps it on screen.
        try (var list = Files.list(Path.of("saves"))) {
            folders = list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
        int index = folders.indexOf(local.getFileName().toString());
        assertTrue(index >= 0 && index < 8, folders.toString());
        TestClient.pointAndClick(427, 100 + index * 40 + 10);
        assertTrue(shows("Selected: " + local.getFileName()));
        click("Update World");
        assertInstanceOf(WorldEditScreen.class, screen());
        click("World Name");
        TestClient.key(269);  // End
        TestClient.type(" Again");
        click("Update World");
        TestClient.waitForText("World updated successfully!");
        await(() -> screen() == mine);
        JsonObject row = row("worlds", "id", first.getId());
        assertEquals("Mine First Again", row.get("name").getAsString());
        // A new archive URL with the same rating average shows that the update replaced the file
        // in place.
        assertNotEquals(first.getFileUrl(), row.get("file_url").getAsString());
        assertEquals(5.0, row.get("rating_avg").getAsDouble());

        // delete the public one
        TestClient.waitForText("Loaded 2 worlds");
        // The fifth button, Delete, on row 0 is at x 232 + 4 * 65 + 30 = 522, y 122.
        TestClient.pointAndClick(232 + 4 * 65 + 30, 55 + 58 + 9);
        TestClient.waitForText("Loaded 1 worlds");
        assertFalse(shows("Mine Second"));
        // Deleting sets deleted_at on the row rather than removing it, and the public view drops
        // the world.
        assertTrue(row("worlds", "id", second.getId()).has("deleted_at"));
        assertNull(row("public_worlds_view", "id", second.getId()));
        assertEquals(List.of(first.getId()), new WorldManager().getUserWorlds().stream().map(WorldInfo::getId).toList());

        // the first row's View hovered, then the list scrolls under the still pointer: no button there
        for (int i = 0; i < 5; i++) insertWorld("Mine More " + i);
        open(mine);
        TestClient.waitForText("Loaded 6 worlds");
        clickAfterScroll(262, 55 + 58 + 9);
        assertSame(mine, screen());
    }
}
