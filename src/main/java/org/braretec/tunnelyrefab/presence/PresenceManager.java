/*
 * Sends a presence update to the backend once a minute from a daemon thread while started. It also
 * classifies a last_seen timestamp as online, away or offline by its age. The two are independent:
 * getOnlineStatus is static and works whether or not the updates are running.
 */
package org.braretec.tunnelyrefab.presence;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Keeps the signed-in user's last_seen up to date while the mod is open,
 * and turns a friend's last_seen into an online status.
 */
public class PresenceManager {

    private static final int UPDATE_INTERVAL_SECONDS = 60;
    // Online while seen within two update periods, away for a while after that
    private static final Duration ONLINE_THRESHOLD = Duration.ofMinutes(2);
    /**
     * Example: last seen 90 seconds ago is ONLINE, 5 minutes ago is AWAY, and 12 minutes ago is
     * OFFLINE.
     */
    private static final Duration AWAY_THRESHOLD = Duration.ofMinutes(10);

    private static PresenceManager instance;

    private ScheduledExecutorService scheduler;

    public enum OnlineStatus {
        ONLINE("§a●"),
        AWAY("§e●"),
        OFFLINE("§7●");

        public final String indicator;

        OnlineStatus(String indicator) {
            this.indicator = indicator;
        }
    }

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    /**
     * Start updating presence in the background (does nothing when already running)
     */
    public synchronized void start() {
        if (scheduler != null) {
            return;
        }

        System.out.println("[Tunnely Presence] Starting presence updates every " + UPDATE_INTERVAL_SECONDS + "s");
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Tunnely-Presence");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed rate with no initial delay, so the user's last_seen is refreshed as soon as
        // updates start.
        scheduler.scheduleAtFixedRate(this::updatePresence, 0, UPDATE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Stop updating presence
     */
    public synchronized void stop() {
        if (scheduler == null) {
            return;
        }

        System.out.println("[Tunnely Presence] Stopping presence updates");
        scheduler.shutdown();
        scheduler = null;
    }

    private void updatePresence() {
        try {
            new SupabaseClient().updatePresence();
        } catch (Exception e) {
            // Caught so that a failed update doesn't cancel the later scheduled runs.
            System.err.println("[Tunnely Presence] Failed to update presence: " + e.getMessage());
        }
    }

    /**
     * Online status from a last_seen timestamp (ISO 8601, with or without an offset)
     */
    public static OnlineStatus getOnlineStatus(String lastSeenIso) {
        if (lastSeenIso == null || lastSeenIso.isEmpty()) {
            return OnlineStatus.OFFLINE;
        }

        Instant lastSeen;
        try {
            // A timestamp with an offset is tried first. One without an offset is read as UTC, and
            // anything else counts as offline.
            lastSeen = OffsetDateTime.parse(lastSeenIso).toInstant();
        } catch (Exception e) {
            try {
                lastSeen = LocalDateTime.parse(lastSeenIso).toInstant(ZoneOffset.UTC);
            } catch (Exception e2) {
                return OnlineStatus.OFFLINE;
            }
        }

        // A timestamp in the future gives a negative duration, which is below both thresholds and
        // so reads as ONLINE.
        Duration sinceSeen = Duration.between(lastSeen, Instant.now());
        if (sinceSeen.compareTo(ONLINE_THRESHOLD) < 0) {
            return OnlineStatus.ONLINE;
        } else if (sinceSeen.compareTo(AWAY_THRESHOLD) < 0) {
            return OnlineStatus.AWAY;
        }
        return OnlineStatus.OFFLINE;
    }
}
