/*
 * Shows the progress of one world download, either a new download of the given world or the
 * resumption of a paused one from a saved state file, and lets the user pause, cancel or change
 * the bandwidth limit while it runs. The blocking download call runs on its own thread and reports
 * through onProgress, while a 500 ms timer separately polls the manager's current state for byte
 * counts, speed and pause status. Both paths, and the final result, post their field changes
 * through the client's execute, and the render method only reads those fields. Pause, confirmed
 * cancellation and completion each end by switching back to the parent screen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.DownloadState;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen to show download progress with pause/resume/cancel and bandwidth controls
 */
public class DownloadProgressScreen extends class_437 {
    /**
     * Screen shown again after completion, pause or confirmed cancellation.
     */
    private final class_437 parent;
    private final WorldManager worldManager;
    private final WorldInfo world;
    /**
     * Null for a new download; when set, the resume path is taken and world is null, so the title
     * falls back to a fixed text.
     */
    private final Path stateFile;
    /**
     * Replaced on every init and cancelled in stopProgressMonitoring, so at most one polling timer
     * belongs to this screen at a time.
     */
    private Timer progressTimer;
    
    private String statusMessage = "Starting download...";
    /**
     * Percentage last passed to onProgress, forced to 100 on success; the bar fill is scaled from
     * it.
     */
    private int downloadProgress = 0;
    private String downloadedBytes = "0 B";
    private String totalBytes = "0 B";
    private String speed = "0 B/s";
    private boolean isPaused = false;
    private boolean isCompleted = false;
    private boolean isCancelled = false;
    /**
     * Latches once a progress message mentions extraction and is never reset; while set it refuses
     * pausing and freezes the status text.
     */
    private boolean isExtracting = false;
    /**
     * Keeps the download thread to a single start even though every init calls startDownload.
     */
    private boolean downloadStarted = false;
    
    private class_4185 pauseButton;
    private class_4185 cancelButton;
    private BandwidthSlider bandwidthSlider;
    
    /**
     * Creates its own WorldManager, so bandwidth changes made on this screen apply to that
     * instance.
     */
    public DownloadProgressScreen(class_437 parent, WorldInfo world) {
        super(class_2561.method_43470("Downloading World"));
        this.parent = parent;
        this.world = world;
        this.worldManager = new WorldManager();
        this.stateFile = null;
    }

    /**
     * Takes the caller's manager and the state file of a paused download; the file is handed to
     * resumePausedDownload when the thread starts.
     */
    public DownloadProgressScreen(class_437 parent, WorldManager worldManager, Path stateFile) {
        super(class_2561.method_43470("Resuming Download"));
        this.parent = parent;
        this.worldManager = worldManager;
        this.world = null;
        this.stateFile = stateFile;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        
        // Pause/Resume button
        pauseButton = class_4185.method_46430(class_2561.method_43470("⏸ Pause"), button -> {
            togglePause();
        })
        .method_46434(centerX - 105, centerY + 50, 100, 20)
        .method_46431();
        this.method_37063(pauseButton);
        
        // Cancel button
        cancelButton = class_4185.method_46430(class_2561.method_43470("✖ Cancel"), button -> {
            cancelDownload();
        })
        .method_46434(centerX + 5, centerY + 50, 100, 20)
        .method_46431();
        this.method_37063(cancelButton);
        
        // Bandwidth slider
        bandwidthSlider = new BandwidthSlider(centerX - 150, centerY + 90, 300, 20);
        this.method_37063(bandwidthSlider);
        
        // Bandwidth preset buttons
        int presetY = centerY + 120;
        int presetX = centerX - 165;
        
        addPresetButton(presetX, presetY, "Unlimited", 0L);
        // Preset values are multiples of 1024: 102400 = 100 × 1024 and 1048576 = 1024 × 1024.
        addPresetButton(presetX + 70, presetY, "100 KB/s", 102400L);
        addPresetButton(presetX + 140, presetY, "500 KB/s", 512000L);
        addPresetButton(presetX + 210, presetY, "1 MB/s", 1048576L);
        addPresetButton(presetX + 280, presetY, "2 MB/s", 2097152L);
        
        // Runs after every widget is added, so the polling callbacks can relabel pauseButton.
        startDownload();
    }
    
    private void addPresetButton(int x, int y, String label, long bytesPerSecond) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> {
            setBandwidthLimit(bytesPerSecond);
        })
        .method_46434(x, y, 65, 18)
        .method_46431());
    }
    
    /**
     * The manager is written first because the slider reads the limit back from it to move into
     * place; the status text shows 0 as Unlimited.
     */
    private void setBandwidthLimit(long bytesPerSecond) {
        worldManager.setBandwidthLimit(bytesPerSecond);
        bandwidthSlider.updateFromConfig();
        statusMessage = "Bandwidth limit set to: " + formatBytesPerSecond(bytesPerSecond);
    }
    
    private void startDownload() {
        // Start progress monitoring timer (updates UI every 500ms)
        startProgressMonitoring();
        
        // init runs again on resize and on coming back from a popup: the download itself starts once
        if (downloadStarted) return;
        downloadStarted = true;
        
        // Runs the blocking download off the client thread; each field write from this thread goes
        // through execute.
        new Thread(() -> {
            try {
                WorldManager.DownloadResult result;
                
                if (stateFile != null) {
                    field_22787.execute(() -> statusMessage = "Resuming download...");
                    // The target folder "saves" is a relative path, resolved against the process
                    // working directory.
                    result = worldManager.resumePausedDownload(stateFile, Paths.get("saves"), 
                        this::onProgress);
                } else {
                    field_22787.execute(() -> statusMessage = "Starting download...");
                    result = worldManager.downloadWorldResumable(world.getId(), Paths.get("saves"), 
                        this::onProgress);
                }
                
                // The result is handled on the client thread, and polling stops first so it no
                // longer overwrites the byte and speed fields.
                field_22787.execute(() -> {
                    stopProgressMonitoring();
                    
                    if (result.isSuccess()) {
                        isCompleted = true;
                        statusMessage = "§a✓ Download complete! World saved to: " + result.getWorldFolderName();
                        downloadProgress = 100;
                        
                        // A daemon timer returns to the parent after 3000 ms, but only if the
                        // download was not cancelled and this screen is still the one shown, so a
                        // user who moved on is not pulled back.
                        new Timer(true).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                field_22787.execute(() -> {
                                    if (!isCancelled && field_22787.field_1755 == DownloadProgressScreen.this) {
                                        field_22787.method_1507(parent);
                                    }
                                });
                            }
                        }, 3000);
                    } else {
                        // A failed result whose message contains "paused" is shown as a pause
                        // notice rather than as an error.
                        if (result.getMessage().contains("paused")) {
                            statusMessage = "§eDownload paused. You can resume it later from the Downloads menu.";
                        } else {
                            statusMessage = "§c✗ " + result.getMessage();
                        }
                    }
                });
                
            } catch (Exception e) {
                // An exception from either download call ends monitoring and shows its message;
                // the stack trace is printed from the client thread.
                field_22787.execute(() -> {
                    stopProgressMonitoring();
                    statusMessage = "§cDownload failed: " + e.getMessage();
                    e.printStackTrace();
                });
            }
        }).start();
    }
    
    /**
     * Called from the download thread. The percentage always updates, but once a message
     * containing "Extracting" arrives, later messages without that word no longer replace the
     * status: after "Extracting files" then "Downloading 95%", the status still reads the
     * extraction text.
     */
    private void onProgress(int percentage, String message) {
        field_22787.execute(() -> {
            downloadProgress = percentage;
            
            // Detect if we're extracting
            if (message.contains("Extracting")) {
                isExtracting = true;
                statusMessage = message;
            } else if (!isExtracting) {
                statusMessage = message;
            }
        });
    }
    
    private void startProgressMonitoring() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        
        progressTimer = new Timer();
        // Starts at once with a 500 ms period; the state is read on the timer thread and only the
        // resulting field updates are posted to the client thread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                DownloadState state = worldManager.getCurrentDownloadState();
                // When the manager reports no current state, the tick changes nothing.
                if (state != null) {
                    field_22787.execute(() -> {
                        downloadedBytes = state.getDownloadedBytesFormatted();
                        totalBytes = state.getTotalBytesFormatted();
                        speed = formatBytesPerSecond(state.getDownloadSpeed());
                        isPaused = state.isPaused();
                        
                        // Update button text
                        if (pauseButton != null) {
                            // The label follows the manager's pause flag, so it reads Resume once
                            // a pause has taken effect.
                            pauseButton.method_25355(class_2561.method_43470(isPaused ? "▶ Resume" : "⏸ Pause"));
                        }
                    });
                }
            }
        }, 0, 500); // Update every 500ms
    }
    
    /**
     * Does nothing when no timer is running, so the result handler, the pause timer and screen
     * removal can all call it.
     */
    private void stopProgressMonitoring() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
    
    /**
     * Checks run in order: during extraction the click is refused with a message, a finished or
     * cancelled download ignores it, and an already paused download only points to the Downloads
     * menu.
     */
    private void togglePause() {
        if (isExtracting) {
            statusMessage = "§cCannot pause during extraction";
            return;
        }
        
        if (isCompleted || isCancelled) {
            return;
        }
        
        if (isPaused) {
            // Resume is handled by the Downloads menu
            statusMessage = "§ePlease use the Downloads menu to resume";
        } else {
            // Pause current download
            worldManager.pauseCurrentDownload();
            // Set locally at once so the bar turns orange and the speed line changes to Paused
            // before the next poll.
            isPaused = true;
            statusMessage = "§ePausing download...";
            
            // Return to the parent screen after a delay
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    // After 1000 ms, on the client thread, polling stops and the parent is shown
                    // only if this screen is still current.
                    field_22787.execute(() -> {
                        stopProgressMonitoring();
                        if (field_22787.field_1755 == DownloadProgressScreen.this) {
                            field_22787.method_1507(parent);
                        }
                    });
                }
            }, 1000);
        }
    }
    
    /**
     * A completed download simply returns to the parent; otherwise a confirmation popup opens and
     * nothing is stopped until its confirm action runs.
     */
    private void cancelDownload() {
        if (isCompleted) {
            field_22787.method_1507(parent);
            return;
        }
        
        // Confirm cancellation
        field_22787.method_1507(new WarningPopupScreen(
            this,
            this,
            "Cancel Download",
            "Are you sure you want to cancel this download?",
            0xFFAA00,
            () -> {
                // Cancelling in the manager and setting isCancelled come first; the flag also
                // keeps the 3000 ms completion timer from switching screens.
                worldManager.cancelCurrentDownload();
                isCancelled = true;
                stopProgressMonitoring();
                statusMessage = "§cDownload cancelled";
                
                // Return to parent
                field_22787.method_1507(parent);
            }
        ));
    }
    
    /**
     * Draws only from fields: background, texts and progress bar, then the widgets, and last the
     * current limit so it sits above them.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        
        // Title
        String title = world != null ? "Downloading: " + world.getName() : "Resuming Download";
        graphics.method_25300(this.field_22793, title, centerX, 20, 0xFFFFFF);
        
        // Status message
        graphics.method_25300(this.field_22793, statusMessage, centerX, centerY - 80, 0xFFFFFF);
        
        // Progress bar
        int barWidth = 300;
        int barHeight = 30;
        int barX = centerX - barWidth / 2;
        int barY = centerY - 50;
        
        graphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0x80000000);
        
        // Multiplying before dividing keeps integer precision: at 37 percent the fill is 300 × 37
        // / 100 = 111 pixels.
        int fillWidth = (barWidth * downloadProgress) / 100;
        // Half-transparent fill: green when complete, orange when paused, light green while
        // running.
        int fillColor = isCompleted ? 0x8000FF00 : (isPaused ? 0x80FFA500 : 0x8055FF55);
        graphics.method_25294(barX, barY, barX + fillWidth, barY + barHeight, fillColor);
        
        // The four 2-pixel edges are drawn after the fill so the border stays on top of it.
        graphics.method_25294(barX, barY, barX + barWidth, barY + 2, 0xFF404040);
        graphics.method_25294(barX, barY + barHeight - 2, barX + barWidth, barY + barHeight, 0xFF404040);
        graphics.method_25294(barX, barY, barX + 2, barY + barHeight, 0xFF404040);
        graphics.method_25294(barX + barWidth - 2, barY, barX + barWidth, barY + barHeight, 0xFF404040);
        
        // Progress text
        String progressText = downloadProgress + "%";
        graphics.method_25300(this.field_22793, progressText, centerX, barY + 10, 0xFFFFFF);
        
        // Download info
        String bytesInfo = downloadedBytes + " / " + totalBytes;
        graphics.method_25300(this.field_22793, bytesInfo, centerX, centerY - 15, 0xAAAAAA);
        
        // Speed shows only while running; a completed, unpaused download shows neither line.
        if (!isCompleted && !isPaused) {
            graphics.method_25300(this.field_22793, "Speed: " + speed, centerX, centerY, 0xAAAAAA);
        } else if (isPaused) {
            graphics.method_25300(this.field_22793, "§ePaused", centerX, centerY, 0xFFAA00);
        }
        
        // Bandwidth controls label
        graphics.method_25300(this.field_22793, "Download Speed Limit", centerX, centerY + 75, 0xFFFFFF);
        
        // Render buttons and slider
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
        
        // Current bandwidth limit display
        long currentLimit = worldManager.getBandwidthLimit();
        String limitText = currentLimit == 0 ? "Unlimited" : formatBytesPerSecond(currentLimit);
        graphics.method_25300(this.field_22793, "§7" + limitText, centerX, centerY + 113, 0xAAAAAA);
    }
    
    @Override
    public void method_25432() {
        // Polling stops whenever the screen is removed, and init starts it again if the screen
        // comes back.
        stopProgressMonitoring();
        super.method_25432();
    }
    
    @Override
    public boolean method_25422() {
        // Returns true only after completion or cancellation, so the screen's default close action
        // is refused while the download is active.
        return isCompleted || isCancelled;
    }
    
    /**
     * Picks the unit from the base-1024 logarithm: 512000 gives about 1.89, so exp 1, prefix K and
     * 512000 / 1024 = "500.0 KB/s"; 2097152 gives exp 2 and "2.0 MB/s". The decimal separator
     * follows the default locale.
     */
    private String formatBytesPerSecond(long bytesPerSecond) {
        if (bytesPerSecond == 0) return "Unlimited";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
        String pre = "" + ("KMGTPE").charAt(exp - 1);
        return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), pre);
    }
    
    /**
     * Bandwidth slider widget
     */
    private class BandwidthSlider extends class_357 {
        /**
         * 10 × 1024 × 1024 = 10485760 bytes per second at the slider's right end; positions map
         * linearly onto it.
         */
        private static final long MAX_LIMIT = 10 * 1024 * 1024; // 10 MB/s
        
        /**
         * Starts at 0.0, then takes its position and label from the manager's current limit.
         */
        public BandwidthSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            updateFromConfig();
            method_25346();
        }
        
        /**
         * Reads the manager's limit: 0 maps to 0.0, 1048576 maps to 0.1, and anything above
         * MAX_LIMIT is clamped to 1.0.
         */
        public void updateFromConfig() {
            long currentLimit = worldManager.getBandwidthLimit();
            if (currentLimit == 0) {
                this.field_22753 = 0.0;
            } else {
                this.field_22753 = Math.min(1.0, currentLimit / (double)MAX_LIMIT);
            }
            method_25346();
        }
        
        @Override
        protected void method_25346() {
            // The product is truncated, and anything under 10240 bytes per second is labelled
            // Unlimited, so the leftmost sliver of the track means no limit.
            long limit = (long)(this.field_22753 * MAX_LIMIT);
            if (limit < 10 * 1024) {
                limit = 0;
            }
            this.method_25355(class_2561.method_43470(formatBytesPerSecond(limit)));
        }
        
        @Override
        protected void method_25344() {
            // Applies the same truncation and 10240 threshold as the label, so the limit handed to
            // the manager matches what the slider shows.
            long limit = (long)(this.field_22753 * MAX_LIMIT);
            if (limit < 10 * 1024) {
                limit = 0;
            }
            worldManager.setBandwidthLimit(limit);
        }
    }
}
