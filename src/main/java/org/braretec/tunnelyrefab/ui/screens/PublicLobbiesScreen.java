/*
 * Fetches the list of public servers on a background thread, keeps the raw JSON rows in memory,
 * and rebuilds a scrolling list from them whenever the compatibility checkbox or region button
 * changes, so changing a filter needs no new request. The outer screen owns the shared state
 * (cached rows, region set, counters, status text, the isLoading flag), and every load path ends
 * on the client thread by turning the controls back on and clearing isLoading. Each row keeps its
 * own server data and parses its endpoint into a relay URL and session ID when joined. It then
 * hands the connection to ClientTunnelManager once SafeDisconnect has run, and on failure it shows
 * a ConnectionInfoScreen.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;
import org.braretec.tunnelyrefab.util.SafeDisconnect;

/**
 * Screen for browsing and joining public servers
 */
public class PublicLobbiesScreen extends class_437 {

    /**
     * Screen shown by Back and by method_25419, and handed to the warning popup and to the fresh
     * screen that the popup returns to.
     */
    private final class_437 parent;
    private ServerListWidget serverList;
    /**
     * Status line drawn centred under the title; each load, filter pass and failure path
     * overwrites it together with statusColor.
     */
    private String statusMessage = "§eLoading public servers...";
    private int statusColor = 0xFFFF00;

    private class_4286 compatibleOnlyCheckbox;
    /**
     * Either "ALL" or one exact region string taken from availableRegions; cycleRegionFilter is
     * the only place that changes it.
     */
    private String regionFilter = "ALL"; // Individual region or "ALL"
    private class_4185 regionButton;
    private class_4185 refreshButton;
    private class_4185 backButton;
    /**
     * Rebuilt on every filter pass from all cached rows, not only the displayed ones, so the
     * region button can still cycle to regions that the compatibility filter is hiding.
     */
    private Set<String> availableRegions = new HashSet<>();
    /**
     * Read by the click handlers on the client thread and set by the load; it stays true from the
     * start of a load until the client-thread callback runs, so a second Refresh during that time
     * only logs and returns.
     */
    private volatile boolean isLoading = false; // Prevent rapid duplicate loads
    /**
     * Raw rows from the last successful fetch; applyFiltersAndRender reads only this list, so
     * toggling a filter re-filters locally instead of calling the server again.
     */
    private List<JsonObject> cachedServers = new ArrayList<>();
    /**
     * The three counters are reset and recounted over every cached row before filters apply, so
     * the footer stats stay the same whatever filter is chosen.
     */
    private int totalServersCount = 0;
    private int compatibleServersCount = 0;
    private int totalPlayersOnline = 0;

    private CompatibilityDetector.CompatibilityInfo clientCompatibility;
    /**
     * Static, so it holds for every instance in the running game: once set, no later screen built
     * by this class opens the no-modpack popup again.
     */
    private static boolean warningShownThisSession = false;

    /**
     * Defaults to allowing the warning popup; only the popup's return screen passes true.
     */
    public PublicLobbiesScreen(class_437 parent) {
        this(parent, false);
    }

    /**
     * Runs compatibility detection once per screen instance; the result is compared against every
     * server row in applyFiltersAndRender.
     */
    public PublicLobbiesScreen(class_437 parent, boolean skipWarning) {
        super(class_2561.method_43470("Public Lobbies"));
        this.parent = parent;

        // Detect client compatibility
        this.clientCompatibility = CompatibilityDetector.detect();

        // Skip warning check if we're returning from the popup
        if (skipWarning) {
            // Setting the static flag here, rather than a per-instance field, also stops the popup
            // for any later instance.
            warningShownThisSession = true;
        }

        System.out.println("[Tunnely] Client compatibility: " + clientCompatibility.toString());
    }

    /**
     * Builds the cycle order as "ALL" followed by the known regions sorted alphabetically and
     * moves one step forward, wrapping to "ALL" after the last. With regions {us-east, eu-west}
     * the order is ALL, eu-west, us-east, ALL. If the current filter is no longer in the list
     * because a refresh dropped that region, it falls back to "ALL" instead of advancing.
     */
    private void cycleRegionFilter() {
        // Build list of filter options: "ALL" + available regions
        List<String> regions = new ArrayList<>();
        regions.add("ALL");

        // Add sorted region IDs
        List<String> sortedRegions = new ArrayList<>(availableRegions);
        // Sorting gives a fixed order each time; HashSet iteration order alone would not be
        // stable.
        Collections.sort(sortedRegions);
        regions.addAll(sortedRegions);

        // Find current filter in list
        int currentIndex = regions.indexOf(regionFilter);
        // indexOf returns -1 when the saved region vanished from the latest data.
        if (currentIndex == -1) {
            // Current filter not found, reset to ALL
            regionFilter = "ALL";
        } else {
            // Move to next filter
            int nextIndex = (currentIndex + 1) % regions.size();
            regionFilter = regions.get(nextIndex);
        }
    }

    /**
     * When no region is known yet (before data arrives or when every row is "Unknown") the label
     * reads ALL whatever regionFilter holds.
     */
    private String regionButtonLabel() {
        if (availableRegions.isEmpty()) {
            return "Region: ALL";
        }
        return "Region: " + regionFilter;
    }

    /**
     * Either diverts to the one-time no-modpack popup and returns without building any widgets, or
     * builds the list, a centred row of four controls, and starts the first load.
     */
    @Override
    protected void method_25426() {
        // Runs before the popup check so the superclass setup happens on both paths.
        super.method_25426();

        // Check if we need to show the warning popup on first visit
        if (!warningShownThisSession) {
            // No modpack detected (most likely incompatible with most servers)
            if (clientCompatibility.modpackId == null || clientCompatibility.modpackId.isEmpty()) {
                // Only a null or empty modpackId triggers the popup; minecraft version and loader
                // play no part in this check.
                System.out.println("[Tunnely] No modpack detected - showing compatibility warning popup");
                // Set before opening the popup so that building the return screen cannot trigger
                // it again.
                warningShownThisSession = true;

                // Show warning popup then return to browse servers
                this.field_22787.method_1507(new WarningPopupScreen(
                    new PublicLobbiesScreen(parent, true), // Skip warning when returning
                    parent,
                    "Warning: No Modpack Detected",
                    "§7You don't have a modpack file detected.\n\n" +
                    "§7This means you're §chighly likely to be incompatible§7\n" +
                    "§7with most public servers.\n\n" +
                    "§7Most public servers use modpacks from:\n" +
                    "§8• §7CurseForge\n" +
                    "§8• §7Modrinth\n" +
                    "§8• §7Custom modpacks\n\n" +
                    "§7You can still browse, but check compatibility carefully!",
                    0xFFAA00, // Orange warning color
                    null
                ));
                // Returning here leaves serverList and the buttons unset on this instance; the
                // popup goes to a separate instance built with skipWarning true.
                return;
            }
        }

        // Create server list widget
        this.serverList = new ServerListWidget(
                this.field_22787,
                this.field_22789,
                this.field_22790,
                70,
                this.field_22790 - 60,
                75
        );
        // The list is added as a child so it receives input; it is drawn by hand in method_25394
        // between the header and footer bands.
        this.method_25429(this.serverList);

        // Calculate centered positions for UI elements
        int buttonWidth = 100;
        // Controls sit in one row: checkbox, region, refresh, back, with three 8-pixel gaps.
        int buttonSpacing = 8;
        // Total row width is 140 + 3×100 + 3×8 = 464, so on an 854-wide screen startX = (854 −
        // 464) / 2 = 195. The region button then sits at 343, refresh at 451 and back at 559.
        int checkboxWidth = 140;

        // Calculate total width needed: checkbox + region + refresh + back with spacing
        int totalButtonsWidth = checkboxWidth + buttonWidth * 3 + buttonSpacing * 3;

        // Calculate starting X position to center everything horizontally
        int startX = (this.field_22789 - totalButtonsWidth) / 2;
        // 40 pixels above the bottom, inside the footer band that starts 55 pixels up and below
        // the list, which ends 60 pixels up.
        int buttonY = this.field_22790 - 40;

        // Filter checkbox
        compatibleOnlyCheckbox = new class_4286(
                startX,
                buttonY,
                checkboxWidth,
                20,
                class_2561.method_43470("Compatible Only"),
                false
        ) {
            // Overrides the checkbox press so that the filters are applied right after super
            // toggles the checked state.
            @Override
            public void method_25306() {
                // Must run first, because applyFiltersAndRender reads the checked state through
                // method_20372.
                super.method_25306();
                // Clears the list selection so no row stays selected after the rows are rebuilt.
                if (serverList != null) {
                    serverList.method_25313(null);
                }

                // If a load is running, loadPublicServers just returns, and that load's completion
                // applies the current checkbox state; with nothing cached, a fresh fetch is
                // started instead.
                if (isLoading || cachedServers.isEmpty()) {
                    loadPublicServers();
                } else {
                    applyFiltersAndRender();
                }
            }
        };
        // The same reload-or-refilter rule is used by the region button below.
        this.method_37063(compatibleOnlyCheckbox);

        // Region filter button
        regionButton = class_4185.method_46430(class_2561.method_43470(regionButtonLabel()), button -> {
            // The label is refreshed right after cycling; the filter pass refreshes it again once
            // the region set is rebuilt.
            cycleRegionFilter();
            button.method_25355(class_2561.method_43470(regionButtonLabel()));
            if (isLoading || cachedServers.isEmpty()) {
                loadPublicServers();
            } else {
                applyFiltersAndRender();
            }
        }).method_46434(startX + checkboxWidth + buttonSpacing, buttonY, buttonWidth, 20).method_46431();
        this.method_37063(regionButton);

        // Refresh button
        refreshButton = class_4185.method_46430(class_2561.method_43470("⟳ Refresh"), button -> {
            // Refresh always goes through loadPublicServers, so it is ignored while a load is
            // already running.
            loadPublicServers();
        }).method_46434(startX + checkboxWidth + buttonSpacing + buttonWidth + buttonSpacing, buttonY, buttonWidth, 20).method_46431();
        this.method_37063(refreshButton);

        // Back button
        backButton = class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            // Same target as method_25419.
            this.field_22787.method_1507(parent);
        }).method_46434(startX + checkboxWidth + buttonSpacing + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, 20).method_46431();
        this.method_37063(backButton);

        // Load servers
        loadPublicServers();
    }

    private void loadPublicServers() {
        // Guard against overlapping fetches; the flag is cleared only in the client-thread
        // completion callbacks.
        if (isLoading) {
            System.out.println("[Tunnely UI] Load already in progress; skipping new request");
            return;
        }
        isLoading = true;

        System.out.println("[Tunnely UI] ===== LOADING PUBLIC SERVERS =====");
        // Resets every piece of shared state up front, so the screen shows an empty list with the
        // loading text until the callback fills it in.
        statusMessage = "§eLoading public servers...";
        statusColor = 0xFFFF00;
        serverList.clear();
        availableRegions.clear();
        cachedServers.clear();
        totalServersCount = 0;
        compatibleServersCount = 0;
        totalPlayersOnline = 0;

        // Clears the field_22763 flag on each control for the duration of the load; each
        // completion branch below sets all four back to true.
        if (compatibleOnlyCheckbox != null) {
            compatibleOnlyCheckbox.field_22763 = false;
        }

        if (regionButton != null) {
            regionButton.field_22763 = false;
        }
        if (refreshButton != null) {
            refreshButton.field_22763 = false;
        }
        if (backButton != null) {
            backButton.field_22763 = false;
        }

        // The network call runs off the client thread; every result, success or error, is posted
        // back with field_22787.execute before any UI or shared state is touched.
        new Thread(() -> {
            try {
                // A new client is built for each load.
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getPublicServers();

                // Both success and a reported failure arrive here; only exceptions thrown by the
                // client itself go to the outer catch.
                this.field_22787.execute(() -> {
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing public server data...");
                            // Expects a top-level JSON array; an object or bad JSON throws and
                            // lands in the parse-failure branch, which shows "Failed to parse
                            // server list".
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " public server(s)");

                            // Any element that is not a JSON object throws during this copy, which
                            // also ends in the parse-failure branch with a partly filled cache.
                            cachedServers.clear();
                            for (JsonElement element : servers) {
                                cachedServers.add(element.getAsJsonObject());
                            }

                            // Renders with whatever filter state is current now, including clicks
                            // made during the load.
                            applyFiltersAndRender();

                            // The region set was only just rebuilt by the filter pass, so the
                            // label is recomputed after it.
                            if (regionButton != null) {
                                regionButton.method_25355(class_2561.method_43470(regionButtonLabel()));
                            }
                            if (compatibleOnlyCheckbox != null) {
                                compatibleOnlyCheckbox.field_22763 = true;
                            }
                            if (regionButton != null) {
                                regionButton.field_22763 = true;
                            }
                            if (refreshButton != null) {
                                refreshButton.field_22763 = true;
                            }
                            if (backButton != null) {
                                backButton.field_22763 = true;
                            }
                            // Cleared last, so the stats in method_25394 show only after the rows
                            // and counters are final.
                            isLoading = false;
                        } catch (Exception e) {
                            // Parse failure keeps the cleared list and shows a red status; the
                            // controls are turned back on so Refresh can retry.
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing public servers: " + e.getMessage());
                            e.printStackTrace();

                            if (compatibleOnlyCheckbox != null) {
                                compatibleOnlyCheckbox.field_22763 = true;
                            }
                            if (regionButton != null) {
                                regionButton.field_22763 = true;
                            }
                            if (refreshButton != null) {
                                refreshButton.field_22763 = true;
                            }
                            if (backButton != null) {
                                backButton.field_22763 = true;
                            }
                            isLoading = false;
                        }
                    } else {
                        // The client's error text is shown as is, after the red colour code.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load public servers: " + result.error);

                        if (compatibleOnlyCheckbox != null) {
                            compatibleOnlyCheckbox.field_22763 = true;
                        }
                        if (regionButton != null) {
                            regionButton.field_22763 = true;
                        }
                        if (refreshButton != null) {
                            refreshButton.field_22763 = true;
                        }
                        if (backButton != null) {
                            backButton.field_22763 = true;
                        }
                        isLoading = false;
                    }
                });
            } catch (Exception e) {
                // Catches exceptions thrown by the client while fetching, on the worker thread;
                // the message is shown in the status line.
                System.err.println("[Tunnely UI] ✗ Exception loading public servers: " + e.getMessage());
                e.printStackTrace();

                // Posted to the client thread like the other branches so shared state is only
                // changed there.
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                    if (compatibleOnlyCheckbox != null) {
                        compatibleOnlyCheckbox.field_22763 = true;
                    }
                    if (regionButton != null) {
                        regionButton.field_22763 = true;
                    }
                    if (refreshButton != null) {
                        refreshButton.field_22763 = true;
                    }
                    if (backButton != null) {
                        backButton.field_22763 = true;
                    }
                    isLoading = false;
                });
            }
        }, "Tunnely-LoadPublic").start();
    }

    /**
     * Rebuilds the visible list from cachedServers. Each row's optional fields get defaults, the
     * region set and counters are updated for every row, compatibility is checked against the
     * client's info, and then the compatibility and region filters decide whether the row is
     * added. An exception from any row stops the loop and is only logged; rows added before it
     * stay, and the status text is not updated.
     */
    private void applyFiltersAndRender() {
        try {
            // Clearing the list also clears its selection, so no selected entry outlives a
            // rebuild.
            serverList.clear();
            availableRegions.clear();

            // A null checkbox counts as unchecked, so the filter is off before the widgets exist.
            boolean filterCompatible = compatibleOnlyCheckbox != null && compatibleOnlyCheckbox.method_20372();
            String region = regionFilter; // Individual region or "ALL"

            // Reset counters for filtered display
            int displayedCount = 0;
            // displayedCount counts rows that pass both filters, while the fields count all rows;
            // "Showing 4 of 10" means 4 passed out of 10 cached.
            totalServersCount = 0;
            compatibleServersCount = 0;
            totalPlayersOnline = 0;

            // An empty cache gives this message even when the filters are off.
            if (cachedServers.isEmpty()) {
                statusMessage = "§7No public servers available";
                statusColor = 0xAAAAAA;
            } else {
                // Iterate through servers and add to list (applying filters)
                for (JsonObject server : cachedServers) {
                    // "id" is read with no presence check, unlike every other field.
                    String serverId = server.get("id").getAsString();
                    // Each optional field treats a missing key and a JSON null the same way and
                    // falls back to a fixed default.
                    String serverName = server.has("server_name") && !server.get("server_name").isJsonNull()
                            ? server.get("server_name").getAsString()
                            : "Unnamed Server";
                    // "N/A" is the value joinServer checks to refuse joining.
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull()
                            ? server.get("public_endpoint").getAsString()
                            : "N/A";
                    String gameMode = server.has("game_mode") && !server.get("game_mode").isJsonNull()
                            ? server.get("game_mode").getAsString()
                            : "survival";
                    // "Unknown" doubles as the missing-region marker; it is kept out of
                    // availableRegions, so such rows show only under ALL.
                    String relayRegion = server.has("relay_region") && !server.get("relay_region").isJsonNull()
                            ? server.get("relay_region").getAsString()
                            : "Unknown";

                    if (relayRegion != null && !relayRegion.equals("Unknown")) {
                        availableRegions.add(relayRegion);
                    }

                    // Get server compatibility info
                    String minecraftVersion = server.has("minecraft_version") && !server.get("minecraft_version").isJsonNull()
                            ? server.get("minecraft_version").getAsString() : null;
                    // These four stay null when absent; a null here is passed into
                    // CompatibilityInfo and, for modLoader, shows as VANILLA in the row.
                    String modLoader = server.has("mod_loader") && !server.get("mod_loader").isJsonNull()
                            ? server.get("mod_loader").getAsString() : null;
                    String modpackId = server.has("modpack_id") && !server.get("modpack_id").isJsonNull()
                            ? server.get("modpack_id").getAsString() : null;
                    String modpackVersion = server.has("modpack_version") && !server.get("modpack_version").isJsonNull()
                            ? server.get("modpack_version").getAsString() : null;

                    // Get player counts
                    int currentPlayers = server.has("current_players") && !server.get("current_players").isJsonNull()
                            ? server.get("current_players").getAsInt() : 0;
                    // Without max_players a row is treated as 20 slots; with no current_players it
                    // counts as 0, so it is never "Full".
                    int maxPlayers = server.has("max_players") && !server.get("max_players").isJsonNull()
                            ? server.get("max_players").getAsInt() : 20; // Default to 20

                    // Track total players online
                    totalPlayersOnline += currentPlayers;

                    // The same object is stored in the row so it can show version, loader and
                    // modpack.
                    CompatibilityDetector.CompatibilityInfo serverCompat =
                            new CompatibilityDetector.CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
                    // The client's info decides; the server row is the argument.
                    boolean isCompatible = clientCompatibility.isCompatibleWith(serverCompat);

                    // Track total counts (before applying filters)
                    totalServersCount++;
                    // Counted before the filters so the footer ratio covers all rows.
                    if (isCompatible) {
                        compatibleServersCount++;
                    }

                    // Skip by compatibility filter
                    if (filterCompatible && !isCompatible) {
                        // The compatibility filter is checked first; a row it skips still added
                        // its region and counts above.
                        continue;
                    }

                    // Skip by region filter
                    if (!"ALL".equalsIgnoreCase(region)) {
                        // Region filter is set to a specific region
                        if (relayRegion == null || !relayRegion.equalsIgnoreCase(region)) {
                            // Case-insensitive match against the chosen region; since choices come
                            // from the same strings, differences in case still match.
                            continue;
                        }
                    }

                    // Server matches filters - count for display and add to list
                    displayedCount++;

                    // Extract host name from the nested host profile if available
                    String hostName = "Unknown";
                    // The nested host object wins whenever it is present and not null; if it lacks
                    // minecraft_name the name stays "Unknown" and host_name is not consulted.
                    if (server.has("host") && !server.get("host").isJsonNull()) {
                        JsonObject host = server.getAsJsonObject("host");
                        if (host.has("minecraft_name") && !host.get("minecraft_name").isJsonNull()) {
                            hostName = host.get("minecraft_name").getAsString();
                        }
                    } else if (server.has("host_name") && !server.get("host_name").isJsonNull()) {
                        // Fallback to the flat host_name field
                        hostName = server.get("host_name").getAsString();
                    }

                    // Rows are added in the order the server sent them; no sorting happens here.
                    serverList.addServer(serverId, serverName, hostName, endpoint, gameMode, relayRegion, serverCompat, isCompatible, currentPlayers, maxPlayers);
                }

                // Update status message based on filtered results
                if (displayedCount == 0 && filterCompatible) {
                    // When both filters are on and nothing passes, the compatibility message is
                    // shown even if the region filter caused it.
                    statusMessage = "§7No compatible servers found";
                    statusColor = 0xAAAAAA;
                } else if (displayedCount == 0) {
                    statusMessage = "§7No servers match filters";
                    statusColor = 0xAAAAAA;
                } else {
                    // For example, 10 cached rows with 4 passing gives "Showing 4 of 10 server(s)"
                    // in green.
                    statusMessage = "§aShowing " + displayedCount + " of " + totalServersCount + " server(s)";
                    statusColor = 0x00FF00;
                }
            }

            // The region set changes on each pass, so the label is recomputed; with no known
            // regions it shows ALL.
            if (regionButton != null) {
                regionButton.method_25355(class_2561.method_43470(regionButtonLabel()));
            }
        } catch (Exception e) {
            // Only the message is logged; the list keeps whatever rows were added before the
            // failure.
            System.err.println("[Tunnely UI] Error while applying filters: " + e.getMessage());
        }
    }

    /**
     * Draws in layers: background, a translucent header band to y 68, the list, a footer band from
     * 55 pixels above the bottom, then the superclass pass for the buttons, and finally the title,
     * status and stats text on top.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        // Draw header background
        context.method_25294(0, 0, this.field_22789, 68, 0x99000000);

        // Draw server list
        serverList.method_25394(context, mouseX, mouseY, delta);

        // Draw footer background, under the buttons
        context.method_25294(0, this.field_22790 - 55, this.field_22789, this.field_22790, 0x99000000);

        // Called after the bands so the buttons are drawn over the footer fill.
        super.method_25394(context, mouseX, mouseY, delta);

        // Draw title (only at top)
        context.method_25300(this.field_22793, "§6§lPublic Lobbies", this.field_22789 / 2, 12, 0xFFFFFF);

        // Draw status message
        context.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 28, statusColor);

        // Draw player count and total servers stats below status
        if (!isLoading && totalServersCount > 0) {
            // Stats are hidden during loads and when the cache is empty, since totalServersCount
            // is 0 then.
            String statsLeft = "§7Players Online: §f" + totalPlayersOnline;
            String statsRight = "§7Compatible: §a" + compatibleServersCount + "§7/§f" + totalServersCount;

            context.method_25303(this.field_22793, statsLeft, 10, 48, 0xAAAAAA);
            // Right-aligned with a 10-pixel margin by subtracting the measured text width from the
            // screen width.
            context.method_25303(this.field_22793, statsRight, this.field_22789 - this.field_22793.method_1727(statsRight) - 10, 48, 0xAAAAAA);
        }
    }

    /**
     * Closing returns to the parent directly instead of using the default close.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Server list widget
     */
    private class ServerListWidget extends class_4280<ServerListWidget.ServerEntry> {

        /**
         * itemHeight is 75 as passed from method_25426, which leaves room for the row's four text
         * lines (y+8, +20, +32, +44) and a wrapped chip line.
         */
        public ServerListWidget(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
            super(client, width, height, top, bottom, itemHeight);
        }

        /**
         * Removes every entry and resets the selection to null, so a rebuild starts with nothing
         * selected.
         */
        public void clear() {
            this.method_25339();
            this.method_25313(null);
        }

        /**
         * Wraps the values in a ServerEntry and appends it; the list takes no other part in
         * filtering.
         */
        public void addServer(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion, CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible, int currentPlayers, int maxPlayers) {
            this.method_25321(new ServerEntry(id, serverName, hostName, endpoint, gameMode, relayRegion, compatibility, isCompatible, currentPlayers, maxPlayers));
        }

        /**
         * Returns the result of super.method_25336 unchanged.
         */
        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One row: holds a fixed copy of a server's data from the filter pass and owns its own
         * join button, which it positions and draws on each frame.
         */
        class ServerEntry extends class_4280.class_4281<ServerEntry> {

            private final String id;
            private final String serverName;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final String relayRegion;
            private final CompatibilityDetector.CompatibilityInfo compatibility;
            private final boolean isCompatible;
            private final int currentPlayers;
            private final int maxPlayers;
            private final class_4185 joinButton;

            /**
             * Fullness is judged once from the counts passed in: with 20/20 the button reads
             * "Full" and field_22763 is false; with 19/20 it reads "Join". The counts stay fixed
             * until the next rebuild.
             */
            public ServerEntry(String id, String serverName, String hostName, String endpoint, String gameMode, String relayRegion, CompatibilityDetector.CompatibilityInfo compatibility, boolean isCompatible, int currentPlayers, int maxPlayers) {
                this.id = id;
                this.serverName = serverName;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;
                this.relayRegion = relayRegion;
                this.compatibility = compatibility;
                this.isCompatible = isCompatible;
                this.currentPlayers = currentPlayers;
                this.maxPlayers = maxPlayers;

                // Check if server is full
                boolean isFull = currentPlayers >= maxPlayers;

                // Create join button
                this.joinButton = class_4185.method_46430(class_2561.method_43470(isFull ? "Full" : "Join"), button -> {
                    // The button's bounds set here are placeholders; method_25343 moves it on
                    // every frame.
                    joinServer();
                }).method_46434(0, 0, 60, 20).method_46431();

                // Disable button if full
                this.joinButton.field_22763 = !isFull;
            }

            /**
             * Checks run in order: missing endpoint, then full, then endpoint parsing. Each
             * failure opens a ConnectionInfoScreen whose back target is this screen and stops.
             * Only a parsed endpoint goes on to disconnect and connect.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Joining server: " + id + " (" + serverName + ")");

                // Catches both a null endpoint and the "N/A" default from applyFiltersAndRender.
                if (endpoint == null || endpoint.equals("N/A")) {
                    System.err.println("[Tunnely UI] Cannot join - no endpoint available");
                    PublicLobbiesScreen.this.field_22787.method_1507(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "NOT_FOUND",
                        "Server endpoint not available"
                    ));
                    return;
                }

                // Check if server is full
                if (currentPlayers >= maxPlayers) {
                    // The retry callback calls joinServer again, which repeats this check with the
                    // same stored counts.
                    System.err.println("[Tunnely UI] Cannot join - server is full");
                    PublicLobbiesScreen.this.field_22787.method_1507(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "FULL",
                        "Server is full",
                        () -> joinServer()
                    ));
                    return;
                }

                // Parse endpoint to extract relay URL and session ID
                // Format: "wss://host:port/sessionId" or legacy "host:port/sessionId"
                String relayUrl;
                // Both are set on every path that gets past the branches below, as the later
                // lambdas need them to be definitely assigned.
                String sessionId;

                // The URL keeps its scheme and everything before the last slash, and the session
                // ID is what follows it.
                if (endpoint.contains("://")) {
                    // Format with scheme: "wss://host:port/sessionId"
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash > endpoint.indexOf("://") + 2 && lastSlash < endpoint.length() - 1) {
                        relayUrl = endpoint.substring(0, lastSlash);
                        sessionId = endpoint.substring(lastSlash + 1);
                    } else {
                        System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                        PublicLobbiesScreen.this.field_22787.method_1507(new ConnectionInfoScreen(
                            PublicLobbiesScreen.this,
                            serverName,
                            "GENERIC",
                            "Invalid endpoint format: " + endpoint
                        ));
                        return;
                    }
                } else if (endpoint.contains("/")) {
                    // Legacy format without scheme: "host:port/sessionId"
                    // Assume WSS
                    String[] parts = endpoint.split("/", 2);
                    // Split with a limit of 2 at the first slash, so "host:443/a/b" gives host
                    // "host:443" and session "a/b".
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                } else {
                    System.err.println("[Tunnely UI] Invalid endpoint format: " + endpoint);
                    PublicLobbiesScreen.this.field_22787.method_1507(new ConnectionInfoScreen(
                        PublicLobbiesScreen.this,
                        serverName,
                        "GENERIC",
                        "Invalid endpoint format: " + endpoint
                    ));
                    return;
                }

                // Logged before the disconnect, so both values appear even if the connect fails.
                System.out.println("[Tunnely UI] Parsed relay URL: " + relayUrl);
                System.out.println("[Tunnely UI] Session ID: " + sessionId);

                // Disconnect from any current server before joining new one
                SafeDisconnect.disconnectAndThen(() -> {
                    // Connect to the server
                    ClientTunnelManager manager = ClientTunnelManager.getInstance();
                    // Runs inside the SafeDisconnect callback, so the connect starts only after
                    // disconnectAndThen calls back.
                    manager.connectToServer(relayUrl, sessionId,
                        // On success callback
                        () -> {
                            // Success only logs; this screen does nothing more.
                            System.out.println("[Tunnely UI] ✓ Connection successful");
                        },
                        // On error callback
                        (error) -> {
                            // The error callback may run off the client thread, so the screen
                            // change below is posted through execute.
                            System.err.println("[Tunnely UI] ✗ Connection failed: " + error);

                            // Show error screen for relay join failures
                            PublicLobbiesScreen.this.field_22787.execute(() -> {
                                // Categorize the error based on the error message
                                String errorType = categorizeError(error);

                                // A retry callback that calls joinServer again is given only for
                                // FULL and CONNECTION_FAILED; other types get null.
                                PublicLobbiesScreen.this.field_22787.method_1507(new ConnectionInfoScreen(
                                    PublicLobbiesScreen.this,
                                    serverName,
                                    errorType,
                                    error,
                                    (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) ? () -> joinServer() : null
                                ));
                            });
                        }
                    );
                });
            }

            /**
             * Maps free-form error text to a fixed category by case-insensitive substring tests in
             * a set order, first match wins. "Connection refused: server full" gives FULL, not
             * CONNECTION_FAILED; "Version mismatch" gives INCOMPATIBLE; a null or unmatched
             * message gives GENERIC.
             */
            private String categorizeError(String error) {
                if (error == null) {
                    return "GENERIC";
                }

                // Lowercased once so every test below is case-insensitive.
                String lowerError = error.toLowerCase();

                // Checked first, so any message mentioning full or capacity counts as FULL
                // whatever else it says.
                if (lowerError.contains("full") || lowerError.contains("capacity")) {
                    return "FULL";
                } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
                    return "NOT_AUTHORIZED";
                } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
                    return "NOT_FOUND";
                } else if (lowerError.contains("connection") || lowerError.contains("timeout") || lowerError.contains("failed to connect")) {
                    return "CONNECTION_FAILED";
                } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
                    return "INCOMPATIBLE";
                } else {
                    return "GENERIC";
                }
            }

            @Override
            public void method_25343(class_332 context, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovered, float delta) {
                // Draw background
                int bgColor = hovered ? 0x33FFFFFF : 0x22000000;
                // The fill is inset 2 pixels on each side so adjacent rows show a gap.
                context.method_25294(x + 2, y + 2, x + width - 2, y + height - 2, bgColor);

                // Draw compatibility indicator (check or cross)
                String compatIcon = isCompatible ? "§a✓" : "§c✗";
                // The mark comes from the isCompatible value computed in the filter pass and does
                // not change afterwards.
                context.method_25303(field_22793, compatIcon, x + 8, y + 8, 0xFFFFFF);

                // Draw server name
                String displayName = serverName;
                // Names longer than 30 characters keep 27 and get "...", so the result is exactly
                // 30.
                if (displayName.length() > 30) {
                    displayName = displayName.substring(0, 27) + "...";
                }
                context.method_25303(field_22793, "§f§l" + displayName, x + 28, y + 8, 0xFFFFFF);

                // Draw host and player count on same line
                String hostInfo = "§7Host: §f" + (hostName.length() > 15 ? hostName.substring(0, 12) + "..." : hostName);
                // Host names longer than 15 are cut to 12 plus "...", 15 in total.
                context.method_25303(field_22793, hostInfo, x + 28, y + 20, 0xAAAAAA);

                // Draw player count next to host
                String playerText = "§7Players: ";
                // A zero maxPlayers gives 0 so no division by zero happens, and the count shows
                // green.
                float fillPercentage = maxPlayers > 0 ? (float) currentPlayers / maxPlayers : 0f;
                // Thresholds by fill ratio: 18/20 = 0.9 is red, 14/20 = 0.7 is yellow, 13/20 =
                // 0.65 is green.
                String playerColor = fillPercentage >= 0.9f ? "§c" : (fillPercentage >= 0.7f ? "§e" : "§a"); // Red if >=90%, yellow if >=70%, green otherwise
                playerText += playerColor + currentPlayers + "§7/§f" + maxPlayers;
                int hostWidth = field_22793.method_1727(hostInfo);
                // Placed 15 pixels after the measured host text, so its x position changes with
                // the host name's width.
                context.method_25303(field_22793, playerText, x + 28 + hostWidth + 15, y + 20, 0xAAAAAA);

                // Draw compatibility info
                int infoX = x + 28;
                int infoY = y + 32;
                // Stops 90 pixels short of the right edge so chips stay clear of the 60-wide join
                // button, which is drawn 65 pixels in.
                int maxInfoX = x + width - 70 - 20; // Leave room for join button
                int initialInfoX = infoX;

                // A null version draws no chip at all, while a null loader below still draws
                // VANILLA.
                if (compatibility.minecraftVersion != null) {
                    String mcText = "§e" + compatibility.minecraftVersion;
                    int textWidth = field_22793.method_1727(mcText);
                    if (infoX + textWidth > maxInfoX) {
                        infoY += 10;
                        infoX = initialInfoX;
                    }
                    context.method_25303(field_22793, mcText, infoX, infoY, 0xFFFFFF);
                    infoX += textWidth + 8;
                }

                if (compatibility.modLoader != null) {
                    // Only exact lowercase "fabric" and "forge" get their own colours; any other
                    // loader string gets the third colour.
                    String loaderColor = compatibility.modLoader.equals("fabric") ? "§b" :
                                        compatibility.modLoader.equals("forge") ? "§c" : "§d";
                    String loaderText = loaderColor + compatibility.modLoader.toUpperCase();
                    int textWidth = field_22793.method_1727(loaderText);
                    if (infoX + textWidth > maxInfoX) {
                        infoY += 10;
                        infoX = initialInfoX;
                    }
                    context.method_25303(field_22793, loaderText, infoX, infoY, 0xFFFFFF);
                    infoX += textWidth + 8;
                } else {
                    String vanillaText = "§7VANILLA";
                    int textWidth = field_22793.method_1727(vanillaText);
                    if (infoX + textWidth > maxInfoX) {
                        infoY += 10;
                        infoX = initialInfoX;
                    }
                    context.method_25303(field_22793, vanillaText, infoX, infoY, 0xFFFFFF);
                    infoX += textWidth + 8;
                }

                // Rows with no region in the data carry "Unknown" and so still draw an "UNKNOWN"
                // chip.
                if (relayRegion != null) {
                    String regionText = "§6" + relayRegion.toUpperCase();
                    int textWidth = field_22793.method_1727(regionText);
                    if (infoX + textWidth > maxInfoX) {
                        infoY += 10;
                        infoX = initialInfoX;
                    }
                    context.method_25303(field_22793, regionText, infoX, infoY, 0xFFFFFF);
                    infoX += textWidth + 8;
                }

                // Capitalises the first letter only, e.g. "survival" becomes "Survival".
                String gameModeText = "§9" + gameMode.substring(0, 1).toUpperCase() + gameMode.substring(1);
                int gameModeWidth = field_22793.method_1727(gameModeText);
                // The game-mode chip is last, so infoX is not moved on after it.
                if (infoX + gameModeWidth > maxInfoX) {
                    infoY += 10;
                    infoX = initialInfoX;
                }
                context.method_25303(field_22793, gameModeText, infoX, infoY, 0xFFFFFF);

                // Draw modpack info if available
                if (compatibility.modpackId != null) {
                    // The modpack line has a fixed y of 44 and does not move with the chip wrap
                    // above; IDs over 20 characters are cut to 17 plus "...".
                    String modpackText = "§d📦 " + (compatibility.modpackId.length() > 20 ? compatibility.modpackId.substring(0, 17) + "..." : compatibility.modpackId);
                    if (compatibility.modpackVersion != null) {
                        modpackText += " §7v" + compatibility.modpackVersion;
                    }
                    context.method_25303(field_22793, modpackText, x + 28, y + 44, 0xFFFFFF);
                }

                // Draw join button
                joinButton.method_46421(x + width - 65);
                // Centres the 20-pixel-high button in the row: for height 75 its top is at y + 27.
                joinButton.method_46419(y + height / 2 - 10);
                joinButton.method_25394(context, mouseX, mouseY, delta);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Clicks are passed only to the join button; a click elsewhere in the row returns
                // what the button reports.
                return joinButton.method_25402(mouseX, mouseY, button);
            }

            @Override
            public class_2561 method_37006() {
                // Builds a one-line summary such as "Name by Host (3/20 players) Compatible" from
                // the stored row values.
                return class_2561.method_43470(serverName + " by " + hostName + " (" + currentPlayers + "/" + maxPlayers + " players)" + (isCompatible ? " Compatible" : " Incompatible"));
            }
        }
    }
}
