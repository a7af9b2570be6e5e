/*
 * Exercises the world download screens end to end against one uploaded test world. It covers a
 * download into saves, pausing and resuming from the paused list, deleting a paused entry,
 * cancelling, the bandwidth limit, and resuming at the byte level through
 * ResumableDownloadManager. The world is uploaded in uploadAWorld and shared by all the tests.
 * removeWorlds deletes each saves folder whose name starts with the world's name with spaces
 * underscored. Results are read from the screen texts, such as the path after World saved to:, and
 * from WorldManager's counts. The bandwidth limit sits in the shared config, and the tests that
 * slow it set it back to 0 afterwards.
 */
package org.braretec.tunnelyrefab.worlds;

import static org.braretec.tunnelyrefab.worlds.WorldsKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_339;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.TestEnv;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.DownloadProgressScreen;
import org.braretec.tunnelyrefab.ui.screens.DownloadSettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.PausedDownloadsScreen;
import org.braretec.tunnelyrefab.ui.screens.WarningPopupScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.TestClient;

/**
 * Downloading community worlds on the download screens: download, pause/resume/cancel, bandwidth limit
 */
class WorldDownloadJobsTest {
    /**
     * \S+ stops at the first whitespace, so it captures just the path token.
     */
    private static final Pattern SAVED_TO = Pattern.compile("World saved to: (\\S+)");
    private static Path source;
    private static WorldInfo world;

    @BeforeAll
    static void uploadAWorld() throws Exception {
        TestEnv.signUp("Alex");
        // Two chunks, at indexes 0 and 5, with InhabitedTime 40 and 0.
        source = makeWorld("dl", Map.of(0, 40L, 5, 0L));
        byte[] noise = new byte[400 * 1024];
        // The fixed seed gives the same 400 KB on every run.
        new Random(7).nextBytes(noise);
        Files.write(source.resolve("data/noise.dat"), noise);  // doesn't compress: the archive stays ~400 KB
        world = upload(source, "Download Me " + source.getFileName().toString().substring(3), true);
        assertEquals("clean", world.getScanStatus());
    }

    @AfterAll
    static void removeWorlds() throws Exception {
        // Downloads land in saves under the name with spaces underscored, plus a suffix when that
        // name is taken, so a prefix match catches all of them.
        String saved = world.getName().replace(' ', '_');
        try (var saves = Files.list(Path.of("saves"))) {
            for (Path p : saves.filter(p -> p.getFileName().toString().startsWith(saved)).toList()) TestWorlds.delete(p);
        }
        TestWorlds.delete(source);
    }

    /** The folder the progress screen says the world went to, once it says the download is complete */
    private static Path awaitDownloaded() {
        // The saved line is read only once the completion text shows.
        TestClient.waitForText("Download complete!");
        Matcher m = SAVED_TO.matcher(String.join("\n", texts()));
        assertTrue(m.find());
        // The printed path is relative to saves.
        return Path.of("saves", m.group(1));
    }

    @Test
    void downloadIntoSavesUnderAFreeName() throws Exception {
        // 0 means no limit, the same value the Unlimited button sets.
        config().setDownloadBandwidthLimit(0);
        Path taken = Path.of("saves", world.getName().replace(' ', '_'));
        // Occupying the plain name forces the download to pick another one.
        Files.createDirectories(taken);
        class_437 home = home();
        int downloads = new WorldManager().getWorldInfo(world.getId()).getDownloadCount();
        int paused = new WorldManager().listPausedDownloads().size();

        open(new DownloadProgressScreen(home, world));
        // Resizing mid-download re-runs the screen's setup; the count rising by exactly one below
        // shows the download did not start twice.
        screen().method_25410(client(), 854, 480);  // the window is resized: init runs again
        Path saved = awaitDownloaded();

        assertNotEquals(taken, saved);
        assertTrue(saved.getFileName().toString().startsWith(taken.getFileName() + "_"));
        // The extracted files match the source byte for byte, compared by hash per path.
        assertEquals(TestWorlds.tree(source), TestWorlds.tree(saved));
        assertEquals(downloads + 1, new WorldManager().getWorldInfo(world.getId()).getDownloadCount());
        await(() -> screen() == home);
        // A finished download leaves no paused entry behind.
        assertEquals(paused, new WorldManager().listPausedDownloads().size());
    }

    @Test
    void pauseResumeDeleteAndCancel() throws Exception {
        class_437 home = home();
        pauseADownload(home);

        config().setDownloadBandwidthLimit(0);
        open(new PausedDownloadsScreen(home));
        // Resume switches straight to the progress screen for the paused transfer.
        clickEntryButton(world.getName(), "Resume");
        assertTrue(screen() instanceof DownloadProgressScreen);
        assertEquals(TestWorlds.tree(source), TestWorlds.tree(awaitDownloaded()));
        await(() -> screen() == home);

        // a second paused download is deleted from the list, its files with it
        pauseADownload(home);
        int paused = new WorldManager().listPausedDownloads().size();
        open(new PausedDownloadsScreen(home));
        assertTrue(shows(world.getName()));
        clickEntryButton(world.getName(), "Delete");
        // Delete asks for confirmation first, and OK confirms it.
        assertInstanceOf(WarningPopupScreen.class, screen());
        click("OK");
        assertFalse(shows(world.getName()));
        // Exactly one paused entry has gone.
        assertEquals(paused - 1, new WorldManager().listPausedDownloads().size());

        // Resume hovered, then the list scrolls under the still pointer: a click there hits no button
        List<Path> parts = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Path part = Files.createTempFile("world_download_", ".tar.gz.part");
            // Six extra paused states, each with an empty temp part file, give the list enough
            // rows to scroll.
            new DownloadState(world.getId(), "Scrolled", world.getFileUrl(), part.toString(), part + ".state", "unused").save();
            parts.add(part);
        }
        open(new PausedDownloadsScreen(home));
        // By clickEntryButton's formula the first entry's Resume sits at x 427 + 70 + 30 = 527 and
        // y 50 + 12 = 62.
        clickAfterScroll(527, 62);
        assertInstanceOf(PausedDownloadsScreen.class, screen());
        // Removes the extra entries so later listings count only real ones.
        for (Path part : parts) {
            Files.delete(part);
            Files.delete(Path.of(part + ".state"));
        }

        // cancel on the progress screen: back to the parent, the transfer stops and its files go
        DownloadProgressScreen cancelled = new DownloadProgressScreen(home, world);
        open(cancelled);
        TestClient.waitForText("Downloading...");
        // Read before cancelling so that the stopped transfer can still be inspected afterwards.
        DownloadState state = downloadOf(cancelled);
        click("Cancel");
        // Cancel is confirmed through a popup.
        click("OK");
        assertSame(home, screen());
        long bytes = state.getDownloadedBytes();
        // Half a second with no change in the downloaded bytes shows that the transfer stopped.
        Thread.sleep(500);
        assertEquals(bytes, state.getDownloadedBytes());
        assertFalse(Files.exists(Path.of(state.getTempFilePath())));
        assertFalse(Files.exists(Path.of(state.getStateFilePath())));
        config().setDownloadBandwidthLimit(0);
    }

    /** Starts a download slow enough to pause in the middle, and pauses it: back to the parent */
    private static void pauseADownload(class_437 home) {
        // At 100 KB/s the roughly 400 KB archive takes seconds, which leaves time to click Pause
        // mid-transfer.
        config().setDownloadBandwidthLimit(100 * 1024);
        open(new DownloadProgressScreen(home, world));
        TestClient.waitForText("Downloading...");
        click("Pause");
        await(() -> screen() == home);
    }

    private static DownloadState downloadOf(DownloadProgressScreen screen) throws Exception {
        // Reads the screen's private worldManager field to reach its current download state.
        java.lang.reflect.Field manager = DownloadProgressScreen.class.getDeclaredField("worldManager");
        manager.setAccessible(true);
        return ((WorldManager) manager.get(screen)).getCurrentDownloadState();
    }

    /** Paused entries are drawn 70 px apart from y 50, each name before its own buttons */
    private static void clickEntryButton(String worldName, String button) {
        // The number of Resume labels drawn before the name is the entry's row index, since each
        // name comes before its own buttons.
        int index = 0;
        for (String t : texts()) {
            if (t.equals(worldName)) break;
            if (t.contains("Resume")) index++;
        }
        // From the centre 427, adding 70 reaches the button column, then 30 more for Resume or 95
        // for Delete, which puts Resume at 527 and Delete at 592.
        int x = 854 / 2 + 200 - 130 + (button.equals("Resume") ? 30 : 95);
        // For the third entry, index 2, this clicks at y 50 + 140 + 12 = 202.
        TestClient.pointAndClick(x, 50 + index * 70 + 12);
    }

    @Test
    void bandwidthLimitFromSettingsAndProgressScreen() throws Exception {
        class_437 home = home();
        open(new DownloadSettingsScreen(home));
        click("500 KB/s");
        // Each setting is checked through a fresh TunnelConfig.load rather than the in-memory
        // instance.
        assertEquals(500 * 1024, TunnelConfig.load().getDownloadBandwidthLimit());
        class_339 slider = widget("500.0 KB/s");
        TestClient.pointAndClick(slider.method_46426() + slider.method_25368() / 2, slider.method_46427() + 10);  // half of 10 MB/s
        // Clicking the middle should give 5 MB, and a 64 KB difference either way is allowed.
        assertEquals(5 * 1024 * 1024, TunnelConfig.load().getDownloadBandwidthLimit(), 64 * 1024);
        click("100 KB/s");
        assertEquals(100 * 1024, TunnelConfig.load().getDownloadBandwidthLimit());

        // the transfer keeps to the limit, and a new limit from the progress screen applies to it at once
        open(new DownloadProgressScreen(home, world));
        long start = System.currentTimeMillis();
        TestClient.waitForText("Downloading...");
        Thread.sleep(700);
        double kb = downloadedKb(), seconds = (System.currentTimeMillis() - start) / 1000.0;
        // At 100 KB/s, more than 50 KB must have arrived and no more than 100 KB plus 100 KB per
        // elapsed second plus 16 KB; after 1.2 s that cap is 236 KB.
        assertTrue(kb > 50 && kb < 100 + 100 * seconds + 16, kb + " KB in " + seconds + " s");
        click("Unlimited");
        assertEquals(0, TunnelConfig.load().getDownloadBandwidthLimit());
        long unlimited = System.currentTimeMillis();
        awaitDownloaded();
        // The rest must finish within 1.5 s of switching to Unlimited, which holds only if the
        // running transfer took up the new limit.
        assertTrue(System.currentTimeMillis() - unlimited < 1500, "the new limit didn't reach the transfer");
        await(() -> screen() == home);
    }

    /** The progress screen's "downloaded / total" line */
    private static double downloadedKb() {
        Pattern bytes = Pattern.compile("^([\\d.]+) (B|KB) / ");
        for (String t : texts()) {
            Matcher m = bytes.matcher(t);
            // A byte count is divided by 1024 to give KB; a line in any other unit does not match
            // the pattern.
            if (m.find()) return Double.parseDouble(m.group(1)) / (m.group(2).equals("B") ? 1024 : 1);
        }
        throw new AssertionError("no progress line");
    }

    @Test
    void resumeContinuesFromTheSavedByte() throws Exception {
        // Fetches the whole archive so that the expected bytes are known.
        byte[] archive = bytes(world.getFileUrl());
        // Treats the first third as already written before the pause.
        int saved = archive.length / 3;
        byte[] head = new byte[saved];
        Arrays.fill(head, (byte) 'x');  // what the paused download had written: kept as it is
        Path part = Files.createTempFile("world_download_", ".tar.gz.part");
        Files.write(part, head);
        DownloadState state = new DownloadState(world.getId(), world.getName(), world.getFileUrl(),
            part.toString(), part + ".state", "unused");
        state.setTotalBytes(archive.length);
        state.setDownloadedBytes(saved);
        state.setPaused(true);
        state.save();

        ResumableDownloadManager manager = new ResumableDownloadManager(0);
        ResumableDownloadManager.DownloadResult result = manager.resumeDownload(Path.of(part + ".state"), null);

        // The manager takes the URL, the part path and the offset from the saved state file alone.
        assertTrue(result.isSuccess(), result.getMessage());
        byte[] got = Files.readAllBytes(part);
        assertEquals(archive.length, got.length);
        // The first third is untouched, so the resume appended rather than rewrote.
        assertArrayEquals(head, Arrays.copyOf(got, saved));
        // The rest equals the archive from byte saved onward, so the request started at that
        // offset.
        assertArrayEquals(Arrays.copyOfRange(archive, saved, archive.length), Arrays.copyOfRange(got, saved, got.length));

        // a server that ignores the range sends the whole file: the download starts over from its first byte
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with 200 and the whole archive, never a partial response.
        whole.createContext("/", ex -> { ex.sendResponseHeaders(200, archive.length); ex.getResponseBody().write(archive); ex.close(); });
        whole.start();
        // Resets the part file to the saved third of x bytes.
        Files.write(part, head);
        // Points the saved state at the local server, whose port was picked freely because 0 was
        // given when it was created.
        state.setFileUrl("http://127.0.0.1:" + whole.getAddress().getPort() + "/world.tar.gz");
        state.save();
        result = manager.resumeDownload(Path.of(part + ".state"), null);
        whole.stop(0);
        assertTrue(result.isSuccess(), result.getMessage());
        // The file now equals the whole archive, with the x bytes overwritten.
        assertArrayEquals(archive, Files.readAllBytes(part));
        Files.delete(part);
        manager.getCurrentDownload().cleanup();
    }
}
