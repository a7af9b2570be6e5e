package org.braretec.tunnelyrefab.worlds.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_327;

import org.braretec.tunnelyrefab.worlds.NotificationManager;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldNotification;
import org.junit.jupiter.api.Test;

/**
 * The rules under the scan jobs: the download decision, badge and status for each scan state and
 * threat level, and the bell's count as notifications are read
 */
class ScanRulesTest {
    private static final Gson GSON = new Gson();
    private static final class_327 FONT = new class_327();

    private static WorldInfo world(String status, boolean quarantined, String threat) {
        // A null threat makes scan_result JSON null, as for a world not yet scanned.
        String result = threat == null ? "null" : "{\"threat_level\":\"" + threat + "\",\"files_scanned\":3}";
        // A null status writes JSON null, which the table expects to read as Pending.
        return GSON.fromJson("{\"name\":\"W\",\"scan_status\":" + (status == null ? "null" : "\"" + status + "\"")
            + ",\"is_quarantined\":" + quarantined + ",\"scan_result\":" + result + "}", WorldInfo.class);
    }

    @Test
    void decisionBadgeAndStatusForEachScanStateAndThreat() {
        // status, quarantined, threat | decision, badge, status text, icon, colour, re-scan, report
        Object[][] rows = {
            {"clean", false, "none", "go", "\u2713 Safe", "\u2713 Clean", "", ScanStatusColors.CLEAN, true, true},
            {"clean", false, "low", "ask", "\u26a0 Caution", "\u2713 Clean [Low]", "\u26a0", ScanStatusColors.PENDING, true, true},
            {"clean", false, "medium", "ask", "\u26a0 Caution", "\u2713 Clean [Medium]", "\u26a0", ScanStatusColors.FAILED, true, true},
            {"clean", false, "high", "block", "\u26a0 Blocked", "\u2713 Clean [High]", "\u26a0", ScanStatusColors.INFECTED, true, true},
            {"clean", false, "critical", "block", "\u26a0 Blocked", "\u2713 Clean [Critical]", "\u26a0", ScanStatusColors.INFECTED, true, true},
            {"infected", true, "high", "block", "\u26a0 Blocked", "\u26a0 Quarantined [High]", "\ud83d\udd12", ScanStatusColors.INFECTED, true, true},
            {"infected", false, null, "block", "\u26a0 Blocked", "\u26a0 Quarantined", "\ud83d\udd12", ScanStatusColors.INFECTED, true, false},
            {"clean", true, "none", "block", "\u26a0 Blocked", "\u2713 Clean [None]", "\ud83d\udd12", ScanStatusColors.INFECTED, true, true},
            {"scanning", false, null, "ask", "\u23f3 Scanning", "\u23f3 Scanning...", "", ScanStatusColors.SCANNING, false, false},
            {"pending", false, null, "ask", "\u23f1 Pending", "\u23f1 Pending Scan", "", ScanStatusColors.PENDING, true, false},
            {null, false, null, "ask", "\u23f1 Pending", "\u23f1 Pending Scan", "", ScanStatusColors.PENDING, true, false},
            {"failed", false, "none", "ask", "\u274c Failed", "\u274c Scan Failed", "", ScanStatusColors.FAILED, true, true},
        };
        // Rows to note: is_quarantined alone blocks even a clean scan, and an infected world with
        // no scan_result gets no report button.
        for (Object[] r : rows) {
            WorldInfo w = world((String) r[0], (Boolean) r[1], (String) r[2]);
            String at = r[0] + "/" + r[1] + "/" + r[2];
            DownloadProtection.DownloadCheckResult check = DownloadProtection.checkDownloadSafety(w);
            String decision = check.isBlocked() ? "block" : check.isWarning() ? "ask" : "go";
            assertEquals(r[3], decision, at);
            // A check is never both blocked and a warning.
            assertFalse(check.isBlocked() && check.isWarning(), at);
            // Exactly when the download does not simply go, the check has a title and its message
            // names the world in quotes.
            assertEquals(!"go".equals(decision), !check.getTitle().isEmpty() && check.getMessage().contains("\"W\""), at);
            assertEquals(r[4], WorldBadge.getSecurityBadge(w).text, at);
            // 66 leaves 4 of the badge's 70 pixels around the text.
            assertTrue(FONT.method_1727((String) r[4]) <= 66, "badge text fits its 70 pixels: " + r[4]);
            assertEquals(r[5], ScanStatusRenderer.getStatusText(w, true), at);
            // Without details the status text is the world's own formatted status.
            assertEquals(w.getFormattedScanStatus(), ScanStatusRenderer.getStatusText(w, false), at);
            assertEquals(r[6], ScanStatusRenderer.getWarningIcon(w), at);
            assertEquals(r[7], ScanStatusColors.getStatusColor(w), at);
            assertEquals(r[8], ScanStatusRenderer.shouldShowRescanButton(w), at);
            assertEquals(r[9], ScanStatusRenderer.shouldShowReportButton(w), at);
        }
        assertNull(WorldBadge.getSecurityBadge(null));
    }

    /** A notification service that answers from a list, as the backend would, counting its calls */
    static class ListedNotifications extends NotificationManager {
        final List<String> rows = new ArrayList<>();
        final AtomicInteger fetches = new AtomicInteger();
        final List<String> markedRead = new ArrayList<>();
        /**
         * A latch of 0 lets fetches through; a test swaps in a latch of 1 to hold them. await
         * gives up after 10 s and the fetch goes on. Volatile so the fetching thread sees the
         * swapped latch.
         */
        volatile CountDownLatch hold = new CountDownLatch(0);

        /**
         * No backend is passed; every method the bell uses is overridden.
         */
        ListedNotifications() { super(null, null); }

        @Override
        public List<WorldNotification> getNotifications() {
            fetches.incrementAndGet();
            try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            // Parses the rows anew on each call, so every fetch returns new objects.
            return GSON.fromJson("[" + String.join(",", rows) + "]", new TypeToken<List<WorldNotification>>(){}.getType());
        }

        @Override
        public synchronized boolean markAsRead(String id) { markedRead.add(id); return true; }

        @Override
        public synchronized boolean markAllAsRead() { markedRead.add("*"); return true; }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void bellCountsUnreadAndRefreshesInTheBackgroundAtMostEveryFewSeconds() throws Exception {
        ListedNotifications service = new ListedNotifications();
        // Eleven rows: n0 critical and unread, n1 to n9 info and unread, n10 read, giving 10
        // unread. nanoTime keeps ids distinct between runs.
        for (int i = 0; i < 11; i++) {
            service.rows.add("{\"id\":\"n" + i + "-" + System.nanoTime() + "\",\"title\":\"T" + i + "\",\"severity\":\""
                + (i == 0 ? "critical" : "info") + "\",\"read\":" + (i == 10) + "}");
        }
        NotificationBell bell = new NotificationBell(service);
        assertFalse(bell.shouldShowBadge());

        service.hold = new CountDownLatch(1);
        long start = System.nanoTime();
        bell.forceUpdate();
        // 100 ticks must pass within 500 ms while the fetch is held, so update() must not wait for
        // it.
        for (int i = 0; i < 100; i++) bell.update();             // ticks while the backend is slow
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(500), "update() waited");
        assertEquals(0, bell.getUnreadCount());
        service.hold.countDown();
        waitFor(() -> bell.getUnreadCount() == 10);
        // Only one fetch: ticks during a running fetch start no other.
        assertEquals(1, service.fetches.get());
        for (int i = 0; i < 100; i++) bell.update();             // refreshed a moment ago
        // Gives any fetch a tick might have started time to be counted.
        Thread.sleep(50);
        assertEquals(1, service.fetches.get());

        // 10 unread shows as "9+"; at 9 it reads "9".
        assertEquals("9+", bell.getBadgeText());
        assertTrue(bell.hasCriticalNotifications());
        String critical = bell.getNotifications().get(0).getId();
        bell.markAsRead(critical);
        assertEquals(9, bell.getUnreadCount());
        assertEquals("9", bell.getBadgeText());
        assertFalse(bell.hasCriticalNotifications());
        waitFor(() -> service.markedRead.contains(critical));

        // the backend has not applied it yet: a refresh keeps it read
        WorldNotification before = bell.getNotifications().get(0);
        bell.forceUpdate();
        // A new object shows the refetch arrived; the list still says n0 is unread, yet the count
        // stays 9.
        waitFor(() -> bell.getNotifications().get(0) != before);
        assertEquals(9, bell.getUnreadCount());

        bell.markAllAsRead();
        assertEquals(0, bell.getUnreadCount());
        assertFalse(bell.shouldShowBadge());
        waitFor(() -> service.markedRead.contains("*"));
        // The list still marks ten rows unread, yet a new bell counts 0, so the read marks outlast
        // the bell that made them.
        NotificationBell reopened = new NotificationBell(service);
        reopened.forceUpdate();
        waitFor(() -> reopened.getNotifications().size() == 11);
        assertEquals(0, reopened.getUnreadCount());
    }
}
