/*
 * Builds the main Tunnely menu: a centred column of buttons that scrolls when it is too tall, a
 * Donate/Back bar pinned to the bottom, a one-line footer message, and a notification bell when
 * logged in. method_25426 builds everything in a fixed order: header offset, menu column, then
 * bottom bar, which reuses the width the column computed. For a logged-in user it also starts a
 * background thread. That thread may replace this screen with LoginScreen or
 * UsernameSelectionScreen, or else start the presence, messaging and key services. Scrolling,
 * clicking and ticking all work on the shared scrollY, spacing and stack fields, then re-run
 * layoutButtons.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.NotificationBell;

/**
 * Main Tunnely dashboard with bottom bar and dynamic layout
 */
public class TunnelyMainScreen extends class_437 {
    /**
     * The screen that Back, method_25419 and the login or username redirects hand control to; menu
     * buttons pass this screen instead, so their targets come back here.
     */
    private final class_437 parent;
    private final TunnelConfig config;
    private final TunnelManager manager;

    // ---- Dynamic layout support ----
    private final List<class_4185> menuButtons = new ArrayList<>();

    /**
     * Set in computeButtons and read again by layoutButtons and addBottomBar, so addBottomBar must
     * run after computeButtons or the bottom bar gets width 0.
     */
    private int buttonWidth;
    private final int buttonHeight = 20;

    // Safe-area dims
    private int centerCardTop;            // top of the menu area, below the header
    /**
     * The menu area ends at height minus 70, and the footer text is drawn on that same line.
     * Donate sits at height minus 55 and Back at height minus 30.
     */
    private final int safeBottom = 70;    // reserve room at bottom for Donate/Back (+ footer text)

    // Vertical stacking
    private int spacingPx;                // computed spacing
    private int stackStartY;              // computed starting y
    private int stackTotalH;              // computed total height
    private boolean scrollingEnabled;     // whether we must scroll
    /**
     * Pixels scrolled down from the top of the stack, kept within 0 and stackTotalH minus the area
     * height by method_25401.
     */
    private double scrollY = 0;           // scroll offset (0..maxScroll)

    // Footer error msg
    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    /**
     * Counts ticks up to 40, then resets, so the host label is refreshed every 40th tick rather
     * than every tick.
     */
    private int tickCounter = 0;

    // Buttons referenced after init
    private class_4185 hostButton;
    private class_4185 donateButton;
    private class_4185 backButton;

    // Notification bell
    private NotificationBell notificationBell;
    /**
     * Written by renderNotificationBell on each frame and read by method_25402, so a click uses
     * the hover state from the last drawn frame.
     */
    private boolean bellHovered = false;

    public TunnelyMainScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.manager = TunnelManager.getInstance();
    }

    /**
     * method_37067 runs before anything is added, so a rebuild from method_25410 does not leave
     * duplicate buttons. Each call also replaces the manager's disconnect listener and, when
     * logged in, builds a new bell and starts a new init thread.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        this.method_37067();
        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();

        // Set up disconnect listener to refresh UI when host disconnects
        manager.setDisconnectListener(() -> {
            // Schedule button update on main thread
            this.field_22787.execute(() -> {
                // The listener may fire off the thread that runs this screen, so the label change
                // is passed through field_22787.execute.
                updateHostButtonText();
            });
        });
        
        // Initialize notification bell if authenticated
        if (config.isAuthenticated()) {
            // Any failure here leaves notificationBell null; tick, render and click all check for
            // null, so the screen simply shows no bell.
            try {
                WorldManager worldManager = new WorldManager();
                notificationBell = new NotificationBell(worldManager.getNotificationManager());
                notificationBell.forceUpdate(); // Initial notification check
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to initialize notification bell: " + e.getMessage());
            }
        }
        
        // Check the session and profile in the background
        if (config.isAuthenticated()) {
            // The network checks run on a separate thread named Tunnely-Init so that init returns
            // at once. Every screen switch from this thread goes through field_22787.execute.
            new Thread(() -> {
                try {
                    SupabaseClient client = new SupabaseClient();
                    if (client.needsLogin()) {
                        // Session no longer valid - redirect to login
                        this.field_22787.execute(() -> {
                            this.field_22787.method_1507(new LoginScreen(parent));
                        });
                        return;
                    }
                    
                    // Check if user has username set (required)
                    JsonObject profile = client.getOwnProfile();
                    // A profile without a minecraft_name key counts the same as no profile: the
                    // user is sent to UsernameSelectionScreen and no services start.
                    if (profile == null || !profile.has("minecraft_name")) {
                        // User missing profile or username - redirect to username selection
                        System.out.println("[Tunnely] User missing profile or username, redirecting to username selection");
                        this.field_22787.execute(() -> {
                            this.field_22787.method_1507(new UsernameSelectionScreen(parent, true));
                        });
                        return;
                    }
                    
                    // User is fully authenticated - start services
                    PresenceManager.getInstance().start();
                    MessageManager.getInstance().start();
                    
                    // Initialize encryption keys for messaging
                    EncryptionKeyManager.initializeKeys();
                    
                } catch (Exception e) {
                    // Log error but don't crash
                    System.err.println("[Tunnely] Background initialization error: " + e.getMessage());
                }
            }, "Tunnely-Init").start();
        }
    }

    // Safe space below header "Tunnely" + "NAT Traversal" labels
    private void computeHeaderSafeTop() {
        // Labels at y = 15 and y = 28
        this.centerCardTop = 45;
    }

    /**
     * Width is 30% of the screen, clamped to between 160 and 240. For example, 640 gives 192, 400
     * gives 120 and is raised to 160, and 1000 gives 300 and is cut to 240. Every button is
     * created at y 0; layoutButtons sets the real positions.
     */
    private void computeButtons() {
        menuButtons.clear();

        buttonWidth = Math.min(240, Math.max(160, (int)(this.field_22789 * 0.30)));
        int centerX = this.field_22789 / 2 - buttonWidth / 2;

        boolean authed = config.isAuthenticated();

        // Build list of buttons dynamically
        if (!authed) {
            // A user who is not logged in gets only this single button.
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Login / Register"),
                    button -> this.field_22787.method_1507(new LoginScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());
        } else {
            // Hosting needs a non-null method_1576. Without one, the host button is built inactive
            // and a grey tip goes to the footer.
            boolean inSingleplayer = this.field_22787.method_1576() != null;
            boolean isHosting = this.manager.isHosting();
            String buttonText = isHosting ? "Manage" : "Host Game";
            
            hostButton = class_4185.method_46430(class_2561.method_43470(buttonText),
                    button -> {
                        // The check is repeated at click time because the button keeps the state
                        // it had when it was last built.
                        if (this.field_22787.method_1576() != null) {
                            this.field_22787.method_1507(new HostGameScreen(this));
                        } else {
                            setFooterMessage("§cPlease create or load a world first before hosting!", 0xFF5555);
                        }
                    })
                    .method_46434(centerX, 0, buttonWidth, buttonHeight)
                    .method_46431();
            hostButton.field_22763 = inSingleplayer;
            menuButtons.add(hostButton);
            if (!inSingleplayer) {
                setFooterMessage("§7Tip: Create or load a world to enable hosting", 0xAAAAAA);
            }

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Friends & Servers"),
                    button -> this.field_22787.method_1507(new UnifiedFriendsScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Direct Join"),
                            button -> this.field_22787.method_1507(new DirectJoinScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Invites"),
                    button -> this.field_22787.method_1507(new InvitesScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Public Lobbies"),
                            button -> this.field_22787.method_1507(new PublicLobbiesScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("\uD83C\uDF0D Browse Worlds"),
                            button -> this.field_22787.method_1507(new WorldBrowserScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Settings"),
                    button -> this.field_22787.method_1507(new SettingsScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());
        }

        // Compute vertical stacking
        int count = menuButtons.size();
        int areaTop = centerCardTop;
        int areaBottom = this.field_22790 - safeBottom; // bottom bar space
        int areaH = Math.max(0, areaBottom - areaTop);

        int idealSpacing = 22;
        int minSpacing = 5;

        spacingPx = idealSpacing;
        int needed = count * buttonHeight + (count - 1) * spacingPx;
        if (needed > areaH) {
            // try reducing spacing
            int neededAtMinSpacing = count * buttonHeight + (count - 1) * minSpacing;
            spacingPx = (neededAtMinSpacing > areaH) ? minSpacing : ((areaH - count * buttonHeight) / Math.max(1, count - 1));
        }
        stackTotalH = count * buttonHeight + (count - 1) * spacingPx;
        scrollingEnabled = stackTotalH > areaH;
        // When the stack fits, any old offset is dropped, so a resize to a larger window cannot
        // leave the column shifted.
        if (!scrollingEnabled) scrollY = 0;

        // Starting position (center if it fits)
        stackStartY = areaTop + Math.max(0, (areaH - stackTotalH) / 2);

        // Add all menu buttons to children
        for (class_4185 b : menuButtons) this.method_37063(b);
        layoutButtons(); // apply initial positions with scroll
    }

    /**
     * Places each button from stackStartY, shifted up by scrollY, one buttonHeight+spacingPx
     * apart. Buttons can end up outside the clip area; method_25402 keeps them from being clicked
     * there.
     */
    private void layoutButtons() {
        int y = stackStartY - (int)Math.max(0, scrollY);
        int centerX = this.field_22789 / 2 - buttonWidth / 2;
        for (class_4185 b : menuButtons) {
            b.method_46421(centerX);
            b.method_46419(y);
            y += buttonHeight + spacingPx;
        }
    }

    /**
     * Both buttons are anchored to the bottom edge, so they stay put while the menu scrolls.
     */
    private void addBottomBar() {
        int centerX = this.field_22789 / 2 - buttonWidth / 2;

        // Donate button (opens ko-fi)
        this.donateButton = class_4185.method_46430(class_2561.method_43470("Donate"), btn -> openDonate())
                .method_46434(centerX, this.field_22790 - 55, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.donateButton);

        // Back button (back to parent)
        this.backButton = class_4185.method_46430(class_2561.method_43470("Back"), btn -> this.field_22787.method_1507(parent))
                .method_46434(centerX, this.field_22790 - 30, buttonWidth, buttonHeight)
                .method_46431();
        this.method_37063(this.backButton);
    }

    /**
     * A successful open clears the footer, which also removes the hosting tip; a failure replaces
     * it with a red message.
     */
    private void openDonate() {
        try {
            class_156.method_668().method_670("https://ko-fi.com/exampledev");
            footerMessage = "";
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            footerMessage = "§cFailed to open browser";
            footerColor = 0xFF5555;
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        tickCounter++;
        if (tickCounter >= 40) { // Update every 2 seconds
            tickCounter = 0;
            updateHostButtonText();
        }
        
        // Update notifications
        if (notificationBell != null) {
            notificationBell.update();
        }
    }

    /**
     * Draw order is background, header, bell, clipped menu, bottom bar, footer text, then
     * scrollbar on top.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        this.method_25420(g);
        // Header
        g.method_25300(this.field_22793, "§6§lTunnely",
                this.field_22789 / 2, 15, 0xFFFFFF);
        g.method_25300(this.field_22793, "§7NAT Traversal",
                this.field_22789 / 2, 28, 0xAAAAAA);

        // Render notification bell
        if (notificationBell != null) {
            renderNotificationBell(g, mouseX, mouseY);
        }

        // Center menu with masked scrolling
        int areaTop = centerCardTop;
        int areaBottom = this.field_22790 - safeBottom;
        // The clip covers exactly the menu area, so buttons scrolled past either edge are hidden.
        g.method_44379(0, areaTop, this.field_22789, areaBottom);
        for (class_4185 btn : menuButtons) btn.method_25394(g, mouseX, mouseY, delta);
        g.method_44380();

        // Bottom bar (static)
        if (donateButton != null) donateButton.method_25394(g, mouseX, mouseY, delta);
        if (backButton != null) backButton.method_25394(g, mouseX, mouseY, delta);

        // Footer info
        if (!footerMessage.isEmpty()) {
            g.method_25300(this.field_22793, footerMessage,
                    this.field_22789 / 2, this.field_22790 - safeBottom, footerColor);
        }

        // Scrollbar (if needed)
        if (scrollingEnabled) {
            areaTop = centerCardTop;
            int areaH = Math.max(10, areaBottom - areaTop);
            int barW = 6;
            int barX = this.field_22789 - (barW + 4);
            int total = Math.max(1, stackTotalH);
            int thumbH = Math.max(20, areaH * areaH / total);
            int maxScroll = Math.max(1, stackTotalH - areaH);
            int thumbY = areaTop + (int)(scrollY * (areaH - thumbH) / maxScroll);
            // track
            g.method_25294(barX, areaTop, barX + barW, areaTop + areaH, 0x40FFFFFF);
            // thumb
            g.method_25294(barX, thumbY, barX + barW, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    /**
     * Each scroll unit moves 22 px, the same as the ideal spacing; a positive vAmt reduces
     * scrollY, which moves the view up. The new offset is clamped, then the buttons are moved.
     */
    @Override
    public boolean method_25401(double mx, double my, double vAmt) {
        if (!scrollingEnabled) return super.method_25401(mx, my, vAmt);
        int areaTop = centerCardTop;
        int areaBottom = this.field_22790 - safeBottom;
        int areaH = Math.max(10, areaBottom - areaTop);
        int maxScroll = Math.max(0, stackTotalH - areaH);
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - vAmt * 22));
        layoutButtons();
        return true;
    }

    /**
     * Checks run in order: the hovered bell, then the bottom bar, then menu buttons only while the
     * pointer's y is inside the menu area. The y check keeps buttons that are scrolled behind the
     * header or bottom bar from taking clicks.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Handle notification bell click first
        if (button == 0 && bellHovered && notificationBell != null) {
            this.field_22787.method_1507(new NotificationPanelScreen(this, notificationBell));
            return true;
        }
        
        // Bottom bar buttons are checked before the menu area
        if (donateButton != null && donateButton.method_25402(mx, my, button)) return true;
        if (backButton != null && backButton.method_25402(mx, my, button)) return true;

        // Only valid when cursor is within the main menu clip area
        int areaTop = centerCardTop;
        int areaBottom = this.field_22790 - safeBottom;
        if (my >= areaTop && my <= areaBottom) {
            for (class_4185 btn : menuButtons) {
                if (btn.method_25402(mx, my, button)) return true;
            }
        }
        return super.method_25402(mx, my, button);
    }
    
    /**
     * Rebuilds the whole layout for the new size. scrollY carries over, so the offset is kept
     * whenever the new stack still scrolls.
     */
    @Override
    public void method_25410(class_310 mc, int w, int h) {
        super.method_25410(mc, w, h);
        this.method_37067();
        this.method_25426();
    }

    /**
     * Closing returns to the parent screen.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
    
    /**
     * Returning false means opening this screen does not pause the game.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    private void setFooterMessage(String message, int color) {
        footerMessage = message;
        footerColor = color;
    }
    
    /**
     * Used by the 40-tick refresh and by the disconnect listener. It does nothing until a
     * logged-in build has created hostButton, and it logs each update.
     */
    private void updateHostButtonText() {
        if (hostButton != null) {
            boolean isHosting = this.manager.isHosting();
            String buttonText = isHosting ? "Manage" : "Host Game";
            hostButton.method_25355(class_2561.method_43470(buttonText));
            System.out.println("[Tunnely] Host button updated: " + buttonText);
        }
    }
    
    /**
     * Render the notification bell icon with unread count badge
     */
    private void renderNotificationBell(class_332 g, int mouseX, int mouseY) {
        int bellX = this.field_22789 - 30;
        int bellY = 15;
        int bellSize = 16;
        
        // Check if mouse is hovering over the bell
        bellHovered = mouseX >= bellX && mouseX <= bellX + bellSize &&
                     mouseY >= bellY && mouseY <= bellY + bellSize;
        
        // Draw bell icon (text symbol)
        int bellColor = bellHovered ? 0xFFFFFF : 0xCCCCCC;
        g.method_25303(this.field_22793, "🔔", bellX, bellY, bellColor);
        
        // Draw badge if there are unread notifications
        if (notificationBell.shouldShowBadge()) {
            String badgeText = notificationBell.getBadgeText();
            int badgeColor = notificationBell.hasCriticalNotifications() ? 0xFFFF3333 : 0xFF3366FF;
            
            // Badge background
            int badgeX = bellX + 12;
            int badgeY = bellY - 2;
            int badgeRadius = 8;
            g.method_25294(badgeX - badgeRadius, badgeY, badgeX + badgeRadius, badgeY + badgeRadius * 2, badgeColor);
            
            // Badge text
            int textWidth = this.field_22793.method_1727(badgeText);
            g.method_25303(this.field_22793, badgeText, 
                badgeX - textWidth / 2, badgeY + 2, 0xFFFFFF);
        }
        
        // Show tooltip on hover
        if (bellHovered) {
            int unreadCount = notificationBell.getUnreadCount();
            String tooltip = unreadCount > 0 ? 
                "§e" + unreadCount + " unread notification" + (unreadCount > 1 ? "s" : "") :
                "§7No new notifications";
            
            g.method_25303(this.field_22793, tooltip, bellX - 60, bellY + 20, 0xFFFFFF);
        }
    }
}
