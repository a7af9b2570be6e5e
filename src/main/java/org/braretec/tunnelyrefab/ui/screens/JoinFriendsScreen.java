/*
 * Lists servers from SupabaseClient.getFriendServers, one row each with host name, endpoint, game
 * mode and a Join button, plus Refresh and Back buttons below. Loading runs on a new thread per
 * fetch and applies its result through field_22787.execute, rebuilding the list each time. Join
 * turns the row's endpoint into a relay URL and a session id and hands them to
 * ClientTunnelManager.connectToServer. Success only updates the status line, while an error is
 * sorted by categorizeError and shown on a ConnectionInfoScreen, with a retry callback for the
 * FULL and CONNECTION_FAILED categories. serverList is created in method_25426, which must run
 * before loadServers or rendering.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

public class JoinFriendsScreen extends class_437 {
    private final class_437 parent;
    private ServerListWidget serverList;
    /**
     * The message text carries its own § colour codes while statusColor is passed alongside it
     * when drawn at y=35; this file sets the two together everywhere.
     */
    private String statusMessage = "§eLoading servers...";
    private int statusColor = 0xFFFF00;
    private boolean isLoading = true;

    public JoinFriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Join Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Server list
        serverList = new ServerListWidget(
                this.field_22787,
                this.field_22789,
                this.field_22790,
                50,
                this.field_22790 - 60,
                40
        );
        // The list spans y=50 to height-60 with 40-pixel rows, enough for three text lines at +5,
        // +18 and +28; the Refresh and Back buttons take the same positions at height-50 as on the
        // invites screen.
        method_25429(serverList);

        // Refresh button
        method_37063(class_4185.method_46430(
                        class_2561.method_43470("🔄 Refresh"),
                        button -> loadServers())
                .method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Back button
        method_37063(class_4185.method_46430(
                        class_2561.method_43470("Back"),
                        button -> this.field_22787.method_1507(parent))
                .method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Load servers on init
        loadServers();
    }

    /**
     * Marks loading, shows the loading status and empties the list at once, then fetches on a
     * Tunnely-LoadServers thread. Overlapping calls each start a thread; since every callback
     * clears before adding, the rows shown match the response applied last.
     */
    private void loadServers() {
        System.out.println("[Tunnely UI] ===== LOADING FRIEND SERVERS =====");
        isLoading = true;
        statusMessage = "§eLoading servers...";
        statusColor = 0xFFFF00;
        serverList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.ServerListResult result = client.getFriendServers();

                field_22787.execute(() -> {
                    isLoading = false;
                    serverList.clear(); // a later load replaces an earlier one
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing server data...");
                            // result.data must be a JSON array of objects that each have an id; a
                            // non-array body or a missing id throws into the parse-failure catch,
                            // which keeps any rows added before the throw.
                            JsonArray servers = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + servers.size() + " server(s)");

                            if (servers.size() == 0) {
                                statusMessage = "§7No active servers from friends";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : servers) {
                                    JsonObject server = element.getAsJsonObject();
                                    String serverId = server.get("id").getAsString();
                                    // A missing public_endpoint becomes N/A, which joinServer
                                    // later refuses, and a missing game_mode shows as survival.
                                    String endpoint = server.has("public_endpoint") ? server.get("public_endpoint").getAsString() : "N/A";
                                    String gameMode = server.has("game_mode") ? server.get("game_mode").getAsString() : "survival";

                                    // Get host name
                                    String hostName = "Unknown";
                                    // The nested host object wins when it is present and non-null,
                                    // and its minecraft_name is read; the flat host_name is read
                                    // only when host is absent or null. So
                                    // {"host":null,"host_name":"p1"} gives p1, while {"host":{}}
                                    // stays Unknown without looking at host_name.
                                    if (server.has("host") && !server.get("host").isJsonNull()) {
                                        JsonObject hostProfile = server.getAsJsonObject("host");
                                        if (hostProfile.has("minecraft_name")) {
                                            hostName = hostProfile.get("minecraft_name").getAsString();
                                        }
                                    } else if (server.has("host_name")) {
                                        hostName = server.get("host_name").getAsString();
                                    }

                                    System.out.println("[Tunnely UI] Server: " + hostName + " @ " + endpoint + " (" + gameMode + ")");
                                    serverList.addServer(serverId, hostName, endpoint, gameMode);
                                }
                                // Two array elements, for example, give §aFound 2 server(s) in
                                // green.
                                statusMessage = "§aFound " + servers.size() + " server(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse server list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing servers: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load servers: " + result.error);
                    }
                });
            } catch (Exception e) {
                // Reached when creating the client or getFriendServers throws; the list is already
                // empty from the start of loadServers, so only the status and loading flag change.
                System.err.println("[Tunnely UI] ✗ Exception loading servers: " + e.getMessage());
                e.printStackTrace();
                field_22787.execute(() -> {
                    isLoading = false;
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadServers").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        // Drawn in layers: background, list, super.method_25394, then the title and status on top.
        serverList.method_25394(graphics, mouseX, mouseY, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_25300(this.field_22793, "§6§lJoin Friends", this.field_22789 / 2, 20, 0xFFFFFF);
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, statusColor);
    }

    @Override
    public void method_25419() {
        // Closing goes straight back to parent, like the Back button.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Server List Widget
    private class ServerListWidget extends class_4280<ServerListWidget.ServerEntry> {
        public ServerListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        public void addServer(String id, String hostName, String endpoint, String gameMode) {
            this.method_25321(new ServerEntry(id, hostName, endpoint, gameMode));
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One server row. The Join button is built once at 0,0 and moved to the row's left and top
         * on each render; its click calls joinServer, which uses this row's endpoint and hostName.
         */
        class ServerEntry extends class_4280.class_4281<ServerEntry> {
            private final String id;
            private final String hostName;
            private final String endpoint;
            private final String gameMode;
            private final class_4185 joinButton;

            public ServerEntry(String id, String hostName, String endpoint, String gameMode) {
                this.id = id;
                this.hostName = hostName;
                this.endpoint = endpoint;
                this.gameMode = gameMode;

                joinButton = class_4185.method_46430(
                                class_2561.method_43470("Join"),
                                button -> joinServer())
                        .method_46434(0, 0, 60, 20)
                        .method_46431();
            }

            /**
             * Runs on a Join click and writes the outer screen's status fields directly. It
             * accepts two endpoint shapes, builds relayUrl and sessionId, then calls
             * connectToServer. It is also the retry callback handed to ConnectionInfoScreen, so a
             * retry repeats this whole parse and connect for the same row.
             */
            private void joinServer() {
                System.out.println("[Tunnely UI] Join server requested for: " + endpoint);

                // Parse endpoint: a full URL ending in the session id, or legacy host:port/sessionId
                if (endpoint == null || endpoint.equals("N/A") || !endpoint.contains("/")) {
                    // Refuses null, the N/A placeholder set in loadServers, and any value without
                    // a slash, since both shapes below cut the session id off at a slash.
                    statusMessage = "§cInvalid server endpoint";
                    statusColor = 0xFF0000;
                    return;
                }

                String relayUrl;
                String sessionId;

                // Check if it's already a full URL
                if (endpoint.contains("://")) {
                    // Full URL: scheme://host/sessionId
                    int lastSlash = endpoint.lastIndexOf('/');
                    if (lastSlash <= 0 || lastSlash >= endpoint.length() - 1) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    relayUrl = endpoint.substring(0, lastSlash);
                    sessionId = endpoint.substring(lastSlash + 1);
                } else {
                    // Legacy format: host:port/sessionId
                    String[] parts = endpoint.split("/", 2);
                    if (parts.length != 2) {
                        statusMessage = "§cInvalid endpoint format";
                        statusColor = 0xFF0000;
                        return;
                    }
                    String relayHostPort = parts[0];
                    sessionId = parts[1];
                    relayUrl = "wss://" + relayHostPort;
                    System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
                }

                // Set before connecting; the callbacks below pass their updates through
                // field_22787.execute instead of changing the screen from wherever connectToServer
                // invokes them.
                statusMessage = "§eConnecting to " + hostName + "'s server...";
                statusColor = 0xFFFF00;

                ClientTunnelManager clientManager = ClientTunnelManager.getInstance();
                clientManager.connectToServer(relayUrl, sessionId,
                    () -> {
                        // On success this screen stays open and only the status line changes.
                        field_22787.execute(() -> {
                            statusMessage = "§aConnecting to Minecraft server...";
                            statusColor = 0x00FF00;
                            System.out.println("[Tunnely UI] Successfully connected to " + hostName + "'s server");
                        });
                    },
                    (error) -> {
                        // On error the screen is replaced by a ConnectionInfoScreen built with
                        // this screen's parent rather than this screen, so leaving it skips the
                        // server list. this::joinServer is passed as the retry callback only for
                        // FULL and CONNECTION_FAILED, and null for the other categories.
                        field_22787.execute(() -> {
                            System.err.println("[Tunnely UI] Connection error: " + error);

                            // Categorize error type
                            String errorType = categorizeError(error);

                            // Show error screen
                            field_22787.method_1507(new ConnectionInfoScreen(
                                parent,
                                hostName + "'s Server",
                                errorType,
                                error,
                                (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) ? this::joinServer : null
                            ));
                        });
                    }
                );
            }

            /**
             * Checks substrings of the lower-cased message in a fixed order and returns the first
             * match, or GENERIC for null or no match. Order decides overlaps: connection server
             * full gives FULL because full is tested before connection, and incompatible
             * connection version gives CONNECTION_FAILED because connection is tested before
             * incompatible. Unauthorized needs its own test since it does not contain not
             * authorized.
             */
            private String categorizeError(String error) {
                if (error == null) return "GENERIC";

                String lowerError = error.toLowerCase();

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
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Three lines at +5, +18 and +28 fit within the 40-pixel row: host in aqua,
                // endpoint in grey, game mode in yellow.
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§b" + hostName, left + 5, top + 5, 0xFFFFFF);
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§7" + endpoint, left + 5, top + 18, 0xAAAAAA);
                graphics.method_25303(JoinFriendsScreen.this.field_22793, "§e" + gameMode, left + 5, top + 28, 0xFFFFFF);

                // The 60-wide button spans width-70 to width-10 from the row's left, so left 0 and
                // width 220 give 150..210, starting 10 below the row top.
                joinButton.method_46421(left + width - 70);
                joinButton.method_46419(top + 10);
                joinButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Only the Join button takes clicks; the row returns the button's answer, so a
                // click elsewhere in the row is not claimed.
                return joinButton.method_25402(mouseX, mouseY, button);
            }

            @Override
            public class_2561 method_37006() {
                // The returned text joins the host name and the endpoint.
                return class_2561.method_43470(hostName + " - " + endpoint);
            }
        }
    }
}
