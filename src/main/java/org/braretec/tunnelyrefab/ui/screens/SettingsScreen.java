/*
 * Builds a settings form from TunnelConfig: three checkboxes seeded from its values, plus buttons
 * for username and download sub-screens, logout, opening an account page in the browser, saving,
 * and going back. Checkbox states reach the config only when Save Settings is pressed; leaving
 * through Back or method_25419 saves nothing. Each run of method_25426 starts a background fetch
 * of the profile name into currentUsername, which method_25394 shows once it is non-empty.
 * statusMessage and statusColor carry feedback from save, logout and the browser action to the
 * bottom line.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;

public class SettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Obtained from TunnelConfig.getInstance(); saveSettings and logout write to it and call
     * save().
     */
    private final TunnelConfig config;
    
    private class_4286 enableTunnelingCheckbox;
    private class_4286 debugModeCheckbox;
    private class_4286 messageNotificationsCheckbox;
    
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    
    /**
     * Written from the loader thread and read during rendering; while it is empty, the username
     * label is not drawn.
     */
    private String currentUsername = "";
    
    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = this.field_22789 / 2 - buttonWidth / 2;
        // Controls stack 30 px apart starting 130 px above centre: checkboxes at +0, +30 and +60,
        // then buttons from +90 through +210.
        int startY = this.field_22790 / 2 - 130;
        
        // Runs on every init, so each new layout starts another fetch.
        loadCurrentUsername();
        
        enableTunnelingCheckbox = new class_4286(
            centerX,
            startY,
            buttonWidth,
            buttonHeight,
            class_2561.method_43470("Enable Tunneling"),
            config.isEnableTunneling()
        );
        this.method_37063(enableTunnelingCheckbox);
        
        debugModeCheckbox = new class_4286(
            centerX,
            startY + 30,
            buttonWidth,
            buttonHeight,
            class_2561.method_43470("Debug Mode"),
            config.isDebugMode()
        );
        this.method_37063(debugModeCheckbox);
        
        messageNotificationsCheckbox = new class_4286(
            centerX,
            startY + 60,
            buttonWidth,
            buttonHeight,
            class_2561.method_43470("Message Notifications"),
            config.isMessageNotificationsEnabled()
        );
        this.method_37063(messageNotificationsCheckbox);
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Change Username"), button -> {
            this.field_22787.method_1507(new UsernameSelectionScreen(this, false));
        }).method_46434(centerX, startY + 90, buttonWidth, buttonHeight).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("⬇ Download Settings"), button -> {
            this.field_22787.method_1507(new DownloadSettingsScreen(this));
        }).method_46434(centerX, startY + 120, buttonWidth, buttonHeight).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Logout"), button -> {
            logout();
        }).method_46434(centerX, startY + 150, buttonWidth, buttonHeight).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cDelete Account"), button -> {
            openDeleteAccountPage();
        }).method_46434(centerX, startY + 180, buttonWidth, buttonHeight).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save Settings"), button -> {
            saveSettings();
        }).method_46434(centerX, startY + 210, buttonWidth, buttonHeight).method_46431());
        
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            this.field_22787.method_1507(parent);
        }).method_46434(centerX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431());
    }
    
    private void loadCurrentUsername() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();
                
                // A null profile or a missing minecraft_name field shows "Not set"; any exception
                // shows "Error loading".
                if (profile != null && profile.has("minecraft_name")) {
                    this.currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    this.currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                this.currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }
    
    private void saveSettings() {
        // Copies each checkbox's method_20372 value into the config, and save() then writes all
        // three together.
        config.setEnableTunneling(enableTunnelingCheckbox.method_20372());
        config.setDebugMode(debugModeCheckbox.method_20372());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.method_20372());
        
        config.save();
        
        statusMessage = "§aSettings saved!";
        statusColor = 0x00FF00;
    }
    
    private void openDeleteAccountPage() {
        try {
            // A failure to open the page is caught and reported on the status line instead of
            // propagating.
            class_156.method_668().method_670("https://account-portal.example");
            statusMessage = "§eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "§cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }
    
    private void logout() {
        // Stop all active connections before logging out
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();
        // Stops the managers and resets the keys first. Then the stored token is blanked and
        // saved, so the cleared token is written out.
        EncryptionKeyManager.reset();

        config.setUserJwtToken("");
        config.save();

        statusMessage = "§aLogged out successfully";
        statusColor = 0x00FF00;
        
        // Leaves the status line up for one second, then moves to TunnelyMainScreen through
        // field_22787.execute. An interrupt only prints the trace and the screen stays.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                this.field_22787.execute(() -> {
                    this.field_22787.method_1507(new TunnelyMainScreen(this.parent));
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background and widgets are drawn first, so the text labels land above them.
        this.method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);
        
        context.method_25300(this.field_22793, "§6§lSettings", this.field_22789 / 2, 30, 0xFFFFFF);
        
        if (!currentUsername.isEmpty()) {
            context.method_25300(this.field_22793, "§7Current Username: §f" + currentUsername, this.field_22789 / 2, 50, 0xFFFFFF);
        }
        
        int infoY = 150;
        // The file labels sit 150 and 165 px below centre, below the last form row at +80.
        context.method_25300(this.field_22793, "§7Configuration File:", this.field_22789 / 2, this.field_22790 / 2 + infoY, 0xAAAAAA);
        context.method_25300(this.field_22793, "§econfig/tunnelyrefab.json",
            this.field_22789 / 2, this.field_22790 / 2 + infoY + 15, 0xFFFFFF);
        
        if (!statusMessage.isEmpty()) {
            context.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, this.field_22790 - 50, statusColor);
        }
    }
    
    @Override
    public void method_25419() {
        // Returns to parent without saving, the same as Back.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
}
