/*
 * Lets the user set a download speed limit with a linear slider or six preset buttons, and shows
 * the limit held in the shared TunnelConfig. Moving the slider writes the limit to both the config
 * and this screen's own WorldManager, while a preset goes to the manager and the slider then takes
 * its position from the config. The render pass reads the config each frame, so the displayed
 * limit follows whatever the config holds.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen for configuring download settings including bandwidth limits
 */
public class DownloadSettingsScreen extends class_437 {
    /**
     * Screen restored by the Back button.
     */
    private final class_437 parent;
    /**
     * Shared instance from getInstance; it is both the slider's source and the limit text shown
     * under it.
     */
    private final TunnelConfig config;
    /**
     * A fresh manager per screen; both the presets and the slider set its limit.
     */
    private final WorldManager worldManager;
    
    private BandwidthSlider bandwidthSlider;
    /**
     * Empty until an action sets it, and drawn only when non-empty.
     */
    private String statusMessage = "";
    
    public DownloadSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Download Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        
        // Bandwidth slider
        bandwidthSlider = new BandwidthSlider(centerX - 150, centerY - 20, 300, 20);
        this.method_37063(bandwidthSlider);
        
        // Preset buttons
        int presetY = centerY + 20;
        int buttonSpacing = 95;
        // startX is centerX − 285; six 85-wide buttons at a 95 step end at centerX + 275, so the
        // row sits slightly left of centre.
        int startX = centerX - (buttonSpacing * 3);
        
        addPresetButton(startX, presetY, "Unlimited", 0L);
        // Values are multiples of 1024, for example 100 × 1024 = 102400 bytes per second.
        addPresetButton(startX + buttonSpacing, presetY, "100 KB/s", 100L * 1024L);
        addPresetButton(startX + buttonSpacing * 2, presetY, "500 KB/s", 500L * 1024L);
        addPresetButton(startX + buttonSpacing * 3, presetY, "1 MB/s", 1024L * 1024L);
        addPresetButton(startX + buttonSpacing * 4, presetY, "2 MB/s", 2048L * 1024L);
        addPresetButton(startX + buttonSpacing * 5, presetY, "5 MB/s", 5120L * 1024L);
        
        // Save button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Settings"), button -> {
            saveSettings();
        })
        .method_46434(centerX - 100, centerY + 80, 200, 20)
        .method_46431());
        
        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("← Back"), button -> {
            field_22787.method_1507(parent);
        })
        .method_46434(centerX - 50, this.field_22790 - 30, 100, 20)
        .method_46431());
    }
    
    private void addPresetButton(int x, int y, String label, long bytesPerSecond) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> {
            setBandwidthPreset(bytesPerSecond);
        })
        .method_46434(x, y, 85, 18)
        .method_46431());
    }
    
    /**
     * The manager is updated before the slider resyncs; the slider then takes its position from
     * the limit stored in the config.
     */
    private void setBandwidthPreset(long bytesPerSecond) {
        worldManager.setBandwidthLimit(bytesPerSecond);
        bandwidthSlider.updateFromConfig();
        statusMessage = "§aPreset applied: " + formatBytesPerSecond(bytesPerSecond);
    }
    
    private void saveSettings() {
        statusMessage = "§aSettings saved!";
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        
        // Title
        graphics.method_25300(this.field_22793, "⚙ Download Settings", 
            centerX, 20, 0xFFFFFF);
        
        graphics.method_25300(this.field_22793, "§7Configure download speed limits", 
            centerX, 40, 0xAAAAAA);
        
        // Bandwidth section
        graphics.method_25300(this.field_22793, "Download Speed Limit", 
            centerX, centerY - 40, 0xFFFFFF);
        
        // Read from the config every frame, so a slider release shows here at once.
        long currentLimit = config.getDownloadBandwidthLimit();
        String limitText = formatBytesPerSecond(currentLimit);
        graphics.method_25300(this.field_22793, "§e" + limitText, 
            centerX, centerY + 5, 0xFFFF55);
        
        // Info text
        String helpText1 = "§7Set to 0 (Unlimited) for maximum speed";
        String helpText2 = "§7Limit speed to avoid network congestion";
        graphics.method_25300(this.field_22793, helpText1, 
            centerX, centerY - 60, 0x888888);
        graphics.method_25300(this.field_22793, helpText2, 
            centerX, centerY - 48, 0x888888);
        
        // Preset buttons label
        graphics.method_25300(this.field_22793, "§7Quick Presets", 
            centerX, centerY + 60, 0xAAAAAA);
        
        // Use case examples
        int useCaseY = centerY + 110;
        graphics.method_25300(this.field_22793, "§8Recommendations:", 
            centerX, useCaseY, 0x666666);
        graphics.method_25303(this.field_22793, "§8• Gaming (active): 1-2 MB/s", 
            centerX - 150, useCaseY + 15, 0x666666);
        graphics.method_25303(this.field_22793, "§8• Shared network: 500 KB/s", 
            centerX - 150, useCaseY + 27, 0x666666);
        graphics.method_25303(this.field_22793, "§8• Mobile hotspot: 100 KB/s", 
            centerX - 150, useCaseY + 39, 0x666666);
        graphics.method_25303(this.field_22793, "§8• No constraint: Unlimited", 
            centerX - 150, useCaseY + 51, 0x666666);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 20 pixels above the Back button near the bottom edge.
            graphics.method_25300(this.field_22793, statusMessage, 
                centerX, this.field_22790 - 50, 0xFFFFFF);
        }
        
        // Render widgets
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * Same conversion as the progress screen's: 5242880 gives exp 2 and "5.0 MB/s", 1000 gives
     * "1000 B/s", and 0 gives "Unlimited".
     */
    private String formatBytesPerSecond(long bytesPerSecond) {
        if (bytesPerSecond == 0) return "Unlimited";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
        String pre = "" + ("KMGTPE").charAt(exp - 1);
        return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), pre);
    }
    
    /**
     * Linear bandwidth slider
     */
    private class BandwidthSlider extends class_357 {
        /**
         * 10485760 bytes per second at the slider's right end.
         */
        private static final long MAX_LIMIT = 10 * 1024 * 1024; // 10 MB/s
        
        public BandwidthSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            updateFromConfig();
            method_25346();
        }
        
        /**
         * Linear mapping from the config: 512000 / 10485760 is about 0.049, and limits above the
         * maximum clamp to 1.0.
         */
        public void updateFromConfig() {
            long currentLimit = config.getDownloadBandwidthLimit();
            if (currentLimit == 0) {
                this.field_22753 = 0.0; // Unlimited
            } else {
                // Linear scale: value = limit / MAX_LIMIT
                this.field_22753 = Math.min(1.0, currentLimit / (double)MAX_LIMIT);
            }
            method_25346();
        }
        
        @Override
        protected void method_25346() {
            // Truncates value × MAX_LIMIT: at 0.5 this is 5242880, labelled "5.0 MB/s".
            long limit = (long)(this.field_22753 * MAX_LIMIT);
            if (limit < 10 * 1024) { // Less than 10 KB/s -> unlimited
                limit = 0;
            }
            this.method_25355(class_2561.method_43470(formatBytesPerSecond(limit)));
        }
        
        @Override
        protected void method_25344() {
            // Uses the same threshold as the label, so the stored value matches what is shown; the
            // config is written before the manager and both get the same number.
            long limit = (long)(this.field_22753 * MAX_LIMIT);
            if (limit < 10 * 1024) { // Less than 10 KB/s -> unlimited
                limit = 0;
            }
            config.setDownloadBandwidthLimit(limit);
            worldManager.setBandwidthLimit(limit);
            statusMessage = "§aBandwidth limit updated";
        }
    }
}
