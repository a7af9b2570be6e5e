/*
 * Shows the signed-in user's uploaded worlds as a scrollable list of drawn entries, each with its
 * own hand-drawn action buttons, and runs list loading, deletion and scan triggers on background
 * threads. Setup checks worldManager.isAuthenticated() first; without it, only two navigation
 * buttons are added and nothing is fetched. Each render pass recomputes which entry button is
 * under the mouse into hoveredWorld and hoveredButton, and the click handler acts on those fields,
 * so clicks follow the layout last drawn. One loading flag is shared by the three background jobs:
 * it lets only one run at a time and hides every entry button except View while set.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.ScanStatusColors;
import org.braretec.tunnelyrefab.worlds.ui.ScanStatusRenderer;

public class MyWorldsScreen extends class_437 {
    private final class_437 parent;
    private final WorldManager worldManager;
    /**
     * Replaced wholesale by each completed load, never edited in place; stays empty until the
     * first load finishes, so nothing is drawn before then.
     */
    private List<WorldInfo> myWorlds = new ArrayList<>();
    /**
     * Pixels the list is shifted upward; the scroll handler keeps it within 0..maxScrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Vertical pitch of one entry; the drawn box uses 70 of these 75 pixels, leaving a 5-pixel gap
     * before the next entry.
     */
    private final int WORLD_ENTRY_HEIGHT = 75;
    /**
     * Written only by updateMaxScroll, so it stays 0 and scrolling is pinned until a load
     * completes.
     */
    private int maxScrollOffset = 0;
    
    /**
     * Set at the start of a background job and cleared when its result or failure is posted back;
     * any job started while it is set returns at once.
     */
    private boolean loading = false;
    /**
     * Drawn centered under the title whenever non-empty, including the failure texts built from
     * exception messages.
     */
    private String statusMessage = "";
    
    // Track button hitboxes for click handling
    private WorldInfo hoveredWorld = null;
    /**
     * Paired with hoveredWorld; both are null unless the last render pass found the mouse over one
     * of that world's buttons.
     */
    private String hoveredButton = null; // "view", "rescan", "report", "update", "delete"
    
    public MyWorldsScreen(class_437 parent) {
        super(class_2561.method_43470("My Worlds"));
        this.parent = parent;
        // A new WorldManager is built for every instance of this screen.
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        // The early return below skips the upload button and the load, so the list stays empty and
        // only the status message and these two buttons show.
        if (!worldManager.isAuthenticated()) {
            statusMessage = "§cYou must be logged in to manage your worlds";
            
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Go to Login"),
                button -> this.field_22787.method_1507(new LoginScreen(parent))
            )
            .method_46434(centerX - 75, this.field_22790 / 2, 150, 20)
            .method_46431());
            
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> this.field_22787.method_1507(parent)
            )
            .method_46434(centerX - 50, this.field_22790 / 2 + 30, 100, 20)
            .method_46431());
            return;
        }
        
        // Both buttons sit 30 px above the bottom edge: upload spans centerX-105..centerX+5 and
        // Back spans centerX+10..centerX+110, leaving a 5 px gap.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Upload New World"),
            button -> this.field_22787.method_1507(new WorldUploadScreen(this))
        )
        .method_46434(centerX - 105, this.field_22790 - 30, 110, 20)
        .method_46431());
        
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Back"),
            button -> this.field_22787.method_1507(parent)
        )
        .method_46434(centerX + 10, this.field_22790 - 30, 100, 20)
        .method_46431());
        
        // Runs on every call of this method; while an earlier fetch is still running, the loading
        // guard turns it into a no-op.
        loadMyWorlds();
    }
    
    private void loadMyWorlds() {
        if (loading) return;
        loading = true;
        statusMessage = "Loading your worlds...";
        
        // The fetch blocks on worldManager, so it runs on a plain worker thread, and all field
        // writes are posted back through field_22787.execute instead of being made here.
        new Thread(() -> {
            try {
                List<WorldInfo> worlds = worldManager.getMyWorlds();
                
                field_22787.execute(() -> {
                    this.myWorlds = worlds;
                    // Reset to the top because the old offset may exceed the new list's range.
                    this.scrollOffset = 0;
                    // Must follow the assignment of myWorlds, because it sizes the scroll range
                    // from myWorlds.size().
                    updateMaxScroll();
                    this.loading = false;
                    
                    if (myWorlds.isEmpty()) {
                        statusMessage = "You haven't uploaded any worlds yet";
                    } else {
                        statusMessage = "Loaded " + myWorlds.size() + " worlds";
                    }
                });
            } catch (Exception e) {
                field_22787.execute(() -> {
                    // If the exception has no message, the concatenation shows the text null.
                    statusMessage = "§cFailed to load worlds: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }
    
    private void deleteWorld(WorldInfo world) {
        if (loading) return;
        loading = true;
        statusMessage = "Deleting " + world.getName() + "...";
        
        new Thread(() -> {
            try {
                boolean success = worldManager.deleteWorld(world.getId());
                
                field_22787.execute(() -> {
                    // Cleared before loadMyWorlds on purpose: that method's own loading guard
                    // would otherwise return at once and the list would not refresh.
                    loading = false;
                    if (success) {
                        statusMessage = "§a✓ World deleted";
                        // The reload sets its own loading text straight away, replacing the
                        // success message.
                        loadMyWorlds(); // Reload list
                    } else {
                        statusMessage = "§c✗ Failed to delete world";
                    }
                });
            } catch (Exception e) {
                field_22787.execute(() -> {
                    loading = false;
                    statusMessage = "§cDelete failed: " + e.getMessage();
                });
            }
        }).start();
    }
    
    private void viewWorld(WorldInfo world) {
        field_22787.method_1507(new WorldDetailsScreen(this, world));
    }
    
    private void updateMaxScroll() {
        // Example: height 300 gives a visible height of 200; five worlds give 375 content pixels,
        // so maxScrollOffset = 175. With fewer pixels of content than visible height, it clamps to
        // 0.
        int visibleHeight = this.field_22790 - 100;
        int contentHeight = myWorlds.size() * WORLD_ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        // Title
        graphics.method_25300(this.field_22793, "📁 My Uploaded Worlds",
            this.field_22789 / 2, 15, 0xFFFFFF);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.method_25300(this.field_22793, statusMessage,
                this.field_22789 / 2, 35, 0xAAAAAA);
        }
        
        // Render world list
        renderWorldList(graphics, mouseX, mouseY);
        
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }
    
    private void renderWorldList(class_332 graphics, int mouseX, int mouseY) {
        // The list occupies y 55 to height-50; the click handler tests the same bounds, so the two
        // must change together.
        int startY = 55;
        int endY = this.field_22790 - 50;
        int centerX = this.field_22789 / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;
        
        // Enable scissor
        graphics.method_44379(0, startY, this.field_22789, endY);
        
        // Entry i is drawn at startY - scrollOffset + 75*i, so raising scrollOffset moves every
        // entry up.
        int yOffset = startY - scrollOffset;
        
        // The entries drawn below set what is hovered in this frame
        hoveredWorld = null;
        hoveredButton = null;
        for (int i = 0; i < myWorlds.size(); i++) {
            WorldInfo world = myWorlds.get(i);
            int entryY = yOffset + (i * WORLD_ENTRY_HEIGHT);
            
            // Only entries wholly outside the area are skipped, e.g. entryY = -30 gives -30+75 =
            // 45 < 55. Partly visible entries are still drawn, and their buttons can set the hover
            // fields even outside the area.
            if (entryY + WORLD_ENTRY_HEIGHT < startY || entryY > endY) {
                continue; // Skip off-screen entries
            }
            
            renderWorldEntry(graphics, world, entryX, entryY, entryWidth, mouseX, mouseY);
        }
        
        // Pairs with the method_44379 call above and must come after the loop, so every entry is
        // drawn under the same region.
        graphics.method_44380();
    }
    
    private void renderWorldEntry(class_332 graphics, WorldInfo world, 
                                  int x, int y, int width, int mouseX, int mouseY) {
        // Entry background
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                         mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;
        
        int bgColor = hovered ? 0x80404040 : 0x80202020;
        graphics.method_25294(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);
        
        // Border
        graphics.method_25294(x, y, x + width, y + 1, 0xFF404040);
        // The bottom border lies just below the background box, at y+70..y+71.
        graphics.method_25294(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);
        
        // World name
        graphics.method_25303(this.field_22793, world.getName(), x + 5, y + 5, 0xFFFFFF);
        
        // Public/Private badge
        String visibilityText = world.isPublic() ? "§aPublic" : "§7Private";
        graphics.method_25303(this.field_22793, visibilityText, x + 5, y + 18, 0xAAAAAA);
        
        // Rating and downloads
        String statsLine = "§7" + world.getFormattedRating() + " | 📥 " + world.getFormattedDownloadCount();
        graphics.method_25303(this.field_22793, statsLine, x + 80, y + 18, 0xAAAAAA);
        
        // Scan status indicator
        String scanStatus = ScanStatusRenderer.getStatusText(world, true);
        String warningIcon = ScanStatusRenderer.getWarningIcon(world);
        int statusColor = ScanStatusColors.getStatusColor(world);
        
        if (!warningIcon.isEmpty()) {
            graphics.method_25303(this.field_22793, warningIcon + " " + scanStatus, x + 5, y + 31, statusColor);
        } else {
            graphics.method_25303(this.field_22793, scanStatus, x + 5, y + 31, statusColor);
        }
        
        // Upload date
        graphics.method_25303(this.field_22793, "§7Uploaded: " + world.getFormattedCreatedAt(), 
            x + 5, y + 44, 0x888888);
        
        // Action buttons at bottom
        int buttonY = y + 58;
        int buttonWidth = 60;
        int buttonHeight = 18;
        int buttonSpacing = 65;
        
        // Counts only the buttons actually drawn, so optional buttons pack left. Each slot is
        // x+5+65*index and 60 wide, e.g. with Re-scan hidden, Report moves to x+70.
        int buttonIndex = 0;
        
        // View button
        int viewX = x + 5 + (buttonIndex * buttonSpacing);
        boolean viewHovered = isMouseOverButton(mouseX, mouseY, viewX, buttonY, buttonWidth, buttonHeight);
        // Writing the hover fields here is what makes the button clickable; a button drawn without
        // these writes would ignore clicks.
        if (viewHovered) {
            graphics.method_25294(viewX, buttonY, viewX + buttonWidth, buttonY + buttonHeight, 0x80FFFFFF);
            hoveredWorld = world;
            hoveredButton = "view";
        } else {
            graphics.method_25294(viewX, buttonY, viewX + buttonWidth, buttonY + buttonHeight, 0x80808080);
        }
        graphics.method_25300(this.field_22793, "View", viewX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        buttonIndex++;
        
        // Re-scan button
        if (!loading && ScanStatusRenderer.shouldShowRescanButton(world)) {
            int rescanX = x + 5 + (buttonIndex * buttonSpacing);
            boolean rescanHovered = isMouseOverButton(mouseX, mouseY, rescanX, buttonY, buttonWidth, buttonHeight);
            if (rescanHovered) {
                graphics.method_25294(rescanX, buttonY, rescanX + buttonWidth, buttonY + buttonHeight, 0x80FFAA00);
                hoveredWorld = world;
                hoveredButton = "rescan";
            } else {
                graphics.method_25294(rescanX, buttonY, rescanX + buttonWidth, buttonY + buttonHeight, 0x80885500);
            }
            graphics.method_25300(this.field_22793, "Re-scan", rescanX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }
        
        // View Report button
        if (!loading && ScanStatusRenderer.shouldShowReportButton(world)) {
            int reportX = x + 5 + (buttonIndex * buttonSpacing);
            boolean reportHovered = isMouseOverButton(mouseX, mouseY, reportX, buttonY, buttonWidth, buttonHeight);
            if (reportHovered) {
                graphics.method_25294(reportX, buttonY, reportX + buttonWidth, buttonY + buttonHeight, 0x80FF5555);
                hoveredWorld = world;
                hoveredButton = "report";
            } else {
                graphics.method_25294(reportX, buttonY, reportX + buttonWidth, buttonY + buttonHeight, 0x80883333);
            }
            graphics.method_25300(this.field_22793, "Report", reportX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }
        
        // Update button
        if (!loading) {
            int updateX = x + 5 + (buttonIndex * buttonSpacing);
            boolean updateHovered = isMouseOverButton(mouseX, mouseY, updateX, buttonY, buttonWidth, buttonHeight);
            if (updateHovered) {
                graphics.method_25294(updateX, buttonY, updateX + buttonWidth, buttonY + buttonHeight, 0x8000AAFF);
                hoveredWorld = world;
                hoveredButton = "update";
            } else {
                graphics.method_25294(updateX, buttonY, updateX + buttonWidth, buttonY + buttonHeight, 0x80005588);
            }
            graphics.method_25300(this.field_22793, "Update", updateX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
            buttonIndex++;
        }
        
        // Delete button
        if (!loading) {
            int deleteX = x + 5 + (buttonIndex * buttonSpacing);
            boolean deleteHovered = isMouseOverButton(mouseX, mouseY, deleteX, buttonY, buttonWidth, buttonHeight);
            if (deleteHovered) {
                graphics.method_25294(deleteX, buttonY, deleteX + buttonWidth, buttonY + buttonHeight, 0x80FF0000);
                hoveredWorld = world;
                hoveredButton = "delete";
            } else {
                graphics.method_25294(deleteX, buttonY, deleteX + buttonWidth, buttonY + buttonHeight, 0x80800000);
            }
            graphics.method_25300(this.field_22793, "Delete", deleteX + buttonWidth / 2, buttonY + 5, 0xFFFFFF);
        }
    }
    
    private void updateWorld(WorldInfo world) {
        // Opens the update screen with this screen as its parent and leaves the list untouched; it
        // is not reloaded here.
        field_22787.method_1507(new WorldUpdateScreen(this, world));
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Entry buttons scrolled out of the visible list area must not take clicks
        boolean insideList = mouseY >= 55 && mouseY <= this.field_22790 - 50;
        // Acts only on button 0 with a recorded hover; the string checks map each hover value to
        // its action, and any other click falls through to the superclass.
        if (button == 0 && insideList && hoveredWorld != null && hoveredButton != null) {
            if (hoveredButton.equals("view")) {
                viewWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("rescan")) {
                rescanWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("report")) {
                viewScanReport(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("update")) {
                updateWorld(hoveredWorld);
                return true;
            }
            if (hoveredButton.equals("delete")) {
                deleteWorld(hoveredWorld);
                return true;
            }
        }
        // Reached for other buttons, clicks outside the list area, or when nothing was hovered in
        // the last pass.
        return super.method_25402(mouseX, mouseY, button);
    }
    
    private void rescanWorld(WorldInfo world) {
        if (loading) return;
        loading = true;
        statusMessage = "Triggering scan for " + world.getName() + "...";
        
        new Thread(() -> {
            try {
                // Only reports whether the scan was triggered; the list is not reloaded, so shown
                // scan statuses stay as they were until the next load.
                boolean success = worldManager.manualTriggerScan(world.getId());
                
                field_22787.execute(() -> {
                    loading = false;
                    if (success) {
                        statusMessage = "§a✓ Scan triggered - refresh in a moment";
                    } else {
                        statusMessage = "§c✗ Failed to trigger scan";
                    }
                });
            } catch (Exception e) {
                field_22787.execute(() -> {
                    loading = false;
                    statusMessage = "§cScan trigger failed: " + e.getMessage();
                });
            }
        }).start();
    }
    
    private void viewScanReport(WorldInfo world) {
        field_22787.method_1507(new ScanReportScreen(this, world));
    }
    
    @Override
    public void method_16014(double mouseX, double mouseY) {
        // Clears the hover state before the superclass handler, so a click arriving before the
        // next render pass does nothing on the list.
        hoveredWorld = null;
        hoveredButton = null;
        super.method_16014(mouseX, mouseY);
    }
    
    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Both edges are inclusive, so a 60-wide button answers on 61 pixel columns, e.g. x
        // through x+60.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        // Each unit of scrollDelta moves the list by 20 pixels, truncated toward zero, e.g. delta
        // 1.0 lowers the offset by 20 and delta -0.5 raises it by 10.
        scrollOffset -= (int)(scrollDelta * 20);
        // Clamps to 0..maxScrollOffset, e.g. offset 190 with max 175 becomes 175; returning true
        // marks every scroll as handled.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }
}
