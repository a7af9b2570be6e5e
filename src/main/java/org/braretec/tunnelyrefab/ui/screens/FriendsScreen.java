/*
 * Lets the player see their friends, send friend requests by Minecraft username and remove
 * friends, using SupabaseClient for every server call. method_25426 builds the username box, the
 * Add, Refresh and Back buttons and a FriendListWidget, then calls loadFriends. addFriend and each
 * row's Remove button call removeFriend, and both reload the list on success. Each network call
 * runs on a new named thread and passes its result to field_22787.execute, and that task is where
 * friendList, usernameBox, statusMessage and statusColor are changed. method_25394 draws the list,
 * the widgets, the title, the shared status line and the input label every frame.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Screen for managing friends (add, view, remove)
 */
public class FriendsScreen extends class_437 {
    /**
     * Screen shown again by both the Back button and method_25419.
     */
    private final class_437 parent;
    private FriendListWidget friendList;
    private class_342 usernameBox;
    /**
     * Drawn centered under the title. Each message starts with a § formatting code whose color
     * matches statusColor: e with 0xFFFF00, c with 0xFF0000, a with 0x00FF00 and 7 with 0xAAAAAA.
     * It starts in the loading state because method_25426 ends by calling loadFriends.
     */
    private String statusMessage = "§eLoading friends...";
    private int statusColor = 0xFFFF00;

    public FriendsScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int inputWidth = 200;
        // Left edge of a 200-wide input row centered on the screen. For example, width 400 gives
        // centerX 100, so the 130-wide box spans 100 to 230 and the 60-wide Add button starts at
        // 100 + 200 - 65 = 235, leaving a 5 px gap.
        int centerX = this.field_22789 / 2 - inputWidth / 2;

        // Add Friend section
        usernameBox = new class_342(
                this.field_22793,
                centerX,
                this.field_22790 - 95,
                inputWidth - 70,
                20,
                class_2561.method_43470("Minecraft Username")
        );
        usernameBox.method_1880(16); // Minecraft usernames are max 16 chars
        usernameBox.method_47404(class_2561.method_43470("Minecraft username"));
        // Registered the same way as the buttons below, unlike friendList, which method_25394
        // draws by hand.
        method_37063(usernameBox);

        // Add button
        method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("Add"),
                        button -> addFriend()
                )
                        .method_46434(centerX + inputWidth - 65, this.field_22790 - 95, 60, 20)
                        .method_46431()
        );

        // Friend list
        friendList = new FriendListWidget(
                this.field_22787,
                this.field_22789,
                this.field_22790,
                50, // top
                this.field_22790 - 110, // bottom
                35 // item height
        );
        // The list spans y 50 to field_22790 - 110, which is exactly where the Add Friend label is
        // drawn. Below that sit the input row at -95 and the Refresh and Back buttons at -50. It
        // is drawn explicitly in method_25394 before super.method_25394, so the buttons and text
        // drawn later appear over it.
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
     * Send a friend request
     */
    private void addFriend() {
        // Trimming means surrounding spaces neither fail the checks below nor reach the server
        // request.
        String username = usernameBox.method_1882().trim();

        // Empty and invalid input only set a red status and return, so no thread is started and no
        // request is sent.
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF0000;
            return;
        }

        // Validate Minecraft username format (basic check)
        if (!username.matches("^[a-zA-Z0-9_]{3,16}$")) {
            // Reached when the name contains anything other than letters, digits or underscore, or
            // is shorter than 3 or longer than 16. For example, "ab" and "Steve!" both end here.
            statusMessage = "§cInvalid Minecraft username";
            statusColor = 0xFF0000;
            System.err.println("[Tunnely UI] Invalid username format: " + username);
            return;
        }

        System.out.println("[Tunnely UI] ===== ADDING FRIEND =====");
        System.out.println("[Tunnely UI] Username: " + username);

        // Set before the worker starts, so the yellow pending text shows while the request is in
        // flight.
        statusMessage = "§eSending friend request...";
        statusColor = 0xFFFF00;

        // The request runs on its own thread so the screen keeps drawing during the network call.
        // A new SupabaseClient is created for each request.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.sendFriendRequestByUsername(username);

                // The outcome is applied inside a task passed to field_22787.execute, not directly
                // on the worker thread. Every field update and the reload below happen in that
                // task.
                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend request sent to " + username + "!";
                        statusColor = 0x00FF00;
                        usernameBox.method_1852(""); // Clear input
                        System.out.println("[Tunnely UI] ✓ Friend request succeeded, reloading list");
                        // loadFriends immediately sets its own loading status, so within this same
                        // task the success text above is replaced. Later the friend count replaces
                        // it again.
                        loadFriends(); // Reload list
                    } else {
                        // A false result covers both an unknown username and any other refusal;
                        // this code does not tell them apart.
                        statusMessage = "§cUser not found or request failed";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Friend request failed for: " + username);
                    }
                });
            } catch (Exception e) {
                // The exception message is shown in the status line. If getMessage() returns null,
                // string concatenation shows "Error: null".
                System.err.println("[Tunnely UI] ✗ Exception adding friend: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AddFriend").start();
    }

    /**
     * Load friend list from Supabase
     */
    private void loadFriends() {
        System.out.println("[Tunnely UI] ===== LOADING FRIENDS =====");
        statusMessage = "§eLoading friends...";
        statusColor = 0xFFFF00;
        // Empties the visible list right away, before the fetch has finished.
        friendList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                // Only data is parsed, and only when success is true. Otherwise error is shown
                // instead.
                SupabaseClient.FriendListResult result = client.getFriends();

                this.field_22787.execute(() -> {
                    friendList.clear(); // a later load replaces an earlier one
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing friends data...");
                            // getAsJsonArray throws if the body is not a JSON array. That
                            // exception is caught by the inner parse catch below, not the outer
                            // one.
                            JsonArray friends = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + friends.size() + " friend(s)");

                            if (friends.size() == 0) {
                                statusMessage = "§7No friends yet. Add some above!";
                                statusColor = 0xAAAAAA;
                            } else {
                                // Each element needs a string "id", which is kept as the
                                // friendship id that Remove sends. If an element has no id, an
                                // exception ends the loop, and the entries added before it stay in
                                // the list.
                                for (JsonElement element : friends) {
                                    JsonObject friend = element.getAsJsonObject();
                                    String friendId = friend.get("id").getAsString();
                                    String minecraftName = "Unknown";

                                    // Get friend's minecraft name from the nested profile
                                    if (friend.has("friend") && !friend.get("friend").isJsonNull()) {
                                        // The name comes from the nested "friend" object. When
                                        // that object is missing or null, or has no
                                        // minecraft_name, the row shows "Unknown".
                                        JsonObject friendProfile = friend.getAsJsonObject("friend");
                                        if (friendProfile.has("minecraft_name")) {
                                            minecraftName = friendProfile.get("minecraft_name").getAsString();
                                        }
                                    }

                                    // A missing status becomes "unknown". The row draws that as
                                    // Unknown, as it does any value other than accepted or
                                    // pending.
                                    String status = friend.has("status")
                                            ? friend.get("status").getAsString()
                                            : "unknown";

                                    System.out.println("[Tunnely UI] Friend: " + minecraftName + " (status: " + status + ")");
                                    friendList.addFriend(friendId, minecraftName, status);
                                }

                                // The count includes every entry, pending ones too. For example,
                                // two accepted friends and one pending request show "3 friend(s)".
                                statusMessage = "§a" + friends.size() + " friend(s)";
                                statusColor = 0x00FF00;
                            }

                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse friends list";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing friends: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The client's error text is shown unchanged in red.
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
        }, "Tunnely-LoadFriends").start();
    }

    /**
     * Remove a friend
     */
    private void removeFriend(String friendshipId) {
        // Takes the friendship id stored on the row by loadFriends. Unlike addFriend, it sets no
        // pending status, so the previous message stays until the result arrives.
        System.out.println("[Tunnely UI] ===== REMOVING FRIEND =====");
        System.out.println("[Tunnely UI] Friend ID: " + friendshipId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.removeFriend(friendshipId);

                this.field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aFriend removed";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Friend removed successfully");
                        // The removed row disappears only through this reload; the list is never
                        // edited locally.
                        loadFriends(); // Reload list
                    } else {
                        statusMessage = "§cFailed to remove friend";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to remove friend");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception removing friend: " + e.getMessage());
                e.printStackTrace();
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-RemoveFriend").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order sets the layering: background, then the list, then the registered widgets
        // through super, then the text. The title at y 20 and the status at y 35 sit above the
        // list's top edge at 50.
        this.method_25420(graphics);

        this.friendList.method_25394(graphics, mouseX, mouseY, partialTick);

        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(this.field_22793, "§6§lManage Friends", this.field_22789 / 2, 20, 0xFFFFFF);

        // Status message
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, statusColor);

        // Add friend label
        graphics.method_25303(this.field_22793, "Add Friend (Minecraft name):", this.field_22789 / 2 - 100, this.field_22790 - 110, 0xFFFFFF);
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
         * Item height 35 fits both text lines, at top+5 and top+18, and the 20-high Remove button
         * at top+7 through top+27.
         */
        public FriendListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        /**
         * Called both when loading starts and again when its result arrives.
         */
        public void clear() {
            method_25339();
        }

        public void addFriend(String id, String name, String status) {
            method_25321(new FriendEntry(id, name, status));
        }

        @Nullable
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One row. It holds the friendship id, the display name and the raw status, and owns a
         * Remove button bound to that id.
         */
        class FriendEntry extends class_4280.class_4281<FriendEntry> {
            private final String id;
            private final String name;
            private final String status;
            private final class_4185 removeButton;

            public FriendEntry(String id, String name, String status) {
                this.id = id;
                this.name = name;
                this.status = status;

                // Built at 0,0. Its real position is set on every render from the row's left,
                // width and top.
                this.removeButton = class_4185.method_46430(
                                class_2561.method_43470("Remove"),
                                button -> FriendsScreen.this.removeFriend(id)
                        )
                        .method_46434(0, 0, 70, 20)
                        .method_46431();
            }

            /**
             * Draws the name at top+5 and the status line at top+18, each 5 px from the left edge,
             * and places Remove 80 px in from the right edge. For example, left 0 and width 300
             * put the 70-wide button at x 220 to 290, with a 10 px margin.
             */
            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Friend name
                graphics.method_25303(
                        FriendsScreen.this.field_22793,
                        "§b" + name,
                        left + 5,
                        top + 5,
                        0xFFFFFF
                );

                // Status (accepted/pending)
                String statusText = status.equals("accepted")
                        ? "§a✓ Friends"
                        : status.equals("pending")
                        ? "§e⏳ Pending"
                        : "§7Unknown";

                // Only the exact lowercase strings "accepted" and "pending" get their own labels.
                // Every other value reads Unknown.
                graphics.method_25303(
                        FriendsScreen.this.field_22793,
                        statusText,
                        left + 5,
                        top + 18,
                        0xFFFFFF
                );

                // Remove button
                removeButton.method_46421(left + width - 80);
                removeButton.method_46419(top + 7);
                removeButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Clicks on the row go only to the Remove button, and its result is returned, so a
                // click outside the button reports that it was not handled.
                return removeButton.method_25402(mouseX, mouseY, button);
            }

            @Override
            public class_2561 method_37006() {
                // Text for the row, built from the name and the raw status, for example "Steve -
                // pending".
                return class_2561.method_43470(name + " - " + status);
            }
        }
    }
}
