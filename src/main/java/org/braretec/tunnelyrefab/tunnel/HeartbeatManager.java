package org.braretec.tunnelyrefab.tunnel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Manages server heartbeat to Supabase
 * Sends periodic updates with the current and maximum player counts
 */
public class HeartbeatManager {

    /**
     * The first heartbeat goes out 5s after start(), then one every 30s, measured from the start
     * of each run.
     */
    private static final int HEARTBEAT_INTERVAL_SECONDS = 30;
    private static final int INITIAL_DELAY_SECONDS = 5;

    private final String serverId;
    private final MinecraftServer minecraftServer;
    private final SupabaseClient supabaseClient;
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> heartbeatTask;
    /**
     * Volatile because start/stop run on the caller's thread while isRunning may be read from
     * others; it keeps start() from scheduling twice and stop() from marking inactive twice.
     */
    private volatile boolean running = false;

    public HeartbeatManager(String serverId, MinecraftServer minecraftServer) {
        this.serverId = serverId;
        this.minecraftServer = minecraftServer;
        this.supabaseClient = new SupabaseClient();

        // Create a single-threaded scheduler for heartbeats
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Tunnely-Heartbeat");
            thread.setDaemon(true); // Make it a daemon thread so it doesn't prevent server shutdown
            return thread;
        });
    }

    /**
     * Start sending periodic heartbeats
     */
    public void start() {
        // start() after stop() reschedules on the same scheduler; after shutdown() the scheduler
        // rejects new tasks and scheduleAtFixedRate throws RejectedExecutionException.
        if (running) {
            System.out.println("[Tunnely Heartbeat] Already running for server: " + serverId);
            return;
        }

        System.out.println("[Tunnely Heartbeat] Starting heartbeat for server: " + serverId);
        System.out.println("[Tunnely Heartbeat] Interval: " + HEARTBEAT_INTERVAL_SECONDS + "s");
        running = true;

        // The scheduler has one thread, so runs never overlap; a run longer than 30s delays the
        // next one.
        heartbeatTask = scheduler.scheduleAtFixedRate(
            this::sendHeartbeat,
            INITIAL_DELAY_SECONDS,
            HEARTBEAT_INTERVAL_SECONDS,
            TimeUnit.SECONDS
        );
    }

    /**
     * Stop sending heartbeats and mark server as inactive
     */
    public void stop() {
        if (!running) {
            return;
        }

        System.out.println("[Tunnely Heartbeat] Stopping heartbeat for server: " + serverId);
        running = false;

        if (heartbeatTask != null) {
            heartbeatTask.cancel(false); // Don't interrupt - let current heartbeat finish
            heartbeatTask = null;
        }

        // Mark server as inactive in Supabase
        markServerInactive();
    }

    /**
     * Stop heartbeats and shut down the scheduler completely
     */
    public void shutdown() {
        // stop() sends the inactive mark on the caller's thread before the scheduler closes; it is
        // a no-op when not running, so repeated shutdown() calls are harmless.
        stop();
        scheduler.shutdown();
        try {
            // Give an in-flight heartbeat up to 5s to finish, then interrupt it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restore the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Send a single heartbeat to Supabase
     * Handles errors gracefully - logs but doesn't rethrow
     */
    private void sendHeartbeat() {
        try {
            int currentPlayers = this.minecraftServer.method_3788();
            int maxPlayers = this.minecraftServer.method_3802();

            System.out.println("[Tunnely Heartbeat] Sending heartbeat for server: " + serverId +
                " (" + currentPlayers + "/" + maxPlayers + " players)");

            boolean success = supabaseClient.updateServerHeartbeat(serverId, currentPlayers, maxPlayers);

            if (success) {
                System.out.println("[Tunnely Heartbeat] ✓ Heartbeat sent successfully");
            } else {
                System.err.println("[Tunnely Heartbeat] ✗ Failed to send heartbeat");
            }
        } catch (Exception e) {
            // Catch all exceptions - an escaped exception would cancel the scheduled heartbeat
            System.err.println("[Tunnely Heartbeat] ✗ Error sending heartbeat: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mark server as inactive in Supabase
     * Called when heartbeats are stopped
     */
    private void markServerInactive() {
        // Failures are only logged, so stop() and shutdown() always continue past this call.
        try {
            System.out.println("[Tunnely Heartbeat] Marking server as inactive: " + serverId);
            boolean success = supabaseClient.markServerInactive(serverId);

            if (success) {
                System.out.println("[Tunnely Heartbeat] ✓ Server marked as inactive");
            } else {
                System.err.println("[Tunnely Heartbeat] ✗ Failed to mark server as inactive");
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Heartbeat] ✗ Error marking server inactive: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Check if heartbeats are currently running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get the server ID this heartbeat manager is tracking
     */
    public String getServerId() {
        return serverId;
    }
}
