/*
 * Lists the player's accepted friends and sends an invite to the server named by serverId for
 * whichever friend is chosen. method_25426 builds the list with Refresh and Back buttons and calls
 * loadFriends. loadFriends fetches friendships on a worker thread and keeps only those whose
 * status is accepted. Each row's Invite button calls inviteFriend with the id of the other user in
 * that friendship. Every network call runs on its own thread and passes its result to
 * field_22787.execute, where friendList, statusMessage and statusColor are updated. method_25394
 * draws the list, the buttons, the title and the status line.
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
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Screen for selecting friends to invite to a server
 */
public class InviteFriendsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Id of the server the invites are for. It is set once in the constructor and sent unchanged
     * with every invite.
     */
    private final String serverId;
    private FriendListWidget friendList;
    /**
     * Each message starts with a § code whose color matches statusColor: e with 0xFFFF00, c with
     * 0xFF0000, a with 0x00FF00 and 7 with 0xAAAAAA. It starts as loading because method_25426
     * ends by calling loadFriends.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public InviteFriendsScreen(class_437 parent, String serverId) {
        super(class_2561.method_43470("Invite Friends"));
        this.parent = parent;
        this.serverId = serverId;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Friend list
        friendList = new FriendListWidget(
                this.field_22787,
                this.field_22789,
                this.field_22790,
                50, // top
                this.field_22790 - 60, // bottom
                35 // item height
        );
        // The list runs from y 50 to field_22790 - 60, which is 10 px above the Refresh and Back
        // buttons at -50. There is no input row here, so it reaches lower than in the friends
        // screen. It is drawn explicitly in method_25394, beneath the text drawn afterwards.
        this.method_25429(friendList);

        // Refresh button
        method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("\uD83D\uDD04 Refresh"), // 🔄 emoji
                        button -> loadFriends()
                )
                        .method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20)
                        .method_46431()
        );

        // Back button
        method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("Back"),
                        button -> this.field_22787.method_1507(parent)
                )
                        .method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20)
                        .method_46431()
        );

        // Load friends on init
        loadFriends();
    }

    /**
     * Load friend list from Supabase
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS FOR INVITE =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Empties the visible list right away, before the worker fetches anything.
        friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // The same friend-list request as the friends screen. The filtering into invitable
                // users happens only in the parsing below.
                SupabaseClient.FriendListResult result = client.getFriends();

                this.field_22787.execute(() -> {
                    friendList.clear(); // a later load replaces an earlier one
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing friends for invite...");
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " total friend(s)");

                            // Counts only rows that pass the accepted filter. An array holding
                            // only pending friendships therefore ends with "No accepted friends to
                            // invite", not "No friends to invite".
                            int acceptedCount = 0;

                            if (friends.size() == 0) {
                                statusMessage = "§7No friends to invite";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();

                                    // Only show accepted friends
                                    if (!friend.has("status") || !friend.get("status").getAsString().equals("accepted")) {
                                        // Skips any row with no status or with a status other than
                                        // accepted, such as a pending request.
                                        continue;
                                    }

                                    String minecraftName = "Unknown";

                                    // Get friend's minecraft name from the nested profile
                                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                        // The nested "friend" object is preferred. The top-level
                                        // friend_name is used only when that object is missing or
                                        // null. A nested object without minecraft_name leaves
                                        // "Unknown" and does not fall back.
                                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                                        if (friendProfile.has("minecraft_name")) {
                                            minecraftName = friendProfile.get("minecraft_name").getAsString();
                                        }
                                    } else if (friend.has("friend_name")) {
                                        minecraftName = friend.get("friend_name").getAsString();
                                    }

                                    // The friend is the side of the friendship that is not this user
                                    String friendId = friend.get("user_id").getAsString().equals(TunnelConfig.getInstance().getSupabaseUserId())
                                            ? friend.get("friend_id").getAsString() : friend.get("user_id").getAsString();

                                    // friendId is friend_id when user_id equals the stored
                                    // Supabase user id, and user_id otherwise. For example, with
                                    // user_id A and friend_id B, a stored id of A gives B and a
                                    // stored id of B gives A. Both fields must be strings, or the
                                    // parse catch runs.
                                    System.out.println("[Tunnely UI] Available to invite: " + minecraftName);
                                    // The row keeps the other user's id and name, not the
                                    // friendship id; inviteFriend sends that user id.
                                    friendList.addFriend(friendId, minecraftName);
                                    acceptedCount++;
                                }

                                // Reached when the array had rows but none of them were accepted.
                                if (acceptedCount == 0) {
                                    statusMessage = "§7No accepted friends to invite";
                                    statusColor = 0xAAAAAA;
                                } else {
                                    statusMessage = "§aSelect friends to invite";
                                    statusColor = 0x00FF00;
                                }

                                System.out.println("[Tunnely UI] " + acceptedCount + " accepted friend(s) available");
                            }

                        } catch (Exception e) {
                            // A failure partway through the loop leaves any rows already added,
                            // while the status turns red.
                            statusMessage = "§cFailed to parse friends";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing friends: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load friends: " + result.error);
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception loading friends: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadFriendsInvite").start();
    }

    /**
     * Invite a friend to the server
     */
    private void inviteFriend(String friendId, String friendName) {
        // Each click starts its own request thread. The pending message is set at once, the
        // outcome replaces it, and the list is left unchanged either way.
        System.out.println("[Tunnely UI] ===== INVITING FRIEND =====");
        System.out.println("[Tunnely UI] Friend: " + friendName + " (" + friendId + ")");
        System.out.println("[Tunnely UI] Server ID: " + serverId);

        statusMessage = "§eSending invite to " + friendName + "...";
        statusColor = 0xFFFF00;

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // Sends serverId from the constructor together with the other user's id that
                // loadFriends resolved.
                boolean success = client.sendInvite(serverId, friendId);

                this.field_22787.execute(() -> {
                    if (success) {
                        // Only the status text changes. The row stays, so the same friend can be
                        // invited again.
                        statusMessage = "§aInvite sent to " + friendName + "!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite sent successfully");
                    } else {
                        statusMessage = "§cFailed to send invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to send invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception sending invite: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-SendInvite").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order sets the layering: background, list, registered buttons, then the title at y
        // 20 and the status at y 35, both above the list's top edge at 50.
        this.method_25420(graphics);

        this.friendList.method_25394(graphics, mouseX, mouseY, partialTick);

        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lInvite Friends to Server", this.field_22789 / 2, 20, 0xFFFFFF);

        // Status message
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, statusColor);
    }

    @Override
    public void method_25419() {
        // Escape returns to parent in the same way as the Back button.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Scrollable friend list widget
     */
    private class FriendListWidget extends class_4280<FriendListWidget.FriendEntry> {

        /**
         * Item height 35 leaves room for the name at top+8 and the 20-high Invite button at top+7
         * through top+27.
         */
        public FriendListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void clear() {
            // Called both when loading starts and again when its result arrives.
            method_25339();
        }

        public void addFriend(String friendId, String name) {
            method_25321(new FriendEntry(friendId, name));
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One row holding the other user's id and name, with an Invite button bound to both.
         */
        class FriendEntry extends class_4280.class_4281<FriendEntry> {
            private final String friendId;
            private final String name;
            private final class_4185 inviteButton;

            public FriendEntry(String friendId, String name) {
                this.friendId = friendId;
                this.name = name;

                // Built at 0,0. Its real position is set on every render from where the row is
                // drawn.
                this.inviteButton = class_4185.method_46430(
                                class_2561.method_43470("Invite"),
                                button -> InviteFriendsScreen.this.inviteFriend(friendId, name)
                        )
                        .method_46434(0, 0, 60, 20)
                        .method_46431();
            }

            /**
             * Places the 60-wide Invite button 70 px in from the right edge. For example, left 0
             * and width 300 put it at x 230 to 290. The name is drawn at top+8, so it lines up
             * with the button's vertical middle.
             */
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Friend name
                graphics.method_25303(
                        InviteFriendsScreen.this.field_22793,
                        "§b" + name,
                        left + 5,
                        top + 8,
                        0xFFFFFF
                );

                // Invite button
                inviteButton.method_46421(left + width - 70);
                inviteButton.method_46419(top + 7);
                inviteButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Clicks on the row go only to the Invite button, and its result is returned as
                // the row's result.
                return inviteButton.method_25402(mouseX, mouseY, button);
            }

            @Override
            public class_2561 method_37006() {
                // The text is just the name, because these rows carry no status.
                return class_2561.method_43470(name);
            }
        }
    }
}
