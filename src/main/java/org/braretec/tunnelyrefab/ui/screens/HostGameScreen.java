/*
 * Builds the hosting screen for a single-player world. Each init picks one of three layouts: a
 * notice when the client has no integrated server, controls for a running tunnel (copy endpoint,
 * change visibility, invite, stop), or a scrollable form for server name, max players, visibility,
 * authentication mode, default gamemode and extra port forwards. Form widgets are registered with
 * their unscrolled Y, layoutScrollWidgets shifts them by scrollOffset, and render draws the
 * matching labels with the same offset. Starting validates the name and relay, runs
 * initializeTunnel on a background thread, and posts the result back to the client thread. On
 * success it opens a fresh screen whose init reads the tunnel status again.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import org.braretec.tunnelyrefab.tunnel.ModDetector;
import org.braretec.tunnelyrefab.tunnel.TunnelManager;
import org.braretec.tunnelyrefab.util.ContentModerator;

/**
 * Screen for configuring and starting the tunnel server
 *
 * SECURITY CONSIDERATIONS:
 * - Validates server name before starting tunnel
 * - Checks relay configuration before starting tunnel
 * - Displays relay warning using WarningPopupScreen for untrusted relays
 * - Shows warning tooltip for offline mode (authentication bypass)
 * - Validates max players before tunnel operations
 * - Disables port checkboxes whose service is not running
 */
public class HostGameScreen extends class_437 {
    /**
     * Screen reopened by Back and by Escape, and handed to every new HostGameScreen created after
     * a start or stop, so the way back out survives the rebuild.
     */
    private final class_437 parent;
    /**
     * Shared TunnelManager singleton; init, render and the mouse handlers each call getStatus() on
     * it fresh instead of caching the connected flag.
     */
    private final TunnelManager manager;

    /**
     * Recreated on every init; init copies the old box's text into the new one, so typed input
     * survives a resize.
     */
    private class_342 serverNameBox;
    private class_342 maxPlayersBox;
    /**
     * Pre-start visibility button in the form; its label follows selectedVisibility.
     */
    private class_4185 visibilityButton;
    /**
     * Visibility button for a running tunnel; its label follows the static currentServerVisibility
     * and is set again if a background update fails.
     */
    private class_4185 toggleVisibilityButton;
    private class_4185 onlineModeButton;
    private class_4185 gamemodeButton;
    /**
     * Single status line shared by all layouts, drawn centred at height - 50; an empty string
     * draws nothing. Most messages also begin with a § formatting code next to the colour value
     * below.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Visibility chosen before start; passed to initializeTunnel and copied into
     * currentServerVisibility when the start succeeds.
     */
    private String selectedVisibility = "invite_only";
    /**
     * Static so the new instance opened after a successful start, and any later one, shows what
     * start or the toggle last set; it is never read back from the server.
     */
    private static String currentServerVisibility = "invite_only"; // Track actual server visibility state

    // Warning tooltip tracking
    private int warningIconX = 0;
    /**
     * Screen position of the offline-mode "(!)" marker (with warningIconX above), set during
     * render. A value of 0 means not placed, and both the hover test and the drawing require both
     * coordinates above 0.
     */
    private int warningIconY = 0;
    /**
     * Recomputed at the start of each render from the mouse position, then used at the end of the
     * same render to paint the tooltip on top.
     */
    private boolean showWarningTooltip = false;

    // Layout
    private int centerX = 0;
    /**
     * Reset to 200 by 20 in init; centerX is the left edge of a column this wide centred on the
     * screen.
     */
    private int buttonWidth = 200;
    private int buttonHeight = 20;

    // Port forwarding
    private List<PortForwardingConfig> availablePortForwards = new ArrayList<>();
    /**
     * Filled during the form layout, keyed by the config object each checkbox edits.
     */
    private Map<PortForwardingConfig, class_4286> portForwardCheckboxes = new HashMap<>();

    // Scrolling state for configuration view
    private final List<class_339> scrollWidgets = new ArrayList<>();
    /**
     * Unscrolled Y of each widget in scrollWidgets; layoutScrollWidgets places every widget at
     * this value minus scrollOffset.
     */
    private final Map<class_339, Integer> widgetBaseY = new HashMap<>();
    private final Set<class_339> disabledWidgets = new HashSet<>(); // stay inactive when scrolled into view
    /**
     * Pixels the form is scrolled down, kept within 0..maxScroll by every handler that changes it.
     * maxScroll is content height minus viewport height, or 0 when everything fits.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int scrollTop; // Inclusive top of scroll viewport
    private int scrollBottom; // Inclusive bottom of scroll viewport
    private int scrollLeft; // Left bound of content area
    private int scrollRight; // Right bound of content area
    private int contentHeight = 0; // Total content height computed during init
    /**
     * Set by a press on the scrollbar thumb, used while dragging and cleared on release. The two
     * start values record mouse Y and offset at the press, so dragging is computed from that point
     * rather than accumulated per event.
     */
    private boolean draggingScrollbar = false;
    private int dragStartMouseY = 0;
    private int dragStartScrollOffset = 0;

    // Label positions for readable spacing
    private int labelServerNameY, labelMaxPlayersY, labelVisibilityY, visibilityDescY;
    private int labelOnlineModeY, labelGamemodeY;
    private int portSectionLabelY, portSectionDescY;

    public HostGameScreen(class_437 parent) {
        super(class_2561.method_43470("Host Game"));
        this.parent = parent;
        this.manager = TunnelManager.getInstance();
    }

    /**
     * Rebuilds every widget for whichever layout applies. Minecraft runs it when the screen opens
     * and again after a resize, so typed text and detected ports are carried over through fields.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        // Detect available port forwards on first init
        if (availablePortForwards.isEmpty()) {
            // Runs only while the list is empty, so an empty detection result is tried again on
            // the next init.
            availablePortForwards = ModDetector.detectInstalledMods();
        }

        // Calculate centered positions
        buttonWidth = 200;
        buttonHeight = 20;
        // Example: a width of 427 gives 213 - 100 = 113, so the 200px column spans x 113..313.
        centerX = this.field_22789 / 2 - buttonWidth / 2;

        // Check if in single-player world
        boolean inSingleplayer = this.field_22787.method_1576() != null;

        // No integrated server: init adds only an inactive notice button and Back, then returns,
        // so none of the hosting controls exist.
        if (!inSingleplayer) {
            int y = 80;

            class_4185 warningBtn = this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("⚠ Not In World"),
                    button -> {
                        // Info only, no action
                    }
            ).method_46434(centerX, y, buttonWidth, buttonHeight).method_46431());
            // Inactive so it cannot be pressed; it acts only as a label.
            warningBtn.field_22763 = false;

            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Back"),
                    button -> this.field_22787.method_1507(parent)
            ).method_46434(centerX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431());

            statusMessage = "§cYou must be in a world to host!";
            statusColor = 0xFF5555;
            return;
        }

        // Check if tunnel is running
        TunnelManager.TunnelStatus status = manager.getStatus();

        // Running tunnel: a fixed, non-scrolling column starting at y 80. Scroll state is not
        // rebuilt here, and the scroll handlers check status.connected to stay out of this layout.
        if (status.connected) {
            // Show controls for running tunnel
            int y = 80;

            // Copy endpoint button
            if (status.publicEndpoint != null) {
                // The lambda captures the status object fetched during this init, so it copies the
                // endpoint that was present when the screen was built.
                this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Copy Endpoint"),
                        button -> copyToClipboard(status.publicEndpoint)
                ).method_46434(centerX, y, buttonWidth, buttonHeight).method_46431());
                y += 30;
            }

            // Toggle visibility button for active server
            this.toggleVisibilityButton = class_4185.method_46430(
                    getActiveVisibilityButtonText(),
                    button -> {
                        // The label is refreshed after cycling; the cycle itself may already have
                        // started the background update.
                        cycleActiveVisibility();
                        toggleVisibilityButton.method_25355(getActiveVisibilityButtonText());
                    }
            ).method_46434(centerX, y, buttonWidth, buttonHeight).method_46431();
            this.method_37063(toggleVisibilityButton);
            y += 30;

            // Invite friends button
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Invite Friends"),
                    button -> this.field_22787.method_1507(new InviteFriendsScreen(this, status.sessionId))
            ).method_46434(centerX, y, buttonWidth, buttonHeight).method_46431());
            // A wider 40px gap separates Stop Hosting from the other actions.
            y += 40;

            // Stop tunnel button
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("§cStop Hosting"),
                    button -> stopTunnel()
            ).method_46434(centerX, y, buttonWidth, buttonHeight).method_46431());

        } else {
            // Configuration view with explanatory labels and scrolling
            // Define viewport for scrolling
            this.scrollTop = 60;
            // The viewport runs from y 60 to 80px above the bottom, which keeps Start Hosting
            // (height - 60) and Back (height - 30) outside it.
            this.scrollBottom = this.field_22790 - 80; // leave room for start button
            this.scrollLeft = centerX;
            this.scrollRight = centerX + buttonWidth;
            this.scrollOffset = 0;
            // Cleared because init replaces every widget; leftover entries would keep
            // repositioning widgets that are no longer on the screen.
            scrollWidgets.clear();
            widgetBaseY.clear();
            disabledWidgets.clear();
            this.contentHeight = 0;

            // Track content positions relative to scrollTop
            int yCursor = 0;

            // Server Name with label (label sits 12px above the input)
            labelServerNameY = scrollTop + yCursor - 12;
            // Keeps the typed name across re-inits; "Minecraft Server" is used only when no box
            // exists yet.
            String typedServerName = serverNameBox != null ? serverNameBox.method_1882() : "Minecraft Server";
            serverNameBox = new class_342(
                    this.field_22793,
                    centerX, scrollTop + yCursor,
                    buttonWidth,
                    buttonHeight,
                    class_2561.method_43470("Server Name")
            );
            // Server name is capped at 32 characters.
            serverNameBox.method_1880(32);
            serverNameBox.method_47404(class_2561.method_43470("Enter server name..."));
            serverNameBox.method_1852(typedServerName);
            this.method_37063(serverNameBox);
            registerScrollableWidget(serverNameBox, scrollTop + yCursor);
            yCursor += 35;

            // Max Players with label
            labelMaxPlayersY = scrollTop + yCursor - 12;
            // The first value comes from TunnelConfig; after that the typed text is carried over
            // like the name.
            String typedMaxPlayers = maxPlayersBox != null ? maxPlayersBox.method_1882() : String.valueOf(TunnelConfig.getInstance().getMaxPlayers());
            maxPlayersBox = new class_342(
                    this.field_22793,
                    centerX, scrollTop + yCursor,
                    buttonWidth,
                    buttonHeight,
                    class_2561.method_43470("Max Players")
            );
            // The two-character cap and the predicate below limit input: empty is allowed so the
            // field can be cleared, otherwise only 1..20 is accepted. Typing 2 then 5 would make
            // 25, which is rejected and leaves 2; 0 and letters are rejected as well.
            maxPlayersBox.method_1880(2);
            maxPlayersBox.method_47404(class_2561.method_43470("Max players (1-20)..."));
            maxPlayersBox.method_1852(typedMaxPlayers);
            maxPlayersBox.method_1890(text -> {
                if (text.isEmpty()) return true;
                try {
                    int val = Integer.parseInt(text);
                    return val >= 1 && val <= 20;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
            this.method_37063(maxPlayersBox);
            registerScrollableWidget(maxPlayersBox, scrollTop + yCursor);
            yCursor += 35;

            // Visibility with label
            labelVisibilityY = scrollTop + yCursor - 12;
            visibilityButton = class_4185.method_46430(
                    getVisibilityButtonText(),
                    button -> {
                        cycleVisibility();
                        visibilityButton.method_25355(getVisibilityButtonText());
                    }
            ).method_46434(centerX, scrollTop + yCursor, buttonWidth, buttonHeight).method_46431();
            this.method_37063(visibilityButton);
            registerScrollableWidget(visibilityButton, scrollTop + yCursor);
            yCursor += 30;

            // Visibility description label
            visibilityDescY = scrollTop + yCursor + 5;
            yCursor += 25;

            // Online/Offline Mode with label
            labelOnlineModeY = scrollTop + yCursor - 12;
            // Each press flips offline mode in TunnelConfig immediately, not at start.
            onlineModeButton = class_4185.method_46430(
                    getOnlineModeButtonText(),
                    button -> {
                        toggleOnlineMode();
                        onlineModeButton.method_25355(getOnlineModeButtonText());
                    }
            ).method_46434(centerX, scrollTop + yCursor, buttonWidth, buttonHeight).method_46431();
            this.method_37063(onlineModeButton);
            registerScrollableWidget(onlineModeButton, scrollTop + yCursor);
            yCursor += 35;

            // Gamemode with label
            labelGamemodeY = scrollTop + yCursor - 12;
            gamemodeButton = class_4185.method_46430(
                    getGamemodeButtonText(),
                    button -> {
                        cycleGamemode();
                        gamemodeButton.method_25355(getGamemodeButtonText());
                    }
            ).method_46434(centerX, scrollTop + yCursor, buttonWidth, buttonHeight).method_46431();
            this.method_37063(gamemodeButton);
            registerScrollableWidget(gamemodeButton, scrollTop + yCursor);
            yCursor += 35;

            // Additional ports (label + description inside scroll area)
            if (!availablePortForwards.isEmpty()) {
                // The section label and description sit at the cursor and 12px below it, rather
                // than 12px above. render draws a hint line another 12px lower, all within the
                // 26px reserved here before the first checkbox.
                portSectionLabelY = scrollTop + yCursor; // label
                portSectionDescY = scrollTop + yCursor + 12; // description
                yCursor += 26;

                for (PortForwardingConfig portConfig : availablePortForwards) {
                    // Availability is checked per port on every init, so a service started later
                    // shows as available once the screen is rebuilt.
                    boolean portAvailable = ModDetector.isPortAvailable(portConfig.getPort(), portConfig.getProtocol());

                    String label = portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")";
                    if (!portAvailable) {
                        label += " ⚠";
                    }

                    // Starts ticked only when the port is available and already enabled in its
                    // config.
                    class_4286 checkbox = new class_4286(
                            centerX,
                            scrollTop + yCursor,
                            200,
                            20,
                            class_2561.method_43470(label),
                            portAvailable && portConfig.isEnabled()
                    ) {
                        // onPress is overridden so that, after the checkbox flips, its ticked
                        // state is written into the PortForwardingConfig. render and
                        // startTunnelConfirmed read that config, not the checkbox.
                        @Override
                        public void method_25306() {
                            super.method_25306();
                            portConfig.setEnabled(this.method_20372());
                        }
                    };

                    // An unavailable port is made inactive, listed in disabledWidgets so
                    // layoutScrollWidgets does not reactivate it, and switched off in its config
                    // so it is left out when starting.
                    if (!portAvailable) {
                        checkbox.field_22763 = false;
                        disabledWidgets.add(checkbox);
                        portConfig.setEnabled(false);
                    }

                    this.method_37063(checkbox);
                    portForwardCheckboxes.put(portConfig, checkbox);
                    registerScrollableWidget(checkbox, scrollTop + yCursor);
                    yCursor += 22;
                }
            }

            // Compute content height and max scroll
            contentHeight = yCursor;
            // Example without ports: yCursor reaches 35+35+30+25+35+35 = 195. With height 240 the
            // viewport is 160 - 60 = 100, so maxScroll = 95. The port header adds 26 and each port
            // adds 22.
            maxScroll = Math.max(0, contentHeight - (scrollBottom - scrollTop));
            // Applies offset 0 and per-widget visibility before the first frame is drawn.
            layoutScrollWidgets();

            // Start hosting button fixed at bottom as overlay (add after layout)
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("§aStart Hosting"),
                    button -> startTunnel()
            ).method_46434(centerX, this.field_22790 - 60, buttonWidth, buttonHeight).method_46431());
        }

        // Back button is always fixed at the very bottom
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX, this.field_22790 - 30, buttonWidth, buttonHeight).method_46431());
    }

    /**
     * Draws the layout chosen by the same checks init uses. Widgets are drawn by super; text,
     * scrollbar, status line and tooltip are painted after it, in that order, so the tooltip ends
     * up above everything.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        // Update warning tooltip visibility
        if (TunnelConfig.getInstance().isOfflineMode() && warningIconX > 0 && warningIconY > 0) {
            // The hover area is the "(!)" text width plus 4px, from 2px above to 12px below the
            // marker's Y. It uses the position stored on the previous frame, because the marker is
            // placed later in this method.
            int iconWidth = this.field_22793.method_1727("(!)");
            showWarningTooltip = (mouseX >= warningIconX && mouseX <= warningIconX + iconWidth + 4 &&
                    mouseY >= warningIconY - 2 && mouseY <= warningIconY + 12);
        } else {
            showWarningTooltip = false;
        }

        // Widgets are drawn after the background and before all the text below.
        super.method_25394(context, mouseX, mouseY, delta);

        // Draw title
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFAA00);

        // Check single-player world
        if (this.field_22787.method_1576() == null) {
            // Matches the notice layout built in init. The return skips the tunnel views, but the
            // status line is still drawn before it.
            context.method_25300(this.field_22793, "§c⚠ Cannot Host Server",
                    this.field_22789 / 2, 40, 0xFF5555);

            context.method_25300(this.field_22793, "§7You must be in a single-player world to host.",
                    this.field_22789 / 2, 60, 0xAAAAAA);

            context.method_25300(this.field_22793, "§7Steps:",
                    this.field_22789 / 2, 80, 0xAAAAAA);
            context.method_25300(this.field_22793, "§71. Go back to the main menu",
                    this.field_22789 / 2, 95, 0xAAAAAA);
            context.method_25300(this.field_22793, "§72. Create a new world or load an existing one",
                    this.field_22789 / 2, 107, 0xAAAAAA);
            context.method_25300(this.field_22793, "§73. Open the menu and click 'Tunnely'",
                    this.field_22789 / 2, 119, 0xAAAAAA);
            context.method_25300(this.field_22793, "§74. Click 'Host Game' to start hosting",
                    this.field_22789 / 2, 131, 0xAAAAAA);

            if (!statusMessage.isEmpty()) {
                context.method_25300(this.field_22793, statusMessage,
                        this.field_22789 / 2, this.field_22790 - 50, statusColor);
            }
            return;
        }

        // Fetched again each frame, so the view follows the tunnel state as the manager reports
        // it.
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (status.connected) {
            context.method_25300(this.field_22793, "§a✓ Server is Running",
                    this.field_22789 / 2, 40, 0x00FF00);

            if (status.publicEndpoint != null) {
                context.method_25300(this.field_22793, "§eEndpoint:",
                        this.field_22789 / 2, 55, 0xFFFFFF);

                String endpoint = status.publicEndpoint;
                int endpointWidth = this.field_22793.method_1727(endpoint);
                // The dark box reaches 5px beyond the text on each side: a text width of 100 gives
                // boxX = width/2 - 55 and a 110px-wide box.
                int boxX = this.field_22789 / 2 - endpointWidth / 2 - 5;
                int boxY = 62;

                context.method_25294(boxX, boxY, boxX + endpointWidth + 10, boxY + 12, 0x80000000);
                context.method_25300(this.field_22793, "§b" + endpoint,
                        this.field_22789 / 2, 65, 0x00FFFF);
            }

            // Show active port forwards
            if (!availablePortForwards.isEmpty()) {
                // Counted first so the header appears only when at least one port is enabled; the
                // list then moves down 12px per enabled service.
                int activeCount = 0;
                for (PortForwardingConfig portConfig : availablePortForwards) {
                    if (portConfig.isEnabled()) activeCount++;
                }

                if (activeCount > 0) {
                    int yOffset = 90;
                    context.method_25303(this.field_22793, "§eActive Services:",
                            this.field_22789 / 2 - 80, yOffset, 0xFFAA00);
                    yOffset += 15;

                    for (PortForwardingConfig portConfig : availablePortForwards) {
                        if (portConfig.isEnabled()) {
                            context.method_25303(this.field_22793, "§a✓ " + portConfig.getDisplayString(),
                                    this.field_22789 / 2 - 80, yOffset, 0x00FF00);
                            yOffset += 12;
                        }
                    }
                }
            }

        } else {
            context.method_25300(this.field_22793, "§7Configure Your Server",
                    this.field_22789 / 2, 40, 0xAAAAAA);

            // Draw readable labels above inputs (scrollable section)
            // Apply clipping for the configuration section
            try { context.method_44379(scrollLeft, scrollTop, scrollRight, scrollBottom); } catch (Throwable ignored) {}

            // Equals centerX, since both are width/2 - 100, so labels line up with the widget
            // column's left edge.
            int labelX = this.field_22789 / 2 - 100;
            int ySN = labelServerNameY - scrollOffset;
            // Each label is drawn when its scrolled Y lies between 12px above the viewport top and
            // the viewport bottom; the scissor set above clips anything outside it.
            if (ySN >= scrollTop - 12 && ySN <= scrollBottom) {
                context.method_25303(this.field_22793, "Server Name:", labelX, ySN, 0xFFFFFF);
            }
            int yMP = labelMaxPlayersY - scrollOffset;
            if (yMP >= scrollTop - 12 && yMP <= scrollBottom) {
                context.method_25303(this.field_22793, "Max Players:", labelX, yMP, 0xFFFFFF);
            }
            int yV = labelVisibilityY - scrollOffset;
            if (yV >= scrollTop - 12 && yV <= scrollBottom) {
                context.method_25303(this.field_22793, "Visibility:", labelX, yV, 0xFFFFFF);
            }
            int yDesc = visibilityDescY - scrollOffset;
            if (yDesc >= scrollTop - 12 && yDesc <= scrollBottom) {
                String desc = getVisibilityDescription();
                context.method_25300(this.field_22793, "§7" + desc, this.field_22789 / 2, yDesc, 0xAAAAAA);
            }
            int yOM = labelOnlineModeY - scrollOffset;
            if (yOM >= scrollTop - 12 && yOM <= scrollBottom) {
                context.method_25303(this.field_22793, "Authentication:", labelX, yOM, 0xFFFFFF);

                // Track warning icon position for tooltip
                if (TunnelConfig.getInstance().isOfflineMode()) {
                    int buttonEndX = centerX + buttonWidth + 5;
                    // labelOnlineModeY + 12 is the button's top edge, so the marker sits 5px below
                    // that after scrolling and 5px past the button's right edge. These values are
                    // updated only while the label is in range.
                    int buttonCenterY = (labelOnlineModeY + 12) - scrollOffset + 5;
                    warningIconX = buttonEndX;
                    warningIconY = buttonCenterY;
                } else {
                    // Zeroed so the hover test and the marker drawing both skip it.
                    warningIconX = 0;
                    warningIconY = 0;
                }
            }
            int yGM = labelGamemodeY - scrollOffset;
            if (yGM >= scrollTop - 12 && yGM <= scrollBottom) {
                context.method_25303(this.field_22793, "Default Gamemode:", labelX, yGM, 0xFFFFFF);
            }
            if (!availablePortForwards.isEmpty()) {
                int yPorts = portSectionLabelY - scrollOffset;
                if (yPorts >= scrollTop - 12 && yPorts <= scrollBottom) {
                    context.method_25303(this.field_22793, "§eAdditional Ports:", labelX, yPorts, 0xFFAA00);
                }
                int yPortsDesc = portSectionDescY - scrollOffset;
                if (yPortsDesc >= scrollTop - 12 && yPortsDesc <= scrollBottom) {
                    context.method_25303(this.field_22793, "§7Enable voice chat and other services", labelX, yPortsDesc, 0x888888);
                }
                int yPortsHint = (portSectionDescY + 12) - scrollOffset;
                if (yPortsHint >= scrollTop - 12 && yPortsHint <= scrollBottom) {
                    context.method_25303(this.field_22793, "§7⚠ = Service not running", labelX, yPortsHint, 0x888888);
                }
            }

            // Disable clipping
            try { context.method_44380(); } catch (Throwable ignored) {}

            // Draw warning icon next to online mode button
            if (warningIconX > 0 && warningIconY > 0 && TunnelConfig.getInstance().isOfflineMode()) {
                // Drawn after clipping has ended, so this explicit range check keeps it inside the
                // viewport instead.
                if (warningIconY >= scrollTop && warningIconY <= scrollBottom) {
                    context.method_25303(this.field_22793, "§c(!)", warningIconX, warningIconY, 0xFF5555);
                }
            }

            // Draw scrollbar manually
            if (maxScroll > 0) {
                // The scrollbar is 4px wide and 6px right of the content column: a translucent
                // track with a grey thumb over it.
                int trackX = getTrackX();
                int trackTop = scrollTop;
                int trackBottom = scrollBottom;
                int trackHeight = getTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);

                context.method_25294(trackX, trackTop, trackX + 4, trackBottom, 0x80000000);
                context.method_25294(trackX, thumbY, trackX + 4, thumbY + thumbHeight, 0xFFA0A0A0);
            }
        }

        // Draw status message
        if (!statusMessage.isEmpty()) {
            // Drawn in every layout apart from the notice, which draws its own copy before
            // returning.
            context.method_25300(this.field_22793, statusMessage,
                    this.field_22789 / 2, this.field_22790 - 50, statusColor);
        }

        // Render warning tooltip for offline mode
        if (showWarningTooltip && TunnelConfig.getInstance().isOfflineMode()) {
            // Placed 15px right of the marker and 5px above it, and pulled left to 5px from the
            // screen edge if it would overflow. With a 427px screen and a 150px tooltip, any
            // tooltipX above 277 becomes 272.
            String tooltipText = "We do not support piracy";
            int tooltipWidth = this.field_22793.method_1727(tooltipText) + 8;
            int tooltipHeight = 16;
            int tooltipX = warningIconX + 15;
            int tooltipY = warningIconY - 5;

            // Keep tooltip on screen
            if (tooltipX + tooltipWidth > this.field_22789) {
                tooltipX = this.field_22789 - tooltipWidth - 5;
            }

            // Background
            context.method_25294(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xE0000000);
            // Border
            context.method_25294(tooltipX - 1, tooltipY - 1, tooltipX + tooltipWidth + 1, tooltipY, 0xFFFF5555);
            // Bottom, left and right strips follow the top one, each 1px outside the background
            // box.
            context.method_25294(tooltipX - 1, tooltipY + tooltipHeight, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, 0xFFFF5555);
            context.method_25294(tooltipX - 1, tooltipY, tooltipX, tooltipY + tooltipHeight, 0xFFFF5555);
            context.method_25294(tooltipX + tooltipWidth, tooltipY, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight, 0xFFFF5555);

            context.method_25303(this.field_22793, tooltipText, tooltipX + 4, tooltipY + 4, 0xFFFFFF);
        }
    }

    /**
     * Checks run in order: single-player world, server-name moderation, then relay trust; each
     * failure sets the status line and stops. With an untrusted relay the real start is deferred
     * to the popup's callback, so startTunnelConfirmed runs either directly from here or from that
     * popup.
     */
    private void startTunnel() {
        if (this.field_22787.method_1576() == null) {
            statusMessage = "§cError: Not in a single-player world!";
            statusColor = 0xFF5555;
            return;
        }

        // Trimmed before validation, so surrounding spaces are neither checked nor sent.
        String serverName = serverNameBox != null ? serverNameBox.method_1882().trim() : "Minecraft Server";

        // SECURITY: Validate server name before starting tunnel
        ContentModerator.ValidationResult validation = ContentModerator.validateServerName(serverName);
        if (!validation.valid) {
            statusMessage = "§c" + validation.errorMessage;
            statusColor = 0xFF0000;
            return;
        }

        // Check relay configuration before starting
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();

        if (!securityStatus.isTrusted()) {
            // Show warning popup and wait for user confirmation
            String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
            // The popup text combines the validator's message with the configured relay URL;
            // startTunnelConfirmed runs only through the callback passed last.
            this.field_22787.method_1507(new WarningPopupScreen(
                this,
                this,
                "⚠️ Untrusted Relay Server",
                securityStatus.message + "\n\n" +
                "Relay URL: " + relayUrl + "\n\n" +
                "The relay operator can see:\n" +
                "• Your IP address and connection metadata\n" +
                "• All game traffic (chat, coordinates, etc.)\n\n" +
                "Only continue if you trust the relay operator.\n" +
                "Official relays: See documentation",
                0xFF0000,
                () -> startTunnelConfirmed()
            ));
            return;
        }

        startTunnelConfirmed();
    }

    /**
     * Reads the form fields again instead of taking values from startTunnel, because it may run
     * later from the popup.
     */
    private void startTunnelConfirmed() {
        String serverName = serverNameBox != null ? serverNameBox.method_1882().trim() : "Minecraft Server";

        // 8 applies only when the box is empty; otherwise the text must parse to 1..20, or the
        // start is refused before anything is saved.
        int maxPlayers = 8;
        if (maxPlayersBox != null && !maxPlayersBox.method_1882().isEmpty()) {
            try {
                maxPlayers = Integer.parseInt(maxPlayersBox.method_1882());
                if (maxPlayers < 1 || maxPlayers > 20) {
                    statusMessage = "§cMax players must be between 1 and 20";
                    statusColor = 0xFF0000;
                    return;
                }
            } catch (NumberFormatException e) {
                statusMessage = "§cInvalid max players value";
                statusColor = 0xFF0000;
                return;
            }
        }

        // Saved in TunnelConfig before starting; initializeTunnel does not receive the value as an
        // argument.
        TunnelConfig.getInstance().setMaxPlayers(maxPlayers);

        statusMessage = "§eStarting tunnel...";
        statusColor = 0xFFFF00;

        // Visibility and the enabled-port list are captured on the client thread, so the worker
        // thread gets fixed values even if the form changes meanwhile.
        final String visibility = selectedVisibility;

        List<PortForwardingConfig> enabledPorts = new ArrayList<>();
        for (PortForwardingConfig portConfig : availablePortForwards) {
            if (portConfig.isEnabled()) {
                enabledPorts.add(portConfig);
            }
        }

        // initializeTunnel runs on the "Tunnely-Start" thread. Its result is handed back through
        // execute, so status fields and the screen change happen on the client thread.
        new Thread(() -> {
            boolean success = manager.initializeTunnel(
                    this.field_22787.method_1576(),
                    visibility,
                    serverName,
                    enabledPorts
            );

            this.field_22787.execute(() -> {
                if (success) {
                    int portCount = enabledPorts.size();
                    if (portCount > 0) {
                        statusMessage = "§aTunnel started with " + portCount + " additional port(s)!";
                    } else {
                        statusMessage = "§aTunnel started!";
                    }
                    statusColor = 0x00FF00;
                    currentServerVisibility = visibility;
                    // Opens a new instance with the same parent, and its init picks the layout
                    // from the tunnel status. currentServerVisibility is set just before this, so
                    // that instance's toggle shows the chosen value.
                    this.field_22787.method_1507(new HostGameScreen(parent));
                } else {
                    // On failure the form stays open with its values intact, so the player can try
                    // again.
                    statusMessage = "§cFailed to start. Check logs.";
                    statusColor = 0xFF0000;
                }
            });
        }, "Tunnely-Start").start();
    }

    /**
     * Calls shutdownTunnel directly on the calling thread, then opens a new instance whose init
     * reads the tunnel status again.
     */
    private void stopTunnel() {
        statusMessage = "§eStopping...";
        statusColor = 0xFFFF00;
        manager.shutdownTunnel();
        statusMessage = "§aStopped";
        statusColor = 0x00FF00;
        this.field_22787.method_1507(new HostGameScreen(parent));
    }

    /**
     * Changes currentServerVisibility at once and, when a session exists, sends the change on a
     * background thread; on failure the previous value and button label are restored. Without a
     * session id the value changes locally only.
     */
    private void cycleActiveVisibility() {
        final String previousVisibility = currentServerVisibility;
        // Cycle order is invite_only → friends_only → public → invite_only; any other value
        // restarts at invite_only.
        switch (currentServerVisibility) {
            case "invite_only":
                currentServerVisibility = "friends_only";
                break;
            case "friends_only":
                currentServerVisibility = "public";
                break;
            case "public":
                currentServerVisibility = "invite_only";
                break;
            default:
                currentServerVisibility = "invite_only";
        }

        // Update the actual server data
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (status.sessionId != null) {
            statusMessage = "§eUpdating...";
            statusColor = 0xFFFF00;

            final String newVisibility = currentServerVisibility;
            new Thread(() -> {
                boolean success = manager.updateServerVisibility(newVisibility);

                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aUpdated!";
                        statusColor = 0x00FF00;
                    } else {
                        statusMessage = "§cFailed to update";
                        statusColor = 0xFF0000;
                        // Rolls back the change made before the request; this runs on the client
                        // thread through execute, so it can relabel the button.
                        currentServerVisibility = previousVisibility;
                        toggleVisibilityButton.method_25355(getActiveVisibilityButtonText());
                    }
                });
            }, "Tunnely-Toggle").start();
        }
    }

    private class_2561 getActiveVisibilityButtonText() {
        switch (currentServerVisibility) {
            case "public":
                return class_2561.method_43470("🌐 Public");
            case "friends_only":
                return class_2561.method_43470("👥 Friends Only");
            case "invite_only":
                return class_2561.method_43470("🔒 Invite Only");
            default:
                return class_2561.method_43470("Unknown");
        }
    }

    /**
     * Same cycle as the running-server toggle, but it changes only the local choice; nothing is
     * sent until the tunnel starts.
     */
    private void cycleVisibility() {
        switch (selectedVisibility) {
            case "invite_only":
                selectedVisibility = "friends_only";
                break;
            case "friends_only":
                selectedVisibility = "public";
                break;
            case "public":
                selectedVisibility = "invite_only";
                break;
            default:
                selectedVisibility = "invite_only";
        }
    }

    private class_2561 getVisibilityButtonText() {
        switch (selectedVisibility) {
            case "public":
                return class_2561.method_43470("🌐 Public");
            case "friends_only":
                return class_2561.method_43470("👥 Friends Only");
            case "invite_only":
                return class_2561.method_43470("🔒 Invite Only");
            default:
                return class_2561.method_43470("Unknown");
        }
    }

    /**
     * Text shown under the visibility button in the form; an unrecognised value gives an empty
     * line.
     */
    private String getVisibilityDescription() {
        switch (selectedVisibility) {
            case "public":
                return "Anyone can join";
            case "friends_only":
                return "Only friends can join";
            case "invite_only":
                return "Requires invitation (Most Private)";
            default:
                return "";
        }
    }

    /**
     * Flips offline mode in TunnelConfig immediately and reports the new state. render reads the
     * same flag to decide whether to draw the "(!)" marker and tooltip.
     */
    private void toggleOnlineMode() {
        TunnelConfig config = TunnelConfig.getInstance();
        config.setOfflineMode(!config.isOfflineMode());

        if (config.isOfflineMode()) {
            statusMessage = "§eOffline mode enabled - Authentication disabled";
            statusColor = 0xFFAA00;
        } else {
            statusMessage = "§aOnline mode enabled - Authentication required";
            statusColor = 0x00FF00;
        }
    }

    private class_2561 getOnlineModeButtonText() {
        boolean isOffline = TunnelConfig.getInstance().isOfflineMode();

        if (isOffline) {
            return class_2561.method_43470("🔓 Offline Mode");
        } else {
            return class_2561.method_43470("🔒 Online Mode");
        }
    }


    /**
     * Cycles survival → creative → adventure → spectator → survival; any other stored value resets
     * to survival. Example: "adventure" becomes "spectator", and the status reads "Gamemode:
     * Spectator".
     */
    private void cycleGamemode() {
        TunnelConfig config = TunnelConfig.getInstance();
        String current = config.getDefaultGamemode();

        String next;
        switch (current) {
            case "survival": next = "creative"; break;
            case "creative": next = "adventure"; break;
            case "adventure": next = "spectator"; break;
            case "spectator": next = "survival"; break;
            default: next = "survival";
        }

        config.setDefaultGamemode(next);
        statusMessage = "§aGamemode: " + capitalize(next);
        statusColor = 0x00FF00;
    }

    /**
     * The default branch covers survival and any unrecognised value; those get the survival emoji
     * but keep their own capitalised name.
     */
    private class_2561 getGamemodeButtonText() {
        String gamemode = TunnelConfig.getInstance().getDefaultGamemode();
        String emoji;

        switch (gamemode) {
            case "creative":
                emoji = "🎨";
                break;
            case "adventure":
                emoji = "🗺️";
                break;
            case "spectator":
                emoji = "👻";
                break;
            default: // survival
                emoji = "⚔️";
        }

        return class_2561.method_43470(emoji + " " + capitalize(gamemode));
    }

    /**
     * Upper-cases only the first character: "creative" becomes "Creative". Null and empty strings
     * are returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    private void copyToClipboard(String text) {
        // Writes to the system clipboard through the client's keyboard handler.
        this.field_22787.field_1774.method_1455(text);
        statusMessage = "§aCopied!";
        statusColor = 0x00FF00;
    }

    // Scrolling helpers
    private int getTrackX() { return scrollRight + 6; }
    /**
     * The track spans the whole viewport, so its height equals the visible content height.
     */
    private int getTrackHeight() { return scrollBottom - scrollTop; }
    /**
     * Thumb height scales with the visible fraction, with a 20px minimum. Example: track 100 and
     * content 195 give 100*100/196 ≈ 51. The +1 keeps the divisor above zero when content height
     * is 0.
     */
    private int getThumbHeight(int trackHeight) { return Math.max(20, (int) ((float) trackHeight * trackHeight / (contentHeight + 1))); }
    /**
     * Maps scrollOffset onto the free track length. Example: range 100 - 51 = 49, and offset 95 of
     * 95 puts the thumb at trackTop + 49; range is at least 1.
     */
    private int getThumbY(int trackTop, int trackHeight, int thumbHeight) {
        int range = Math.max(1, trackHeight - thumbHeight);
        return trackTop + (maxScroll == 0 ? 0 : (int)((float) scrollOffset / maxScroll * range));
    }

    /**
     * Records the unscrolled Y used by every later layout pass.
     */
    private void registerScrollableWidget(class_339 widget, int baseY) {
        scrollWidgets.add(widget);
        widgetBaseY.put(widget, baseY);
    }

    /**
     * A widget counts as inside when any part of it overlaps the viewport, its bottom at or below
     * scrollTop and its top at or above scrollBottom. Widgets outside are hidden and made
     * inactive. Example: base Y 95 with offset 50 gives Y 45 and bottom 65 ≥ 60, so it stays
     * shown.
     */
    private void layoutScrollWidgets() {
        for (class_339 widget : scrollWidgets) {
            Integer baseY = widgetBaseY.get(widget);
            if (baseY == null) continue;
            int newY = baseY - scrollOffset;
            widget.method_46419(newY);
            boolean within = (newY + widget.method_25364() >= scrollTop && newY <= scrollBottom);
            widget.field_22764 = within;
            // Widgets in disabledWidgets stay inactive even when scrolled into view.
            widget.field_22763 = within && !disabledWidgets.contains(widget);
        }
    }

    /**
     * Handles the wheel only in the form layout, with the pointer vertically inside the viewport
     * and something to scroll. Each wheel unit moves 20px, and a positive delta scrolls up; all
     * other cases go to super.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && mouseY >= scrollTop && mouseY <= scrollBottom && maxScroll > 0) {
            scrollOffset -= (int)(delta * 20);
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.method_25401(mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        TunnelManager.TunnelStatus status = manager.getStatus();
        if (!status.connected && maxScroll > 0) {
            int trackX = getTrackX();
            int trackTop = scrollTop;
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int thumbY = getThumbY(trackTop, trackHeight, thumbHeight);

            // Only a press within the 4px track column and the viewport's height is taken; a press
            // on the thumb starts a drag and consumes the click.
            if (mouseX >= trackX && mouseX <= trackX + 4 && mouseY >= trackTop && mouseY <= scrollBottom) {
                if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                    draggingScrollbar = true;
                    dragStartMouseY = (int) mouseY;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // A click on the track outside the thumb pages by the viewport height minus
                    // 20px (80px for a 100px viewport) toward the click, clamped to 0..maxScroll.
                    int page = (scrollBottom - scrollTop) - 20;
                    if (mouseY < thumbY) scrollOffset = Math.max(0, scrollOffset - page);
                    else scrollOffset = Math.min(maxScroll, scrollOffset + page);
                    layoutScrollWidgets();
                }
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Converts mouse movement along the track into a content offset using maxScroll / range,
     * measured from the press point. Example: maxScroll 95 and range 49 turn a 10px move into
     * 10*95/49 = 19.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingScrollbar && maxScroll > 0) {
            int trackHeight = getTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int range = Math.max(1, trackHeight - thumbHeight);
            int deltaY = (int) mouseY - dragStartMouseY;
            int deltaScroll = (int) ((double) deltaY * maxScroll / range);
            scrollOffset = dragStartScrollOffset + deltaScroll;
            if (scrollOffset < 0) scrollOffset = 0;
            if (scrollOffset > maxScroll) scrollOffset = maxScroll;
            layoutScrollWidgets();
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Ends a thumb drag and consumes the release, so widgets under the pointer do not receive
        // it.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * super rebuilds the widgets through init, which resets scrollOffset to 0 and recomputes
     * maxScroll. The previous offset is then restored, clamped to the new maxScroll, and the
     * widgets are laid out again.
     */
    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        int prevOffset = scrollOffset;
        super.method_25410(minecraft, width, height);
        scrollOffset = Math.min(Math.max(prevOffset, 0), maxScroll);
        layoutScrollWidgets();
    }

    /**
     * Escape returns to the parent screen instead of closing straight back to the game.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    /**
     * Returning false keeps the game running while this screen is open, so the hosted world is not
     * paused.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
