/*
 * Lets the player choose a username on first use or change it later. The typed name is checked
 * locally first. Then a background thread uses SupabaseClient to read the stored profile, check
 * whether the name is free and write the profile. Each outcome is passed back through execute,
 * which updates the status text, the isChecking flag and the confirm button's field_22763.
 * isFirstTime decides the title, the button labels, whether Cancel and closing are allowed, and
 * whether success opens TunnelyMainScreen or returns to the parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

public class UsernameSelectionScreen extends class_437 {
    private final class_437 parent;
    private final boolean isFirstTime;
    private class_342 usernameBox;
    private class_4185 confirmButton;

    /**
     * Every message set in this class starts with a § color code, and statusColor is always set to
     * the matching color next to it; an empty message is not drawn.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Set once a name passes validation and cleared by each worker outcome; while it is true,
     * handleConfirm returns at once, so further clicks cannot start a second worker thread.
     */
    private boolean isChecking = false;

    public UsernameSelectionScreen(class_437 parent, boolean isFirstTime) {
        // The title text depends on the mode, but method_25394 draws its own styled title from the
        // same flag.
        super(class_2561.method_43470(isFirstTime ? "Choose Your Username" : "Change Username"));
        this.parent = parent;
        this.isFirstTime = isFirstTime;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int inputWidth = 200;
        int inputHeight = 20;
        int buttonWidth = 200;
        int buttonHeight = 20;
        // Centers the 200-wide column and puts the box 40 above the middle: on a 480x270 area,
        // centerX = 140 and startY = 95, so Continue/Save sits at y 130 and Cancel at y 155.
        int centerX = this.field_22789 / 2 - inputWidth / 2;
        int startY = this.field_22790 / 2 - 40;
        // Username input
        usernameBox = new class_342(
                this.field_22793,
                centerX,
                startY,
                inputWidth,
                inputHeight,
                class_2561.method_43470("Username")
        );
        // 16 is the same upper bound that handleConfirm enforces on the trimmed name.
        usernameBox.method_1880(16);
        usernameBox.method_47404(class_2561.method_43470("Enter username"));

        // Pre-fill with current username if changing (not first time)
        if (!isFirstTime) {
            TunnelConfig.getInstance();
            // Only in change mode is the box pre-filled, from a profile fetched on the calling
            // thread; a null profile or a missing minecraft_name key leaves the box empty.
            SupabaseClient client = new SupabaseClient();
            JsonObject profile = client.getOwnProfile();
            if (profile != null && profile.has("minecraft_name")) {
                usernameBox.method_1852(profile.get("minecraft_name").getAsString());
            }
        }

        this.method_37063(usernameBox);
        this.method_48265(usernameBox);

        // Confirm button
        confirmButton = class_4185.method_46430(
                class_2561.method_43470(isFirstTime ? "Continue" : "Save"),
                button -> handleConfirm()
        ).method_46434(centerX, startY + 35, buttonWidth, buttonHeight).method_46431();
        this.method_37063(confirmButton);

        // Cancel button (only if not first time)
        if (!isFirstTime) {
            // Cancel goes straight back to the parent and writes nothing.
            this.method_37063(class_4185.method_46430(
                    class_2561.method_43470("Cancel"),
                    button -> this.field_22787.method_1507(parent)
            ).method_46434(centerX, startY + 60, buttonWidth, buttonHeight).method_46431());
        }
    }

    private void handleConfirm() {
        if (isChecking) return;

        // Trimming first means surrounding spaces never count toward the length checks or fail the
        // pattern.
        String username = usernameBox.method_1882().trim();

        // The checks run in order and stop at the first failure: "ab" fails the minimum length
        // before the pattern is tried, while "a b c" passes the length checks and fails the
        // pattern.
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() < 3) {
            statusMessage = "§cUsername must be at least 3 characters";
            statusColor = 0xFF5555;
            return;
        }

        if (username.length() > 16) {
            statusMessage = "§cUsername must be 16 characters or less";
            statusColor = 0xFF5555;
            return;
        }

        if (!username.matches("^[a-zA-Z0-9_]+$")) {
            statusMessage = "§cUsername can only contain letters, numbers, and underscores";
            statusColor = 0xFF5555;
            return;
        }

        // Check availability
        isChecking = true;
        // The button stays disabled until the worker reports back; only the success path leaves it
        // disabled.
        confirmButton.field_22763 = false;
        statusMessage = "§eChecking username availability...";
        statusColor = 0xFFFF55;

        // The profile lookup, availability check and write all run on this named thread; each
        // result reaches the fields only through execute.
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                TunnelConfig config = TunnelConfig.getInstance();

                // Check if this is the user's own profile and unchanged
                JsonObject currentProfile = client.getOwnProfile();
                String currentUsername = null;
                if (currentProfile != null && currentProfile.has("minecraft_name")) {
                    currentUsername = currentProfile.get("minecraft_name").getAsString();
                }

                // If username is unchanged, don't bother checking or updating
                if (currentUsername != null && currentUsername.equals(username)) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§aUsername unchanged";
                        statusColor = 0x55FF55;
                        isChecking = false;
                        confirmButton.field_22763 = true;

                        // Go back after a brief delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.field_22787.execute(() -> {
                                    // Only leaves if this screen is still the current one, so a
                                    // player who already moved elsewhere during the delay is not
                                    // pulled back.
                                    if (this.field_22787.field_1755 == this) {
                                        this.field_22787.method_1507(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                    return;
                }

                // Check if username is available
                boolean available = client.isUsernameAvailable(username);

                // A taken name clears isChecking and re-enables the button, so another name can be
                // tried.
                if (!available) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§cUsername is already taken";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.field_22763 = true;
                    });
                    return;
                }

                // Create or update profile
                String userId = config.getSupabaseUserId();
                // The UUID stays an empty string when field_1724 is null, and
                // createOrUpdateProfile is still called with it.
                String minecraftUuid = "";

                if (this.field_22787.field_1724 != null) {
                    minecraftUuid = this.field_22787.field_1724.method_5845();
                }

                boolean success = client.createOrUpdateProfile(userId, username, minecraftUuid);

                if (success) {
                    this.field_22787.execute(() -> {
                        statusMessage = "§aUsername set successfully!";
                        statusColor = 0x55FF55;
                        // The button is not re-enabled here, so no second save can start during
                        // the one-second delay before closing.
                        isChecking = false;

                        // Close after delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                this.field_22787.execute(() -> {
                                    if (this.field_22787.field_1755 != this) {
                                        return; // the player has left this screen
                                    }
                                    // First-time success opens TunnelyMainScreen and hands it this
                                    // screen's parent, so this screen is not kept behind it.
                                    if (isFirstTime) {
                                        // Go to main screen
                                        this.field_22787.method_1507(new TunnelyMainScreen(parent));
                                    } else {
                                        this.field_22787.method_1507(parent);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                    });
                } else {
                    this.field_22787.execute(() -> {
                        statusMessage = "§cFailed to set username. Please try again.";
                        statusColor = 0xFF5555;
                        isChecking = false;
                        confirmButton.field_22763 = true;
                    });
                }

            } catch (Exception e) {
                System.err.println("[Tunnely] Error setting username: " + e.getMessage());
                e.printStackTrace();
                // Any exception from the network calls ends up here and resets the same flags as
                // the other failure paths, with the exception text shown.
                this.field_22787.execute(() -> {
                    statusMessage = "§cError: " + e.getMessage();
                    statusColor = 0xFF5555;
                    isChecking = false;
                    confirmButton.field_22763 = true;
                });
            }
        }, "Tunnely-SetUsername").start();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The background is drawn first and the widgets in super, so the text drawn below appears
        // on top of both.
        this.method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);

        // Title
        String title = isFirstTime ? "§6§lChoose Your Username" : "§6§lChange Username";
        context.method_25300(
                this.field_22793,
                title,
                this.field_22789 / 2,
                30,
                0xFFFFFF
        );

        // Instructions
        if (isFirstTime) {
            context.method_25300(
                    this.field_22793,
                    "§7Welcome! Please choose a username for Tunnely.",
                    this.field_22789 / 2,
                    60,
                    0xAAAAAA
            );
            context.method_25300(
                    this.field_22793,
                    "§7This will be visible to your friends.",
                    this.field_22789 / 2,
                    75,
                    0xAAAAAA
            );
        } else {
            context.method_25300(
                    this.field_22793,
                    "§7Enter your new username below.",
                    this.field_22789 / 2,
                    60,
                    0xAAAAAA
            );
        }

        // Requirements
        int requirementsY = this.field_22790 / 2 + 30;
        context.method_25300(
                this.field_22793,
                "§8Requirements:",
                this.field_22789 / 2,
                requirementsY,
                0x555555
        );
        context.method_25300(
                this.field_22793,
                "§83-16 characters, letters/numbers/underscores only",
                this.field_22789 / 2,
                requirementsY + 12,
                0x555555
        );

        // Status message
        if (!statusMessage.isEmpty()) {
            // The status line is drawn 40 pixels above the bottom edge.
            context.method_25300(
                    this.field_22793,
                    statusMessage,
                    this.field_22789 / 2,
                    this.field_22790 - 40,
                    statusColor
            );
        }
    }

    @Override
    public void method_25419() {
        // In first-time mode a close request does nothing, so the player cannot leave without
        // setting a name.
        if (!isFirstTime) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25422() {
        return !isFirstTime; // Escape only closes when changing an existing username
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
