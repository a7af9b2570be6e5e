/*
 * Builds the Tunnely multiplayer menu: a centred column of buttons that scrolls when it is too
 * tall, above a Donate/Back bar pinned to the bottom. On init, a logged-in session that needs a
 * new login sends the user to LoginScreen before any layout is built. Otherwise computeButtons
 * builds either a single login button or the full menu, works out spacing, start y and whether to
 * scroll, and then addBottomBar reuses its button width. Scroll and click handlers share scrollY,
 * spacingPx and stackTotalH with layoutButtons, which moves every menu button.
 */
package org.braretec.tunnelyrefab.ui.screens;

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

/**
 * Tunnely Multiplayer screen with bottom bar and dynamic layout
 */
public class TunnelyMultiplayerScreen extends class_437 {
    private final class_437 parent;
    private final TunnelConfig config;

    // ---- Dynamic layout support ----
    private final List<class_4185> menuButtons = new ArrayList<>();

    private int buttonWidth;
    private final int buttonHeight = 20;

    // Safe-area dims
    private int centerCardTop;            // top of the menu area, below the header
    /**
     * The menu area ends at height minus 70. Here the footer text is drawn 5 px lower, at height
     * minus 65, inside the bottom reserve.
     */
    private final int safeBottom = 70;    // reserve room at bottom for Donate/Back (+ footer text)

    // Vertical stacking
    private int spacingPx;                // computed spacing
    private int stackStartY;              // computed starting y
    private int stackTotalH;              // computed total height
    private boolean scrollingEnabled;     // whether we must scroll
    /**
     * Pixels scrolled down from the top of the stack; method_25401 clamps it and layoutButtons
     * subtracts it from each button's y.
     */
    private double scrollY = 0;           // scroll offset (0..maxScroll)

    // Footer error msg
    private String footerMessage = "";
    private int footerColor = 0xFFFFFF;

    // Keep track of buttons in bottom bar
    private class_4185 donateButton;
    private class_4185 backButton;

    public TunnelyMultiplayerScreen(class_437 parent) {
        super(class_2561.method_43470("Tunnely Multiplayer"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    /**
     * The session check runs on the calling thread. When it sends the user to LoginScreen, the
     * early return skips building the menu and bottom bar.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        this.method_37067();
        
        // Check authentication and require login if needed
        if (config.isAuthenticated()) {
            SupabaseClient client = new SupabaseClient();
            if (client.needsLogin()) {
                // Not authenticated - show login screen
                this.field_22787.method_1507(new LoginScreen(parent));
                return;
            }
        }
        
        computeHeaderSafeTop();
        computeButtons();
        addBottomBar();
    }

    // Safe space below the two header labels
    private void computeHeaderSafeTop() {
        // Labels at y = 15 and y = 28
        this.centerCardTop = 45;
    }

    /**
     * Width is 30% of the screen, clamped to between 160 and 240. A user who is not logged in gets
     * one Login button plus a grey footer hint.
     */
    private void computeButtons() {
        menuButtons.clear();

        buttonWidth = Math.min(240, Math.max(160, (int)(this.field_22789 * 0.30)));
        int centerX = this.field_22789 / 2 - buttonWidth / 2;

        boolean authed = config.isAuthenticated();

        // Build list of buttons dynamically
        if (!authed) {
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Login / Register"),
                    button -> this.field_22787.method_1507(new LoginScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());
            setFooterMessage("§7Please log in to access Tunnely multiplayer features", 0xAAAAAA);
        } else {
            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Direct Join"),
                            button -> this.field_22787.method_1507(new DirectJoinScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Join Friends"),
                            button -> this.field_22787.method_1507(new JoinFriendsScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Public Lobbies"),
                            button -> this.field_22787.method_1507(new PublicLobbiesScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Manage Friends"),
                    button -> this.field_22787.method_1507(new FriendsScreen(this)))
                    .method_46434(centerX, 0, buttonWidth, buttonHeight).method_46431());

            menuButtons.add(class_4185.method_46430(class_2561.method_43470("Invites"),
                    button -> this.field_22787.method_1507(new InvitesScreen(this)))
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
        if (!scrollingEnabled) scrollY = 0;

        // Starting position (center if it fits)
        stackStartY = areaTop + Math.max(0, (areaH - stackTotalH) / 2);

        // Add all menu buttons to children
        for (class_4185 b : menuButtons) this.method_37063(b);
        layoutButtons(); // apply initial positions with scroll
    }

    /**
     * Stacks the buttons from stackStartY minus scrollY at a fixed pitch of
     * buttonHeight+spacingPx, so each scroll step moves the whole column together.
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
     * Both bars use the menu's buttonWidth, so computeButtons has to run first.
     */
    private void addBottomBar() {
        int centerX = this.field_22789 / 2 - buttonWidth / 2;

        // Donate button (opens the mod page)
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
     * Unlike the main screen, a successful open leaves the footer as it was; only a failure
     * overwrites it with a red message.
     */
    private void openDonate() {
        try {
            class_156.method_668().method_670("https://modrinth.com/mod/tunnely");
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to open browser: " + e.getMessage());
            setFooterMessage("§cFailed to open browser", 0xFF5555);
        }
    }

    /**
     * The subtitle shows the player's name when field_1724 is set, or "Player" otherwise. The
     * footer is drawn before the menu, and the clip is applied only while scrolling, so a stack
     * that fits is drawn without one.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        this.method_25420(g);
        
        // Header 
        g.method_25300(this.field_22793, "§6§lTunnely Multiplayer",
                this.field_22789 / 2, 15, 0xFFAA00); // Gold color for multiplayer
        
        boolean authed = config.isAuthenticated();
        if (authed) {
            String username = "Player";
            if (this.field_22787.field_1724 != null) {
                username = this.field_22787.field_1724.method_5477().getString();
            }
            g.method_25300(this.field_22793, "§7Logged in as §b" + username,
                    this.field_22789 / 2, 28, 0xAAAAAA);
        } else {
            g.method_25300(this.field_22793, "§7Join servers and play with friends",
                    this.field_22789 / 2, 28, 0xAAAAAA);
        }

        // Footer info
        if (!footerMessage.isEmpty()) {
            g.method_25300(this.field_22793, footerMessage,
                    this.field_22789 / 2, this.field_22790 - 65, footerColor);
        }

        // Center menu with masked scrolling
        int areaTop = centerCardTop;
        int areaBottom = this.field_22790 - safeBottom;
        int areaH = Math.max(0, areaBottom - areaTop);
        
        if (scrollingEnabled) {
            g.method_44379(0, areaTop, this.field_22789, areaTop + areaH);
        }
        for (class_4185 btn : menuButtons) btn.method_25394(g, mouseX, mouseY, delta);
        if (scrollingEnabled) {
            g.method_44380();
        }

        // Bottom bar (always visible)
        donateButton.method_25394(g, mouseX, mouseY, delta);
        backButton.method_25394(g, mouseX, mouseY, delta);
    }

    /**
     * Each scroll unit moves 10 px, with the offset clamped to between 0 and stack height minus
     * area height, and then the buttons are moved. When the stack fits, the event goes to super.
     */
    @Override
    public boolean method_25401(double mx, double my, double vAmt) {
        if (scrollingEnabled) {
            int areaTop = centerCardTop;
            int areaBottom = this.field_22790 - safeBottom;
            int areaH = Math.max(0, areaBottom - areaTop);
            int maxScroll = Math.max(0, stackTotalH - areaH);
            scrollY = Math.max(0, Math.min(maxScroll, scrollY - vAmt * 10));
            layoutButtons();
            return true;
        }
        return super.method_25401(mx, my, vAmt);
    }

    /**
     * When nothing scrolls, every click goes to super, which reaches all registered buttons. While
     * scrolling, menu buttons are tried inside the area and then super. Outside the area only
     * Donate and Back are tried, and super is skipped.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only valid when cursor is within the main menu clip area
        if (scrollingEnabled) {
            int y0 = centerCardTop, y1 = this.field_22790 - safeBottom;
            if (my >= y0 && my <= y1) {
                for (class_4185 btn : menuButtons) {
                    if (btn.method_25402(mx, my, button)) return true;
                }
            } else {
                // Outside it only the bottom bar takes clicks, not a menu button scrolled out of view
                return donateButton.method_25402(mx, my, button) || backButton.method_25402(mx, my, button);
            }
        }
        return super.method_25402(mx, my, button);
    }
    
    /**
     * Clears the children and reruns init, so buttons, spacing and bottom bar are rebuilt for the
     * new size while scrollY carries over.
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

    /**
     * The message and colour are set together so the footer text and its draw colour stay matched.
     */
    private void setFooterMessage(String message, int color) {
        footerMessage = message;
        footerColor = color;
    }
}
