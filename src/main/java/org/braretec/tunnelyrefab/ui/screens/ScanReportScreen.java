/*
 * Shows the scan findings that ScanReportData derives from a WorldInfo. The top block gives world
 * name, author, threat level and status, and each section's items follow, word-wrapped into a
 * clipped column that scrolls. calculateContentHeight sizes the scroll range using the same wrap
 * width that renderContent draws with. A Delete World button appears only when the report says the
 * world is quarantined. It asks for confirmation through WarningPopupScreen, deletes on a
 * background thread, and then either returns to the parent or shows a failure popup.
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
import org.braretec.tunnelyrefab.worlds.ui.ScanReportData;

public class ScanReportScreen extends class_437 {
    private final class_437 parent;
    private final WorldInfo world;
    private final WorldManager worldManager;
    /**
     * Built once in the constructor and reused for every layout and frame.
     */
    private final ScanReportData reportData;
    
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    
    public ScanReportScreen(class_437 parent, WorldInfo world) {
        super(class_2561.method_43470("Security Scan Report"));
        this.parent = parent;
        this.world = world;
        this.worldManager = new WorldManager();
        this.reportData = new ScanReportData(world);
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        int buttonY = this.field_22790 - 30;
        
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Close"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX - 105, buttonY, 100, 20).method_46431());
        
        // Only a quarantined report gets a delete option; otherwise Close stands alone, left of
        // centre.
        if (reportData.isQuarantined()) {
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Delete World"),
                button -> confirmDelete()
            ).method_46434(centerX + 5, buttonY, 100, 20).method_46431());
        }
        
        // Computed during layout because the wrap width and visible height depend on field_22789
        // and field_22790.
        updateMaxScroll();
    }
    
    private void confirmDelete() {
        this.field_22787.method_1507(new WarningPopupScreen(
            this,
            this,
            "Delete Quarantined World?",
            "Are you sure you want to delete \"" + world.getName() + "\"?\n" +
            "This world failed security scanning and cannot be recovered.",
            0xFF0000,
            () -> deleteWorld()
        ));
    }
    
    private void deleteWorld() {
        // Deletion runs on a new thread, and every screen change is passed back through
        // field_22787.execute rather than made from that thread.
        new Thread(() -> {
            try {
                boolean deleted = worldManager.deleteWorld(world.getId());
                this.field_22787.execute(() -> {
                    // On true this returns to parent; on false it shows a failure popup over this
                    // screen instead.
                    this.field_22787.method_1507(deleted ? parent : new WarningPopupScreen(this, "Delete Failed", "The world could not be deleted. Please try again."));
                });
            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    this.field_22787.method_1507(new WarningPopupScreen(this, "Delete Failed", "Delete failed: " + e.getMessage()));
                });
            }
        }).start();
    }
    
    private void updateMaxScroll() {
        int contentHeight = calculateContentHeight();
        // Example: field_22790 of 480 leaves 360 visible, so 500 of content gives a
        // maxScrollOffset of 140.
        int visibleHeight = this.field_22790 - 120;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }
    
    private int calculateContentHeight() {
        // 80 accounts for the header block, and each section then adds 30 for its title, 12 per
        // wrapped line and 10 after the section.
        int height = 80;
        
        for (ScanReportData.ScanReportSection section : reportData.getAllSections()) {
            height += 30;
            for (ScanReportData.ScanReportItem item : section.items) {
                // Wraps with the same width renderContent uses, the column width minus 20; a
                // 640-wide screen gives min(500, 600) - 20 = 480.
                height += wrapText(item.text, Math.min(500, this.field_22789 - 40) - 20).size() * 12;
            }
            height += 10;
        }
        
        return height;
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);
        
        context.method_25300(this.field_22793, "🔒 Security Scan Report", this.field_22789 / 2, 15, 0xFFFFFF);
        
        renderContent(context, mouseX, mouseY);
        
        super.method_25394(context, mouseX, mouseY, delta);
        
        // The scroll hint appears only when the content overflows the visible height.
        if (maxScrollOffset > 0) {
            context.method_25303(this.field_22793, "↕ Scroll for more", this.field_22789 / 2 - 40, this.field_22790 - 50, 0x888888);
        }
    }
    
    private void renderContent(class_332 context, int mouseX, int mouseY) {
        int startY = 40;
        int endY = this.field_22790 - 60;
        int centerX = this.field_22789 / 2;
        int contentWidth = Math.min(500, this.field_22789 - 40);
        int contentX = centerX - contentWidth / 2;
        
        // Clips drawing to the band from y 40 to field_22790 - 60; the header is inside it and
        // scrolls with everything else.
        context.method_44379(0, startY, this.field_22789, endY);
        
        int y = startY - scrollOffset;
        
        context.method_25303(this.field_22793, "§lWorld: §r" + reportData.getWorldName(), contentX, y, 0xFFFFFF);
        y += 15;
        context.method_25303(this.field_22793, "§7Author: " + reportData.getAuthor(), contentX, y, 0xAAAAAA);
        y += 20;
        
        String threatText = "Threat Level: " + reportData.getThreatLevel();
        context.method_25303(this.field_22793, threatText, contentX, y, reportData.getThreatColor());
        y += 15;
        
        String statusText = "Status: " + reportData.getStatus();
        context.method_25303(this.field_22793, statusText, contentX, y, reportData.getStatusColor());
        y += 25;
        
        context.method_25294(contentX, y, contentX + contentWidth, y + 1, 0xFF404040);
        y += 15;
        
        // Without details only this line is drawn under the divider.
        if (!reportData.hasDetails()) {
            context.method_25303(this.field_22793, "§7No scan details available", contentX, y, 0x888888);
        } else {
            for (ScanReportData.ScanReportSection section : reportData.getAllSections()) {
                context.method_25303(this.field_22793, section.title, contentX, y, section.titleColor);
                y += 18;
                
                for (ScanReportData.ScanReportItem item : section.items) {
                    // Wrapped 20 px narrower than the column, leaving room for the 5 px indent and
                    // the bullet prefix.
                    List<String> lines = wrapText(item.text, contentWidth - 20);
                    for (String line : lines) {
                        context.method_25303(this.field_22793, "  • " + line, contentX + 5, y, item.color);
                        y += 12;
                    }
                }
                
                y += 10;
            }
        }
        
        context.method_44380();
    }
    
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Splits on single spaces, so consecutive spaces give empty words, which are kept as extra
        // spaces within a line.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            // Measures the line with the next word added before committing that word.
            if (field_22793.method_1727(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                // A full line is flushed and the word begins the next one. A word that is wider
                // than maxWidth on its own becomes its own unbroken line, and currentLine stays
                // empty.
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }
        
        // Flushes the last partial line; empty text produces no lines, so that item adds no
        // height.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines;
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        // Scrolls the same way as the paused list: 20 px per unit of delta, clamped to
        // 0..maxScrollOffset, and always reported handled.
        scrollOffset -= (int)(scrollDelta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }
}
