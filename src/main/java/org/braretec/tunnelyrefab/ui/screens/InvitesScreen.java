/*
 * Shows invites from SupabaseClient.getPendingInvites in a scrolling list whose rows each carry a
 * ✓ and a ✗ button, with Refresh and Back buttons below. Each server call (load, accept, decline)
 * runs on a new named thread with a fresh SupabaseClient and hands its outcome to
 * field_22787.execute, where statusMessage, statusColor and inviteList are changed. A successful
 * accept or decline calls loadInvites again, so rows are never removed one at a time but rebuilt
 * from the server's answer. inviteList is created in method_25426, so loadInvites and method_25394
 * depend on that having run first.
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

public class InvitesScreen extends class_437 {
    private final class_437 parent;
    private InviteListWidget inviteList;
    /**
     * The message text carries its own § colour codes, and statusColor is passed alongside it when
     * drawn at y=35; every assignment in this class sets the two together.
     */
    private String statusMessage = "§eLoading invites...";
    private int statusColor = 0xFFFF00;

    public InvitesScreen(class_437 parent) {
        super(class_2561.method_43470("Invites"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Invite list
        inviteList = new InviteListWidget(
                this.field_22787,
                this.field_22789,
                this.field_22790,
                50,
                this.field_22790 - 60,
                45
        );
        // The list runs from y=50 to height-60 with 45-pixel rows, and both buttons sit at
        // height-50, 100 wide, at center-155 and center+55. On a 240-high screen the list covers
        // 50..180 and the buttons start at 190, below the title at 20 and the status at 35 drawn
        // in method_25394.
        method_25429(inviteList);

        // Refresh button
        method_37063(class_4185.method_46430(
                        class_2561.method_43470("🔄 Refresh"),
                        button -> loadInvites())
                .method_46434(this.field_22789 / 2 - 155, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Back button
        method_37063(class_4185.method_46430(
                        class_2561.method_43470("Back"),
                        button -> this.field_22787.method_1507(parent))
                .method_46434(this.field_22789 / 2 + 55, this.field_22790 - 50, 100, 20)
                .method_46431());

        // Load invites on init
        loadInvites();
    }

    /**
     * Sets the loading status and empties the list right away, then fetches on a thread named
     * Tunnely-LoadInvites. Every call starts its own thread, so quick repeated Refresh presses can
     * overlap; each callback clears again before adding, so the rows shown are those of whichever
     * response is applied last.
     */
    private void loadInvites() {
        System.out.println("[Tunnely UI] ===== LOADING INVITES =====");
        statusMessage = "§eLoading invites...";
        statusColor = 0xFFFF00;
        inviteList.clear();

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.InviteListResult result = client.getPendingInvites();

                field_22787.execute(() -> {
                    inviteList.clear(); // a later load replaces an earlier one
                    if (result.success) {
                        try {
                            System.out.println("[Tunnely UI] Parsing invite data...");
                            // result.data must parse as a JSON array of objects that each have an
                            // id; anything else throws into the catch below, which reports a parse
                            // failure but leaves in place the rows added by earlier loop passes.
                            JsonArray invites = JsonParser.parseString(result.data).getAsJsonArray();
                            System.out.println("[Tunnely UI] Found " + invites.size() + " invite(s)");

                            if (invites.size() == 0) {
                                statusMessage = "§7No pending invites";
                                statusColor = 0xAAAAAA;
                            } else {
                                for (JsonElement element : invites) {
                                    JsonObject invite = element.getAsJsonObject();
                                    String inviteId = invite.get("id").getAsString();
                                    // An absent inviter_name or server_name falls back to Unknown
                                    // or Server; a key that is present but JSON null makes
                                    // getAsString throw and lands in the parse-failure branch.
                                    String inviterName = invite.has("inviter_name") ? invite.get("inviter_name").getAsString() : "Unknown";
                                    String serverName = invite.has("server_name") ? invite.get("server_name").getAsString() : "Server";

                                    System.out.println("[Tunnely UI] Invite: " + inviterName + " -> " + serverName);
                                    inviteList.addInvite(inviteId, inviterName, serverName);
                                }
                                // The count is the array size, so three elements give §a3 pending
                                // invite(s) in green.
                                statusMessage = "§a" + invites.size() + " pending invite(s)";
                                statusColor = 0x00FF00;
                            }
                        } catch (Exception e) {
                            statusMessage = "§cFailed to parse invites";
                            statusColor = 0xFF0000;
                            System.err.println("[Tunnely UI] ✗ Exception parsing invites: " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        // The server's error text is shown as it is after the red code; a null
                        // error concatenates as the text null.
                        statusMessage = "§c" + result.error;
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to load invites: " + result.error);
                    }
                });
            } catch (Exception e) {
                // Reached when creating the client or getPendingInvites throws; the list was
                // already emptied at the start of loadInvites, so only the status needs updating.
                System.err.println("[Tunnely UI] ✗ Exception loading invites: " + e.getMessage());
                e.printStackTrace();
                field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-LoadInvites").start();
    }

    /**
     * Called by a row's ✓ button with that row's id. The status line stays as it is until
     * client.acceptInvite returns; on true, loadInvites runs right after and replaces the success
     * message with its loading text and then the refreshed count, while false keeps the row on
     * screen.
     */
    private void acceptInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== ACCEPTING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.acceptInvite(inviteId);

                field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite accepted!";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite accepted successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to accept invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to accept invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception accepting invite: " + e.getMessage());
                e.printStackTrace();
                field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-AcceptInvite").start();
    }

    /**
     * Mirrors acceptInvite with client.declineInvite and the Tunnely-DeclineInvite thread; a false
     * result or an exception changes only the status, so the row stays listed until the next
     * refresh.
     */
    private void declineInvite(String inviteId) {
        System.out.println("[Tunnely UI] ===== DECLINING INVITE =====");
        System.out.println("[Tunnely UI] Invite ID: " + inviteId);

        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                boolean success = client.declineInvite(inviteId);

                field_22787.execute(() -> {
                    if (success) {
                        statusMessage = "§aInvite declined";
                        statusColor = 0x00FF00;
                        System.out.println("[Tunnely UI] ✓ Invite declined successfully");
                        loadInvites(); // Refresh list
                    } else {
                        statusMessage = "§cFailed to decline invite";
                        statusColor = 0xFF0000;
                        System.err.println("[Tunnely UI] ✗ Failed to decline invite");
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely UI] ✗ Exception declining invite: " + e.getMessage());
                e.printStackTrace();
                field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF0000;
                });
            }
        }, "Tunnely-DeclineInvite").start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in layers: background, then the list, then super.method_25394, then the title and
        // status text last so they sit over everything else.
        method_25420(graphics);
        inviteList.method_25394(graphics, mouseX, mouseY, partialTick);
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_25300(this.field_22793, "§6§lInvites", this.field_22789 / 2, 20, 0xFFFFFF);
        graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, 35, statusColor);
    }

    @Override
    public void method_25419() {
        // Closing goes back to parent, the same target as the Back button.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // Invite List Widget
    private class InviteListWidget extends class_4280<InviteListWidget.InviteEntry> {
        public InviteListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void clear() {
            this.method_25339();
        }

        public void addInvite(String id, String inviterName, String serverName) {
            this.method_25321(new InviteEntry(id, inviterName, serverName));
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }

        /**
         * One row. Its buttons are created once at 0,0 and repositioned on every render from the
         * top and left passed in, because the row itself holds no position.
         */
        class InviteEntry extends class_4280.class_4281<InviteEntry> {
            private final String id;
            private final String inviterName;
            private final String serverName;
            private final class_4185 acceptButton;
            private final class_4185 declineButton;

            public InviteEntry(String id, String inviterName, String serverName) {
                this.id = id;
                this.inviterName = inviterName;
                this.serverName = serverName;

                // Each lambda captures this row's id and calls the outer screen's acceptInvite or
                // declineInvite, so a click acts on that invite only.
                acceptButton = class_4185.method_46430(
                                class_2561.method_43470("✓"),
                                button -> acceptInvite(id))
                        .method_46434(0, 0, 30, 20)
                        .method_46431();

                declineButton = class_4185.method_46430(
                                class_2561.method_43470("✗"),
                                button -> declineInvite(id))
                        .method_46434(0, 0, 30, 20)
                        .method_46431();
            }

            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                graphics.method_25303(InvitesScreen.this.field_22793, "§bFrom: §f" + inviterName, left + 5, top + 5, 0xFFFFFF);
                graphics.method_25303(InvitesScreen.this.field_22793, "§7Server: §e" + serverName, left + 5, top + 18, 0xFFFFFF);

                // Both buttons are 30 wide and placed 70 and 35 pixels from the row's right edge,
                // leaving a 5-pixel gap: for left 0 and width 220, ✓ covers x 150..180 and ✗
                // covers 185..215, both starting 10 below the row top.
                acceptButton.method_46421(left + width - 70);
                acceptButton.method_46419(top + 10);
                acceptButton.method_25394(graphics, mouseX, mouseY, partialTick);

                declineButton.method_46421(left + width - 35);
                declineButton.method_46419(top + 10);
                declineButton.method_25394(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Clicks go to the accept button first, then to decline; a click on neither
                // returns false, so only the buttons report a handled click.
                if (acceptButton.method_25402(mouseX, mouseY, button)) return true;
                if (declineButton.method_25402(mouseX, mouseY, button)) return true;
                return false;
            }

            @Override
            public class_2561 method_37006() {
                // The returned text joins the inviter and server names that the row draws.
                return class_2561.method_43470("Invite from " + inviterName + " to " + serverName);
            }
        }
    }
}
