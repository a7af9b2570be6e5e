/*
 * Shows a two-tab screen of friends, pending friend requests and friends' active servers, with
 * data fetched through SupabaseClient on background threads. loadData starts one worker that runs
 * loadFriendsData and then loadServersData; each parses a JSON array into model lists and swaps
 * them into the fields through field_22787.execute, then the status line is rebuilt. Drawing and
 * click handling walk the same lists with the same vertical layout, so row offsets in
 * renderFriendsTab and renderServersTab must stay in step with handleFriendsClick and
 * handleServersClick. Row actions call SupabaseClient off-thread and reload the friends data on
 * success. Joining hands the endpoint to ClientTunnelManager and opens ConnectionInfoScreen on
 * failure. The unread-count listener is subscribed in method_25426 and removed in method_25419.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;
import org.braretec.tunnelyrefab.ui.models.FriendsDataModels;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Friends & servers screen that combines:
 * - Friends list (accepted, pending incoming, pending outgoing)
 * - Active servers from friends
 * - Simple tab navigation
 */
public class UnifiedFriendsScreen extends class_437 {
    
    /**
     * Picks which list the drawing code, the click code and updateStatusMessage work on.
     */
    private enum Tab {
        FRIENDS, SERVERS
    }
    
    /**
     * Screen that method_25419 switches back to when this one closes.
     */
    private final class_437 parent;
    
    private Tab currentTab = Tab.FRIENDS;
    
    // Friends data
    private List<FriendsDataModels.FriendEntry> acceptedFriends = new ArrayList<>();
    /**
     * Each list is replaced as a whole by the loaders rather than changed in place. Incoming
     * entries carry the flag true and outgoing entries the flag false.
     */
    private List<FriendsDataModels.PendingRequestEntry> incomingRequests = new ArrayList<>();
    private List<FriendsDataModels.PendingRequestEntry> outgoingRequests = new ArrayList<>();
    
    // Servers data
    private List<FriendsDataModels.ServerEntry> activeServers = new ArrayList<>();

    // Whether the last load failed, so the status says so rather than showing an empty list
    private boolean friendsLoadFailed = false;
    /**
     * Read only by updateStatusMessage. A failed flag wins over any counts for servers, but for
     * friends it shows only when there is nothing else to report.
     */
    private boolean serversLoadFailed = false;
    
    // UI components
    private class_342 addFriendBox;
    /**
     * Shared by both tabs and reset on a tab switch. method_25401 keeps it at 0 or above.
     */
    private int scrollOffset = 0;
    /**
     * Row pitch used for layout, visibility tests and hit tests alike. Rows are drawn 38 tall,
     * which leaves a 2-pixel gap between them.
     */
    private final int ITEM_HEIGHT = 40;
    
    // Status message
    private String statusMessage = "§eLoading...";
    /**
     * Starts as the yellow that goes with the initial "Loading..." text.
     */
    private int statusColor = 0xFFFF55;
    
    // Message unread count
    private int unreadMessageCount = 0;
    /**
     * May be called from any thread, so the field update and status rebuild are posted through
     * field_22787.execute. It is held in a final field so that the same instance is passed to both
     * subscribe and unsubscribe.
     */
    private final Consumer<Integer> unreadCountListener = count -> {
        this.field_22787.execute(() -> {
            this.unreadMessageCount = count;
            updateStatusMessage();
        });
    };
    
    public UnifiedFriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Friends & Servers"));
        this.parent = parent;
    }
    
    /**
     * Lays out widgets relative to the current width and height, subscribes to unread counts, and
     * starts a data load each time it runs.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // The tab buttons sit at centerX-155 and centerX+5, 150 wide. The underline in
        // method_25394 uses the same x positions.
        int centerX = this.field_22789 / 2;
        
        // Tab buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470("👥 Friends"),
            button -> switchTab(Tab.FRIENDS))
            .method_46434(centerX - 155, 35, 150, 20)
            .method_46431());
            
        this.method_37063(class_4185.method_46430(class_2561.method_43470("🎮 Servers"),
            button -> switchTab(Tab.SERVERS))
            .method_46434(centerX + 5, 35, 150, 20)
            .method_46431());
        
        // Add friend input
        this.addFriendBox = new class_342(this.field_22793, centerX - 105, this.field_22790 - 95, 140, 20, 
            class_2561.method_43470("Username"));
        // The limit of 16 matches the upper bound of the username pattern checked in addFriend.
        this.addFriendBox.method_1880(16);
        this.addFriendBox.method_47404(class_2561.method_43470("Add friend..."));
        this.method_37063(this.addFriendBox);
        
        // Reads the text box when pressed; validation and sending happen in addFriend.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("+ Add"),
            button -> addFriend())
            .method_46434(centerX + 40, this.field_22790 - 95, 60, 20)
            .method_46431());
        
        // Action buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470("🔄 Refresh"),
            button -> loadData())
            .method_46434(centerX - 105, this.field_22790 - 50, 100, 20)
            .method_46431());
            
        // Goes through method_25419 rather than switching screens directly, so the unread listener
        // is unsubscribed.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"),
            button -> this.method_25419())
            .method_46434(centerX + 5, this.field_22790 - 50, 100, 20)
            .method_46431());

        // Subscribe to unread count updates
        MessageManager.getInstance().subscribeToUnreadCount(unreadCountListener);

        // Load initial data
        loadData();
    }
    
    /**
     * Clicking the tab that is already active does nothing, so the scroll position is kept.
     */
    private void switchTab(Tab tab) {
        if (currentTab != tab) {
            currentTab = tab;
            scrollOffset = 0;
            updateStatusMessage();
        }
    }
    
    /**
     * Only the text changes here; statusColor keeps its previous value until updateStatusMessage
     * runs.
     */
    private void loadData() {
        statusMessage = "§eLoading...";
        
        // Both loaders run one after the other on this single worker. The status rebuild is posted
        // last, after each loader has posted its own list swaps and flag updates.
        new Thread(() -> {
            loadFriendsData();
            loadServersData();
            field_22787.execute(this::updateStatusMessage);
        }, "Tunnely-LoadData").start();
    }
    
    /**
     * Runs three requests in turn. A result with success false leaves its list untouched and moves
     * on. Any exception, such as a missing field or data that is not a JSON array, skips the
     * remaining requests and sets friendsLoadFailed.
     */
    private void loadFriendsData() {
        try {
            SupabaseClient client = new SupabaseClient();
            String currentUserId = TunnelConfig.getInstance().getSupabaseUserId();
            
            // Load accepted friends
            SupabaseClient.FriendListResult friendsResult = client.getFriends();
            if (friendsResult.success) {
                List<FriendsDataModels.FriendEntry> newFriends = new ArrayList<>();
                // The response body must parse to a JSON array; anything else throws into the
                // catch below.
                JsonArray friendsArray = JsonParser.parseString(friendsResult.data).getAsJsonArray();
                
                for (var element : friendsArray) {
                    var friend = element.getAsJsonObject();
                    String id = friend.get("id").getAsString();
                    String userId = friend.get("user_id").getAsString();
                    String friendIdInRow = friend.get("friend_id").getAsString();
                    
                    // Determine which ID is the actual friend
                    boolean weAreUser = userId.equals(currentUserId);
                    // A row links two users and either side may be us. With our id "u1", a row
                    // user_id "u1" with friend_id "u2" yields "u2", and a row user_id "u2" with
                    // friend_id "u1" also yields "u2".
                    String actualFriendId = weAreUser ? friendIdInRow : userId;
                    
                    // The name always comes from the nested "friend" profile, whichever side of
                    // the row we are on.
                    String username = extractUsername(friend, "friend");
                    
                    // Get online status
                    PresenceManager.OnlineStatus status = PresenceManager.OnlineStatus.OFFLINE;
                    // The status stays OFFLINE when the profile or its last_seen is missing or
                    // JSON null. Otherwise PresenceManager derives it from the timestamp string.
                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                        var friendProfile = friend.getAsJsonObject("friend");
                        if (friendProfile.has("last_seen") && !friendProfile.get("last_seen").isJsonNull()) {
                            String lastSeen = friendProfile.get("last_seen").getAsString();
                            status = PresenceManager.getOnlineStatus(lastSeen);
                        }
                    }
                    
                    newFriends.add(new FriendsDataModels.FriendEntry(id, actualFriendId, username, status));
                }
                
                // The list is built privately on the worker and only the reference swap is posted,
                // so drawing never sees a half-filled list.
                field_22787.execute(() -> this.acceptedFriends = newFriends);
            }
            
            // Load incoming requests
            SupabaseClient.FriendListResult incomingResult = client.getPendingFriendRequests();
            if (incomingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newIncoming = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(incomingResult.data).getAsJsonArray();
                
                for (var element : requestsArray) {
                    var request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    String requestUserId = request.get("user_id").getAsString();
                    // For incoming requests the sender is the row's user_id and its profile is
                    // nested under "requester".
                    String username = extractUsername(request, "requester");
                    
                    newIncoming.add(new FriendsDataModels.PendingRequestEntry(id, requestUserId, username, true));
                }
                
                field_22787.execute(() -> this.incomingRequests = newIncoming);
            }
            
            // Load outgoing requests
            SupabaseClient.FriendListResult outgoingResult = client.getOutgoingFriendRequests();
            if (outgoingResult.success) {
                List<FriendsDataModels.PendingRequestEntry> newOutgoing = new ArrayList<>();
                JsonArray requestsArray = JsonParser.parseString(outgoingResult.data).getAsJsonArray();
                
                for (var element : requestsArray) {
                    var request = element.getAsJsonObject();
                    String id = request.get("id").getAsString();
                    // For outgoing requests the other party is friend_id, the recipient, with its
                    // profile under "friend".
                    String requestFriendId = request.get("friend_id").getAsString();
                    String username = extractUsername(request, "friend");
                    
                    newOutgoing.add(new FriendsDataModels.PendingRequestEntry(id, requestFriendId, username, false));
                }
                
                field_22787.execute(() -> this.outgoingRequests = newOutgoing);
            }
            // Reached only when no exception occurred, even if some of the three results reported
            // failure.
            field_22787.execute(() -> friendsLoadFailed = false);
            
        } catch (Exception e) {
            field_22787.execute(() -> friendsLoadFailed = true);
            System.err.println("[Tunnely] Error loading friends: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "Unknown" when the nested profile is missing, JSON null, or has no minecraft_name
     * key.
     */
    private String extractUsername(JsonObject obj, String profileField) {
        if (obj.has(profileField) && !obj.get(profileField).isJsonNull()) {
            var profile = obj.getAsJsonObject(profileField);
            if (profile.has("minecraft_name")) {
                return profile.get("minecraft_name").getAsString();
            }
        }
        return "Unknown";
    }
    
    /**
     * Unlike the friends loader, this one prints no stack trace on failure.
     */
    private void loadServersData() {
        try {
            SupabaseClient client = new SupabaseClient();
            SupabaseClient.ServerListResult result = client.getFriendServers();
            
            if (result.success) {
                List<FriendsDataModels.ServerEntry> newServers = new ArrayList<>();
                JsonArray serversArray = JsonParser.parseString(result.data).getAsJsonArray();
                
                // Get our compatibility
                CompatibilityDetector.CompatibilityInfo clientCompat = CompatibilityDetector.detect();
                
                for (var element : serversArray) {
                    var server = element.getAsJsonObject();
                    
                    String serverId = server.get("id").getAsString();
                    String endpoint = server.has("public_endpoint") && !server.get("public_endpoint").isJsonNull() 
                        ? server.get("public_endpoint").getAsString() : null;
                    
                    // Servers without a usable endpoint never enter activeServers, so they are
                    // neither counted nor joinable.
                    if (endpoint == null) continue; // Skip servers without a public endpoint
                    
                    // Missing game_mode and server_name fall back to "survival" and "Server"; the
                    // four compatibility fields may stay null.
                    String gameMode = server.has("game_mode") ? server.get("game_mode").getAsString() : "survival";
                    String serverName = server.has("server_name") ? server.get("server_name").getAsString() : "Server";
                    String hostName = extractUsername(server, "host");
                    String mcVersion = getStringOrNull(server, "minecraft_version");
                    String modLoader = getStringOrNull(server, "mod_loader");
                    String modpackId = getStringOrNull(server, "modpack_id");
                    String modpackVersion = getStringOrNull(server, "modpack_version");
                    
                    CompatibilityDetector.CompatibilityInfo serverCompat =
                        new CompatibilityDetector.CompatibilityInfo(
                            mcVersion, modLoader, modpackId, modpackVersion);
                    
                    boolean isCompatible = clientCompat.isCompatibleWith(serverCompat);
                    
                    newServers.add(new FriendsDataModels.ServerEntry(serverId, endpoint, hostName, serverName, gameMode,
                        serverCompat, isCompatible));
                }
                
                field_22787.execute(() -> this.activeServers = newServers);
            }
            // Cleared whenever no exception occurred, including when the result reported failure.
            field_22787.execute(() -> serversLoadFailed = false);
            
        } catch (Exception e) {
            field_22787.execute(() -> serversLoadFailed = true);
            System.err.println("[Tunnely] Error loading servers: " + e.getMessage());
        }
    }
    
    /**
     * Treats an absent key and a JSON null the same way and returns null for both.
     */
    private String getStringOrNull(JsonObject obj, String field) {
        return obj.has(field) && !obj.get(field).isJsonNull() ? obj.get(field).getAsString() : null;
    }
    
    /**
     * Joins the present parts with " • ". For example, 2 unread, 1 pending and 3 friends give "§e💬
     * 2 unread • §e1 pending • §73 friends" in yellow; 0 unread, 0 pending and 1 friend give "§71
     * friend" in grey.
     */
    private void updateStatusMessage() {
        if (currentTab == Tab.FRIENDS) {
            int total = acceptedFriends.size();
            int pending = incomingRequests.size();
            
            StringBuilder sb = new StringBuilder();
            
            // Show unread message count if any
            if (unreadMessageCount > 0) {
                sb.append("§e💬 ").append(unreadMessageCount).append(" unread");
                // A separator is added only when another part will follow.
                if (pending > 0 || total > 0) sb.append(" • ");
            }
            
            if (pending > 0) {
                sb.append("§e").append(pending).append(" pending");
                if (total > 0) sb.append(" • ");
            }
            if (total > 0) {
                sb.append("§7").append(total).append(" friend").append(total != 1 ? "s" : "");
            }
            
            if (sb.length() == 0) {
                // The string is empty only when there are no unread messages, no incoming requests
                // and no accepted friends.
                sb.append(friendsLoadFailed ? "§cFailed to load friends" : "§7No friends yet");
            }
            
            statusMessage = sb.toString();
            // Yellow whenever something needs attention; grey otherwise.
            statusColor = (unreadMessageCount > 0 || pending > 0) ? 0xFFFF55 : 0xAAAAAA;
        } else {
            int total = activeServers.size();
            long compatible = activeServers.stream().filter(s -> s.isCompatible).count();
            // A failed load overrides the counts. For example, 3 servers with 2 compatible give
            // "§73 servers • §a2 compatible".
            statusMessage = serversLoadFailed ? "§cFailed to load servers" : total == 0 ? "§7No active servers" :
                "§7" + total + " server" + (total != 1 ? "s" : "") + " • §a" + compatible + " compatible";
            statusColor = 0xAAAAAA;
        }
    }
    
    private void addFriend() {
        String username = addFriendBox.method_1882().trim();
        // Accepts 3 to 16 letters, digits or underscores, so "ab" and "a-b" are rejected and
        // "Steve_01" passes. The empty check is already covered by the pattern.
        if (username.isEmpty() || !username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            statusMessage = "§cInvalid username";
            statusColor = 0xFF5555;
            return;
        }
        
        statusMessage = "§eSending...";
        // The request runs off-thread and its outcome is posted back. On success the friends
        // reload runs on this same worker after the posting, so the new outgoing request appears
        // once the reload's swaps are posted.
        new Thread(() -> {
            boolean success = new SupabaseClient().sendFriendRequestByUsername(username);
            field_22787.execute(() -> {
                statusMessage = success ? "§aRequest sent!" : "§cFailed";
                statusColor = success ? 0x55FF55 : 0xFF5555;
                if (success) {
                    addFriendBox.method_1852("");
                }
            });
            if (success) {
                loadFriendsData();
            }
        }, "Tunnely-AddFriend").start();
    }
    
    /**
     * On a false result nothing is posted, so the status text stays as it was.
     */
    private void removeFriend(String id, String username) {
        new Thread(() -> {
            if (new SupabaseClient().removeFriend(id)) {
                field_22787.execute(() -> statusMessage = "§aRemoved " + username);
                loadFriendsData();
            }
        }, "Tunnely-Remove").start();
    }
    
    /**
     * The status is set to "§aAccepted!" before the reload, so the accepted friend shows up in the
     * list only after loadFriendsData posts its swaps.
     */
    private void acceptRequest(String id, String username) {
        new Thread(() -> {
            if (new SupabaseClient().acceptFriendRequest(id)) {
                field_22787.execute(() -> statusMessage = "§aAccepted!");
                loadFriendsData();
            }
        }, "Tunnely-Accept").start();
    }
    
    /**
     * Reject and cancel report nothing themselves; the reloaded lists are the only visible result.
     */
    private void rejectRequest(String id) {
        new Thread(() -> {
            if (new SupabaseClient().rejectFriendRequest(id)) {
                loadFriendsData();
            }
        }, "Tunnely-Reject").start();
    }
    
    private void cancelRequest(String id) {
        new Thread(() -> {
            if (new SupabaseClient().cancelFriendRequest(id)) {
                loadFriendsData();
            }
        }, "Tunnely-Cancel").start();
    }
    
    /**
     * The title passed to ConnectionInfoScreen is "<host>'s Server" when the id is still in
     * activeServers, and "Friend's Server" otherwise.
     */
    private void joinServer(String id, String endpoint) {
        // Find the server entry to get the server name
        String serverName = "Friend's Server";
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (server.id.equals(id)) {
                serverName = server.hostName + "'s Server";
                break;
            }
        }
        final String finalServerName = serverName;
        
        new Thread(() -> {
            try {
                ClientTunnelManager manager = ClientTunnelManager.getInstance();
                
                // The endpoint is the relay URL followed by the session id
                int lastSlash = endpoint.lastIndexOf('/');
                manager.connectToServer(endpoint.substring(0, lastSlash), endpoint.substring(lastSlash + 1),
                    () -> field_22787.execute(() -> statusMessage = "§aConnected!"),
                    (errorMsg) -> field_22787.execute(() -> {
                        System.err.println("[Tunnely UI] Connection error: " + errorMsg);
                        
                        // Categorize error and show user-friendly screen
                        String errorType = categorizeError(errorMsg);
                        
                        // Create retry callback for capacity and connection errors
                        Runnable retryCallback = null;
                        // Retrying is offered only for FULL and CONNECTION_FAILED. The retry calls
                        // joinServer again, which repeats the name lookup against the current
                        // activeServers.
                        if (errorType.equals("FULL") || errorType.equals("CONNECTION_FAILED")) {
                            retryCallback = () -> joinServer(id, endpoint);
                        }
                        
                        // Passing this as the parent lets ConnectionInfoScreen return to the
                        // friends screen.
                        field_22787.method_1507(new ConnectionInfoScreen(this, finalServerName, errorType, errorMsg, retryCallback));
                    }));
            } catch (Exception e) {
                field_22787.execute(() -> {
                    String errorType = categorizeError(e.getMessage());
                    field_22787.method_1507(new ConnectionInfoScreen(this, finalServerName, errorType, e.getMessage(), null));
                });
            }
        }, "Tunnely-Join").start();
    }
    
    /**
     * Checks run in order and the first match wins. "server full, connection closed" gives FULL
     * because "full" is tested before "connection"; "read timeout" gives CONNECTION_FAILED;
     * "version mismatch" gives INCOMPATIBLE; null or unmatched text gives GENERIC.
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
        }
        
        return "GENERIC";
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draws in order: background, title, widgets, tab underline, the content band, then the
        // status line and the add-friend label below it.
        this.method_25420(graphics);
        
        int centerX = this.field_22789 / 2;
        
        // Title
        graphics.method_25300(this.field_22793, "§6§lFriends & Servers", centerX, 15, 0xFFFFFF);
        
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        
        // Tab underline
        int tabUnderlineY = 54;
        // Uses the same x positions as the tab buttons, so the underline sits under the active
        // tab.
        int underlineStart = currentTab == Tab.FRIENDS ? centerX - 155 : centerX + 5;
        graphics.method_25294(underlineStart, tabUnderlineY, underlineStart + 150, tabUnderlineY + 2, 0xFFFFD700);
        
        // Content area
        int contentStart = 65;
        // The content band runs from y 65 to height-110; method_25402 repeats these constants to
        // decide which clicks belong to the list.
        int contentEnd = this.field_22790 - 110;
        // All list drawing is bracketed by method_44379 with this band and the matching
        // method_44380 below.
        graphics.method_44379(0, contentStart, this.field_22789, contentEnd);
        
        if (currentTab == Tab.FRIENDS) {
            renderFriendsTab(graphics, mouseX, mouseY, contentStart, contentEnd - contentStart);
        } else {
            renderServersTab(graphics, mouseX, mouseY, contentStart, contentEnd - contentStart);
        }
        
        graphics.method_44380();
        
        // Status message
        graphics.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 70, statusColor);
        
        // Add friend label
        graphics.method_25303(this.field_22793, "§7Add Friend:", centerX - 105, this.field_22790 - 108, 0xAAAAAA);
    }
    
    /**
     * The vertical layout is: incoming header (20) and rows (40 each) followed by a 10 gap;
     * friends header (20) and rows; then, for outgoing, a 10 gap, header (20) and rows.
     * handleFriendsClick must repeat exactly these steps.
     */
    private void renderFriendsTab(class_332 graphics, int mouseX, int mouseY, int startY, int height) {
        int y = startY - scrollOffset;
        int centerX = this.field_22789 / 2;
        
        // Incoming requests
        if (!incomingRequests.isEmpty()) {
            graphics.method_25303(this.field_22793, "§e§lPending Requests (" + incomingRequests.size() + ")", 
                centerX - 150, y, 0xFFFF55);
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                // A row is drawn only if it can overlap the band. With startY 65 and height 200, y
                // must lie strictly between 25 and 265. Hidden rows still advance y.
                if (y > startY - ITEM_HEIGHT && y < startY + height) {
                    renderPendingRequest(graphics, mouseX, mouseY, centerX, y, req, true);
                }
                y += ITEM_HEIGHT;
            }
            y += 10;
        }
        
        // Friends
        if (!acceptedFriends.isEmpty()) {
            graphics.method_25303(this.field_22793, "§a§lFriends (" + acceptedFriends.size() + ")", 
                centerX - 150, y, 0x55FF55);
            y += 20;
            
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (y > startY - ITEM_HEIGHT && y < startY + height) {
                    renderFriend(graphics, mouseX, mouseY, centerX, y, friend);
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Outgoing requests
        if (!outgoingRequests.isEmpty()) {
            y += 10;
            graphics.method_25303(this.field_22793, "§7§lPending Sent (" + outgoingRequests.size() + ")", 
                centerX - 150, y, 0xAAAAAA);
            y += 20;
            
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (y > startY - ITEM_HEIGHT && y < startY + height) {
                    renderPendingRequest(graphics, mouseX, mouseY, centerX, y, req, false);
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Empty state
        if (acceptedFriends.isEmpty() && incomingRequests.isEmpty() && outgoingRequests.isEmpty()) {
            graphics.method_25300(this.field_22793, "§7No friends yet", centerX, startY + 50, 0xAAAAAA);
            graphics.method_25300(this.field_22793, "§7Add a friend using the box below!", centerX, startY + 65, 0xAAAAAA);
        }
    }
    
    private void renderPendingRequest(class_332 graphics, int mouseX, int mouseY, int centerX, int y, 
                                      FriendsDataModels.PendingRequestEntry req, boolean incoming) {
        // Incoming rows get a translucent gold background; outgoing rows get the same grey as
        // friend rows.
        int bg = incoming ? 0x80FFD700 : 0x40555555;
        graphics.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bg);
        
        graphics.method_25303(this.field_22793, "§f" + req.username, centerX - 140, y + 8, 0xFFFFFF);
        graphics.method_25303(this.field_22793, incoming ? "§7wants to be friends" : "§8Waiting...", 
            centerX - 140, y + 20, incoming ? 0xAAAAAA : 0x555555);
        
        if (incoming) {
            // These button x offsets and widths (40/45, 90/45, 80/55) are the ones
            // handleFriendsClick hit-tests.
            renderButton(graphics, mouseX, mouseY, centerX + 40, y + 10, 45, "Accept", 0xFF00AA00, 0xFF00CC00);
            renderButton(graphics, mouseX, mouseY, centerX + 90, y + 10, 45, "Reject", 0xFFAA0000, 0xFFCC0000);
        } else {
            renderButton(graphics, mouseX, mouseY, centerX + 80, y + 10, 55, "Cancel", 0xFF774400, 0xFFAA5500);
        }
    }
    
    /**
     * Chat at centerX+20 and Remove at centerX+80, each 55 wide, match the hit tests in
     * handleFriendsClick.
     */
    private void renderFriend(class_332 graphics, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.FriendEntry friend) {
        graphics.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, 0x40555555);
        
        // Online status indicator
        String statusIndicator = friend.onlineStatus.indicator;
        // The indicator prefix comes from the friend's OnlineStatus, fixed when the data was
        // loaded.
        graphics.method_25303(this.field_22793, statusIndicator + " §f" + friend.username, centerX - 140, y + 13, 0xFFFFFF);
        
        renderButton(graphics, mouseX, mouseY, centerX + 20, y + 10, 55, "💬 Chat", 0xFF004477, 0xFF0066AA);
        renderButton(graphics, mouseX, mouseY, centerX + 80, y + 10, 55, "Remove", 0xFF770000, 0xFFCC0000);
    }
    
    private void renderServersTab(class_332 graphics, int mouseX, int mouseY, int startY, int height) {
        int y = startY - scrollOffset;
        int centerX = this.field_22789 / 2;
        
        // Returns early, so no rows are laid out and nothing else is drawn on this tab.
        if (activeServers.isEmpty()) {
            graphics.method_25300(this.field_22793, "§7No active servers", centerX, startY + 50, 0xAAAAAA);
            return;
        }
        
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (y > startY - ITEM_HEIGHT && y < startY + height) {
                renderServer(graphics, mouseX, mouseY, centerX, y, server);
            }
            y += ITEM_HEIGHT;
        }
    }
    
    private void renderServer(class_332 graphics, int mouseX, int mouseY, int centerX, int y, FriendsDataModels.ServerEntry server) {
        // Incompatible servers get a reddish tint, a red cross icon and an orange Join button, but
        // they can still be joined.
        int bg = server.isCompatible ? 0x40555555 : 0x40553333;
        graphics.method_25294(centerX - 150, y, centerX + 150, y + ITEM_HEIGHT - 2, bg);
        
        String icon = server.isCompatible ? "§a✓" : "§c✗";
        graphics.method_25303(this.field_22793, icon + " §f" + server.serverName, centerX - 140, y + 6, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "§7" + server.hostName + " • " + server.gameMode, 
            centerX - 140, y + 18, 0xAAAAAA);
        
        // The badge is shown only when a Minecraft version is known. A loader of "fabric" is
        // appended as "FABRIC" in aqua; any other loader is appended in red.
        if (server.compatibility.minecraftVersion != null) {
            String badge = "§e" + server.compatibility.minecraftVersion;
            if (server.compatibility.modLoader != null) {
                badge += " " + (server.compatibility.modLoader.equals("fabric") ? "§b" : "§c") 
                    + server.compatibility.modLoader.toUpperCase();
            }
            graphics.method_25303(this.field_22793, badge, centerX - 140, y + 29, 0xFFFFFF);
        }
        
        int btnColor = server.isCompatible ? 0xFF00AA00 : 0xFF774400;
        int hoverColor = server.isCompatible ? 0xFF00CC00 : 0xFFAA5500;
        renderButton(graphics, mouseX, mouseY, centerX + 85, y + 10, 50, "Join", btnColor, hoverColor);
    }
    
    private void renderButton(class_332 graphics, int mouseX, int mouseY, int x, int y, int width, 
                              String text, int color, int hoverColor) {
        // The hit area includes its edges and is 18 tall, the same rectangle clickInButton tests.
        boolean hover = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
        graphics.method_25294(x, y, x + width, y + 18, hover ? hoverColor : color);
        graphics.method_25300(this.field_22793, "§f" + text, x + width / 2, y + 5, 0xFFFFFF);
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button, 0, is handled here. Other buttons, and clicks outside the content
        // band, go to super so the widgets still receive them.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        
        int contentStart = 65;
        int contentEnd = this.field_22790 - 110;
        
        if (mouseY < contentStart || mouseY > contentEnd) {
            return super.method_25402(mouseX, mouseY, button);
        }
        
        // Starts from the same scrolled origin as the drawing code.
        int y = contentStart - scrollOffset;
        int centerX = this.field_22789 / 2;
        
        if (currentTab == Tab.FRIENDS) {
            return handleFriendsClick(mouseX, mouseY, centerX, y);
        } else {
            return handleServersClick(mouseX, mouseY, centerX, y);
        }
    }
    
    /**
     * Walks the same layout as renderFriendsTab. A row matches on its 40-pixel vertical range
     * first, then on one of its buttons, and the first matching button wins.
     */
    private boolean handleFriendsClick(double mouseX, double mouseY, int centerX, int y) {
        // Incoming requests
        if (!incomingRequests.isEmpty()) {
            y += 20;
            for (FriendsDataModels.PendingRequestEntry req : incomingRequests) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 40, y + 10, 45)) {
                        acceptRequest(req.id, req.username);
                        return true;
                    }
                    if (clickInButton(mouseX, mouseY, centerX + 90, y + 10, 45)) {
                        rejectRequest(req.id);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
            y += 10;
        }
        
        // Friends
        if (!acceptedFriends.isEmpty()) {
            y += 20;
            for (FriendsDataModels.FriendEntry friend : acceptedFriends) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 20, y + 10, 55)) {
                        // Open chat with this friend
                        this.field_22787.method_1507(new ChatScreen(this, friend.friendId, friend.username));
                        return true;
                    }
                    if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                        removeFriend(friend.id, friend.username);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Outgoing requests
        if (!outgoingRequests.isEmpty()) {
            // 30 is the 10 gap plus the 20 header that renderFriendsTab adds before the outgoing
            // rows.
            y += 30;
            for (FriendsDataModels.PendingRequestEntry req : outgoingRequests) {
                if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                    if (clickInButton(mouseX, mouseY, centerX + 80, y + 10, 55)) {
                        cancelRequest(req.id);
                        return true;
                    }
                }
                y += ITEM_HEIGHT;
            }
        }
        
        // Clicks inside the band that hit no row button are passed on to super.
        return super.method_25402(mouseX, mouseY, 0);
    }
    
    private boolean handleServersClick(double mouseX, double mouseY, int centerX, int y) {
        for (FriendsDataModels.ServerEntry server : activeServers) {
            if (mouseY >= y && mouseY < y + ITEM_HEIGHT) {
                if (clickInButton(mouseX, mouseY, centerX + 85, y + 10, 50)) {
                    joinServer(server.id, server.endpoint);
                    return true;
                }
            }
            y += ITEM_HEIGHT;
        }
        return super.method_25402(mouseX, mouseY, 0);
    }
    
    /**
     * The same inclusive 18-tall rectangle that renderButton draws.
     */
    private boolean clickInButton(double mouseX, double mouseY, int x, int y, int width) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 18;
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        // Scrolling up (positive delta) lowers the offset and scrolling down raises it, 10 pixels
        // per unit. For example, offset 30 with delta 1 gives 20, and offset 5 with delta 1 is
        // clamped to 0. The event is always reported as handled.
        scrollOffset = Math.max(0, scrollOffset - (int)(delta * 10));
        return true;
    }
    
    @Override
    public boolean method_25421() {
        // Returns false unconditionally.
        return false;
    }
    
    @Override
    public void method_25419() {
        // The listener is removed before switching to parent, so later unread updates no longer
        // reach this screen.
        MessageManager.getInstance().unsubscribeFromUnreadCount(unreadCountListener);
        this.field_22787.method_1507(parent);
    }
}
