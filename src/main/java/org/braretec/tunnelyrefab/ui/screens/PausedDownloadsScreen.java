/*
 * Lists the download states that WorldManager reports as paused. Each one is a row with a progress
 * bar, byte counts, time since pause, and Resume and Delete buttons, all inside a scrollable,
 * clipped band. loadPausedDownloads rebuilds pausedDownloads from the state files and then
 * recomputes the scroll range; it runs on init, on Refresh and after each delete. The row buttons
 * are not widgets: each render pass clears hoveredEntry and hoveredButton, renderDownloadEntry
 * sets them while the mouse is over a button, and method_25402 acts on whatever the last frame
 * recorded. Resume passes the state file to DownloadProgressScreen, while Delete first asks for
 * confirmation through WarningPopupScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.DownloadState;
import org.braretec.tunnelyrefab.worlds.WorldManager;

public class PausedDownloadsScreen extends class_437 {
    private final class_437 parent;
    private final WorldManager worldManager;
    /**
     * Rebuilt in place by loadPausedDownloads, in the order of the list WorldManager returns.
     */
    private List<PausedDownloadEntry> pausedDownloads = new ArrayList<>();
    
    /**
     * Pixels the list is shifted up; updateMaxScroll and method_25401 keep it between 0 and
     * maxScrollOffset.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    /**
     * Vertical pitch of one row; each row body is drawn 65 px tall, which leaves a 5 px gap before
     * the next.
     */
    private static final int ENTRY_HEIGHT = 70;
    
    /**
     * Set during rendering and read by method_25402; stays null when no row button was under the
     * mouse in the last drawn frame.
     */
    private PausedDownloadEntry hoveredEntry = null;
    private String hoveredButton = null;

    public PausedDownloadsScreen(class_437 parent) {
        super(class_2561.method_43470("Paused Downloads"));
        this.parent = parent;
        // Each instance makes its own WorldManager, and that same instance is passed on to
        // DownloadProgressScreen on resume.
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("🔄 Refresh"),
            button -> loadPausedDownloads()
        ).method_46434(centerX - 155, this.field_22790 - 30, 100, 20).method_46431());
        
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("← Back"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX + 55, this.field_22790 - 30, 100, 20).method_46431());
        
        // Loading here, after layout, lets updateMaxScroll use the current field_22790; this
        // reload repeats every time method_25426 runs.
        loadPausedDownloads();
    }
    
    private void loadPausedDownloads() {
        // Clearing first means a reload never leaves duplicate rows.
        pausedDownloads.clear();
        
        List<Path> stateFiles = worldManager.listPausedDownloads();
        for (Path stateFile : stateFiles) {
            // A failure on one state file is logged and skipped so the remaining files still load;
            // a null state is dropped the same way.
            try {
                DownloadState state = worldManager.getPausedDownloadInfo(stateFile);
                if (state != null) {
                    pausedDownloads.add(new PausedDownloadEntry(state, stateFile));
                }
            } catch (Exception e) {
                System.err.println("Failed to load paused download: " + e.getMessage());
            }
        }
        
        // The entry count may have changed, so the range is recomputed; this also pulls
        // scrollOffset back if the list shrank.
        updateMaxScroll();
    }
    
    private void resumeDownload(PausedDownloadEntry entry) {
        // The state file path identifies which download to continue; parent, not this list, is
        // handed along as the first argument.
        this.field_22787.method_1507(new DownloadProgressScreen(parent, worldManager, entry.stateFile));
    }
    
    private void deleteDownload(PausedDownloadEntry entry) {
        try {
            // Removes the file named by getTempFilePath first, then the state file, and a missing
            // file is not an error. If the first delete throws, the state file remains and the
            // list is not reloaded.
            Files.deleteIfExists(Path.of(entry.state.getTempFilePath()));
            Files.deleteIfExists(entry.stateFile);
            
            loadPausedDownloads();
        } catch (Exception e) {
            System.err.println("Failed to delete paused download: " + e.getMessage());
        }
    }
    
    /**
     * Worked example: field_22790 of 300 gives a visible height of 200, and 5 entries give 350 of
     * content, so maxScrollOffset is 150. With 2 entries the content is 140 and the offset stays
     * 0, so the list cannot scroll.
     */
    private void updateMaxScroll() {
        int visibleHeight = this.field_22790 - 100;
        int contentHeight = pausedDownloads.size() * ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
        // Only clamps from above; the lower bound of 0 is kept by method_25401.
        scrollOffset = Math.min(scrollOffset, maxScrollOffset);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        
        int centerX = this.field_22789 / 2;
        
        context.method_25300(this.field_22793, "⏸ Paused Downloads", centerX, 15, 0xFFFFFF);
        
        // The plural s is added only for counts above one, so 1 reads "1 paused download" and 3
        // reads "3 paused downloads".
        String countText = pausedDownloads.isEmpty() ? 
            "No paused downloads" : 
            pausedDownloads.size() + " paused download" + (pausedDownloads.size() > 1 ? "s" : "");
        context.method_25300(this.field_22793, "§7" + countText, centerX, 30, 0xAAAAAA);
        
        // The entries drawn below set what is hovered in this frame
        hoveredEntry = null;
        hoveredButton = null;
        if (!pausedDownloads.isEmpty()) {
            renderDownloadList(context, mouseX, mouseY);
        } else {
            context.method_25300(this.field_22793, "§7No paused downloads found", centerX, this.field_22790 / 2, 0x888888);
            context.method_25300(this.field_22793, "§7Downloads are automatically paused when you close them", centerX, this.field_22790 / 2 + 15, 0x666666);
        }
        
        super.method_25394(context, mouseX, mouseY, delta);
    }
    
    private void renderDownloadList(class_332 context, int mouseX, int mouseY) {
        int startY = 50;
        int endY = this.field_22790 - 40;
        int centerX = this.field_22789 / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;
        
        // method_44379 and method_44380 bracket the loop with the band from y 50 to field_22790 -
        // 40; method_25402 uses the same bounds for its insideList test.
        context.method_44379(0, startY, this.field_22789, endY);
        
        int yOffset = startY - scrollOffset;
        
        for (int i = 0; i < pausedDownloads.size(); i++) {
            PausedDownloadEntry entry = pausedDownloads.get(i);
            int entryY = yOffset + i * ENTRY_HEIGHT;
            
            // Skips rows that lie wholly outside the band, while partly visible rows are still
            // drawn and clipped. Skipped rows never set hover state, so their buttons take no
            // clicks.
            if (entryY + ENTRY_HEIGHT < startY || entryY > endY) {
                continue;
            }
            
            renderDownloadEntry(context, entry, entryX, entryY, entryWidth, mouseX, mouseY);
        }
        
        context.method_44380();
    }
    
    private void renderDownloadEntry(class_332 context, PausedDownloadEntry entry, 
                                   int x, int y, int width, int mouseX, int mouseY) {
        DownloadState state = entry.state;
        
        // The hover test covers the 65 px body only, not the 5 px gap below it.
        boolean hovered = mouseX >= x && mouseX <= x + width && 
                         mouseY >= y && mouseY <= y + ENTRY_HEIGHT - 5;
        
        int bgColor = hovered ? 0x80404040 : 0x80202020;
        context.method_25294(x, y, x + width, y + ENTRY_HEIGHT - 5, bgColor);
        
        context.method_25294(x, y, x + width, y + 1, 0xFF404040);
        context.method_25294(x, y + ENTRY_HEIGHT - 5, x + width, y + ENTRY_HEIGHT - 4, 0xFF404040);
        
        context.method_25303(this.field_22793, state.getWorldName(), x + 10, y + 8, 0xFFFFFF);
        
        String progressText = state.getProgressPercentage() + "% complete";
        context.method_25303(this.field_22793, "§7" + progressText, x + 10, y + 22, 0xAAAAAA);
        
        int barWidth = width - 20;
        int barHeight = 10;
        int barX = x + 10;
        int barY = y + 35;
        
        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0x80000000);
        
        // Integer arithmetic truncates: a bar width of 380 at 42 percent gives 15960 / 100 = 159
        // px of fill.
        int fillWidth = (barWidth * state.getProgressPercentage()) / 100;
        context.method_25294(barX, barY, barX + fillWidth, barY + barHeight, 0x80FFA500);
        
        context.method_25294(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
        context.method_25294(barX, barY + barHeight - 1, barX + barWidth, barY + barHeight, 0xFF404040);
        
        String bytesInfo = state.getDownloadedBytesFormatted() + " / " + state.getTotalBytesFormatted();
        context.method_25303(this.field_22793, "§7" + bytesInfo, x + 10, y + 48, 0x888888);
        
        String timeInfo = "Paused: " + formatTimeAgo(state.getLastUpdateAt());
        // Right-aligned by subtracting the measured text width from the row's right edge minus 10.
        context.method_25303(this.field_22793, "§8" + timeInfo, 
            x + width - 10 - this.field_22793.method_1727(timeInfo), y + 48, 0x666666);
        
        int buttonY = y + 8;
        int buttonWidth = 60;
        int buttonHeight = 18;
        int buttonSpacing = 65;
        // Resume starts 130 px left of the row's right edge and Delete 65 px after it, so Delete
        // ends at x + width - 5.
        int buttonStartX = x + width - 130;
        
        // A button under the mouse records this row and the button's name; method_25402 reads that
        // pair on the next click.
        boolean resumeHovered = isMouseOverButton(mouseX, mouseY, buttonStartX, buttonY, buttonWidth, buttonHeight);
        if (resumeHovered) {
            context.method_25294(buttonStartX, buttonY, buttonStartX + buttonWidth, buttonY + buttonHeight, 0x8000FF00);
            hoveredEntry = entry;
            hoveredButton = "resume";
        } else {
            context.method_25294(buttonStartX, buttonY, buttonStartX + buttonWidth, buttonY + buttonHeight, 0x80008000);
        }
        
        context.method_25300(this.field_22793, "▶ Resume", 
            buttonStartX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        
        boolean deleteHovered = isMouseOverButton(mouseX, mouseY, buttonStartX + buttonSpacing, buttonY, buttonWidth, buttonHeight);
        if (deleteHovered) {
            context.method_25294(buttonStartX + buttonSpacing, buttonY, buttonStartX + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80FF0000);
            hoveredEntry = entry;
            hoveredButton = "delete";
        } else {
            context.method_25294(buttonStartX + buttonSpacing, buttonY, buttonStartX + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80800000);
        }
        
        context.method_25300(this.field_22793, "✖ Delete", 
            buttonStartX + buttonSpacing + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Entry buttons scrolled out of the visible list area must not take clicks
        boolean insideList = mouseY >= 50 && mouseY <= this.field_22790 - 40;
        // A click triggers only for mouse button 0 with a recorded hover inside the band; anything
        // else falls through to super for the Refresh and Back widgets.
        if (button == 0 && insideList && hoveredEntry != null && hoveredButton != null) {
            if (hoveredButton.equals("resume")) {
                resumeDownload(hoveredEntry);
                return true;
            } else if (hoveredButton.equals("delete")) {
                // Copied to a local so the confirmation callback still deletes this row after
                // hoveredEntry is cleared on a later frame.
                PausedDownloadEntry entry = hoveredEntry;
                // This screen is passed twice, and the final lambda is the action that calls
                // deleteDownload for the copied entry.
                this.field_22787.method_1507(new WarningPopupScreen(
                    this,
                    this,
                    "Delete Paused Download",
                    "Are you sure you want to delete this paused download?",
                    0xFFAA00,
                    () -> deleteDownload(entry)
                ));
                return true;
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public void method_16014(double mouseX, double mouseY) {
        // Mouse movement clears the hover, and the next render sets it again from the new
        // position.
        hoveredEntry = null;
        hoveredButton = null;
        super.method_16014(mouseX, mouseY);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        // A wheel delta of 1.0 moves 20 px, and a positive delta scrolls back toward 0. For
        // example, offset 30 with delta -2 becomes 70, then is clamped to maxScrollOffset. The
        // event is always reported handled.
        scrollOffset -= (int)(scrollDelta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }
    
    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Bounds are inclusive on every side, so a 60 px wide button responds over 61 columns.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
    
    private String formatTimeAgo(Instant instant) {
        if (instant == null) return "Unknown";
        
        // A future instant yields a negative count, which falls into "Just now".
        long secondsAgo = Duration.between(instant, Instant.now()).getSeconds();
        
        if (secondsAgo < 60) return "Just now";
        // Units divide with truncation: 150 s gives "2 minutes ago" and 119 s gives "1 minute
        // ago", because the plural starts at two whole units. Hours and days follow the same
        // pattern.
        if (secondsAgo < 3600) return (secondsAgo / 60) + " minute" + (secondsAgo >= 120 ? "s" : "") + " ago";
        if (secondsAgo < 86400) return (secondsAgo / 3600) + " hour" + (secondsAgo >= 7200 ? "s" : "") + " ago";
        return (secondsAgo / 86400) + " day" + (secondsAgo >= 172800 ? "s" : "") + " ago";
    }
    
    /**
     * Pairs a loaded state with the file it was read from; resume and delete both act on that
     * path.
     */
    private static class PausedDownloadEntry {
        public final DownloadState state;
        public final Path stateFile;
        
        public PausedDownloadEntry(DownloadState state, Path stateFile) {
            this.state = state;
            this.stateFile = stateFile;
        }
    }
}
