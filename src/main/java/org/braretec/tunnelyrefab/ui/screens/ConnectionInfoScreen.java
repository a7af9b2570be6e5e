/*
 * Shows a failure report for one join attempt. The constructor fixes a server name, an error-type
 * key and the raw error text. method_25426 turns these into a wrapped multi-line label, a Back
 * button and an optional Retry button, and method_25394 draws a per-type icon and colour above
 * that label each frame. The error-type key drives three parallel switches (message text, icon,
 * colour), and any key other than the six constants falls to the default branch in all three.
 * Retry appears only when a retry action was given and the key is FULL or CONNECTION_FAILED; both
 * buttons and method_25419 hand parent to method_1507.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5489;

/**
 * Screen that displays helpful information about connection failures.
 * Provides clear explanations and helpful tips based on the error type.
 */
public class ConnectionInfoScreen extends class_437 {
    private final class_437 parent;
    private final String serverName;
    /**
     * Never null after construction, which matters because the string switches below would throw
     * on a null selector.
     */
    private final String errorType;
    /**
     * May be null; only the NOT_AUTHORIZED and generic branches read it, and both fall back to a
     * fixed text when it is null.
     */
    private final String errorMessage;
    /**
     * Built in method_25426 and read in method_25394, so it must exist before the first draw.
     */
    private class_5489 messageLabel;
    private class_4185 backButton;
    private class_4185 retryButton;
    /**
     * Null means no Retry button whatever the error type.
     */
    private final Runnable retryAction;

    // Error types
    public static final String ERROR_FULL = "FULL";
    public static final String ERROR_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public static final String ERROR_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String ERROR_INCOMPATIBLE = "INCOMPATIBLE";
    public static final String ERROR_GENERIC = "GENERIC";

    public ConnectionInfoScreen(class_437 parent, String serverName, String errorType, String errorMessage) {
        this(parent, serverName, errorType, errorMessage, null);
    }

    /**
     * Defaults are applied here rather than at use, so every later switch and concatenation can
     * read the fields without null checks.
     */
    public ConnectionInfoScreen(class_437 parent, String serverName, String errorType, String errorMessage, Runnable retryAction) {
        super(class_2561.method_43470("Connection Info"));
        this.parent = parent;
        this.serverName = serverName != null ? serverName : "Server";
        this.errorType = errorType != null ? errorType : ERROR_GENERIC;
        this.errorMessage = errorMessage;
        this.retryAction = retryAction;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Build the message based on error type
        String displayMessage = buildDisplayMessage();
        // Wraps to the screen width minus 100, leaving 50 on each side when centred; it is rebuilt
        // on each method_25426 call, so a new width re-wraps the text.
        messageLabel = class_5489.method_30890(this.field_22793, class_2561.method_43470(displayMessage), this.field_22789 - 100);

        // Back button
        int buttonY = this.field_22790 - 50;
        // Back spans centre−100 to centre−5 and Retry centre+5 to centre+100, a symmetric pair
        // with a 10-pixel gap; Back keeps its left-of-centre place even when Retry is absent.
        backButton = class_4185.method_46430(class_2561.method_43470("Back"), button -> {
            this.field_22787.method_1507(parent);
        }).method_46434(this.field_22789 / 2 - 100, buttonY, 95, 20).method_46431();
        method_37063(backButton);

        // Retry button (only show for certain error types)
        if (retryAction != null && shouldShowRetry()) {
            // parent goes to method_1507 before the action runs, so the action starts with this
            // screen already replaced and may put up another screen of its own.
            retryButton = class_4185.method_46430(class_2561.method_43470("Retry"), button -> {
                this.field_22787.method_1507(parent);
                retryAction.run();
            }).method_46434(this.field_22789 / 2 + 5, buttonY, 95, 20).method_46431();
            method_37063(retryButton);
        }
    }

    private boolean shouldShowRetry() {
        // Same pair of keys DirectJoinScreen checks before passing a retry action; if the two
        // conditions drift apart, a supplied action may never be offered.
        return errorType.equals(ERROR_FULL) || errorType.equals(ERROR_CONNECTION_FAILED);
    }

    private String buildDisplayMessage() {
        switch (errorType) {
            case ERROR_FULL:
                return "§c§lServer Full\n\n" +
                        "§7The server '§f" + serverName + "§7' is currently full.\n\n" +
                        "§7Please try again later when a slot becomes available.\n" +
                        "§7You can refresh the server list to see updated player counts.\n\n" +
                        "§8Tip: Join during off-peak hours for better availability.";

            case ERROR_NOT_AUTHORIZED:
                // For a message such as "Denied (friends_only)" the reason is "friends_only",
                // which picks the Friends Only text; a reason matching neither keyword is shown
                // verbatim after "Reason:".
                String authReason = extractAuthReason(errorMessage);
                if (authReason.contains("friends_only")) {
                    return "§c§lNot Authorized\n\n" +
                            "§7The server '§f" + serverName + "§7' is set to §eFriends Only§7.\n\n" +
                            "§7You need to be friends with the host to join.\n" +
                            "§7Send them a friend request or ask for an invite.";
                } else if (authReason.contains("invite_only")) {
                    return "§c§lNot Authorized\n\n" +
                            "§7The server '§f" + serverName + "§7' is set to §eInvite Only§7.\n\n" +
                            "§7You need an explicit invite to join this server.\n" +
                            "§7Contact the host to request access.";
                } else {
                    return "§c§lNot Authorized\n\n" +
                            "§7You are not authorized to join '§f" + serverName + "§7'.\n\n" +
                            "§7Reason: §f" + authReason + "\n\n" +
                            "§7Contact the server host for access.";
                }

            case ERROR_NOT_FOUND:
                return "§c§lServer Not Found\n\n" +
                        "§7The server '§f" + serverName + "§7' could not be found.\n\n" +
                        "§7Possible reasons:\n" +
                        "§8• §7The server has been shut down\n" +
                        "§8• §7The host closed the session\n" +
                        "§8• §7The server endpoint is invalid\n\n" +
                        "§7Try refreshing the server list.";

            case ERROR_CONNECTION_FAILED:
                return "§c§lConnection Failed\n\n" +
                        "§7Failed to connect to '§f" + serverName + "§7'.\n\n" +
                        "§7Possible causes:\n" +
                        "§8• §7Network connectivity issues\n" +
                        "§8• §7Relay server is down\n" +
                        "§8• §7Firewall blocking connection\n\n" +
                        "§7Check your internet connection and try again.";

            case ERROR_INCOMPATIBLE:
                return "§c§lIncompatible Version\n\n" +
                        "§7Cannot join '§f" + serverName + "§7' - version mismatch.\n\n" +
                        "§7Your game version, mod loader, or modpack differs from the server.\n\n" +
                        "§7Make sure you have:\n" +
                        "§8• §7Same Minecraft version\n" +
                        "§8• §7Same mod loader (Fabric/Forge)\n" +
                        "§8• §7Same modpack (if applicable)";

            case ERROR_GENERIC:
            default:
                // "ERROR: Timeout" is shown as "Timeout"; the 7 characters removed are exactly the
                // length of the prefix.
                String cleanError = errorMessage != null ? errorMessage : "Unknown error";
                if (cleanError.startsWith("ERROR: ")) {
                    cleanError = cleanError.substring(7);
                }
                return "§c§lConnection Error\n\n" +
                        "§7Failed to join '§f" + serverName + "§7'.\n\n" +
                        "§7Error: §f" + cleanError + "\n\n" +
                        "§7Please try again or contact the server host.";
        }
    }

    /**
     * Returns the text between the first '(' and the next ')' after it, or the whole message when
     * no ')' follows; "()" yields an empty reason, which matches neither keyword and ends in the
     * generic Not Authorized text.
     */
    private String extractAuthReason(String message) {
        if (message == null) return "Unknown reason";

        // Try to extract reason from parentheses
        if (message.contains("(")) {
            int start = message.indexOf('(');
            int end = message.indexOf(')', start);
            if (end > start) {
                return message.substring(start + 1, end);
            }
        }

        return message;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);

        // Draw error icon
        String icon = getErrorIcon();
        int iconColor = getErrorColor();
        // Icon sits at y 60 and the message top at y 90, both centred horizontally; the wrapped
        // label grows downward from there toward the buttons at height−50.
        graphics.method_25300(this.field_22793, icon, this.field_22789 / 2, 60, iconColor);

        // Draw message
        int messageY = 90;
        messageLabel.method_30888(graphics, this.field_22789 / 2, messageY);

        // Widgets are drawn last, so the buttons render on top of the icon and label.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    private String getErrorIcon() {
        switch (errorType) {
            case ERROR_FULL:
                return "§l⚠";
            case ERROR_NOT_AUTHORIZED:
                return "§l🔒";
            case ERROR_NOT_FOUND:
                return "§l❌";
            case ERROR_CONNECTION_FAILED:
                return "§l⚡";
            case ERROR_INCOMPATIBLE:
                return "§l⚙";
            default:
                return "§l!";
        }
    }

    private int getErrorColor() {
        switch (errorType) {
            case ERROR_FULL:
                return 0xFFAA00; // Orange
            case ERROR_NOT_AUTHORIZED:
                return 0xFF5555; // Red
            case ERROR_NOT_FOUND:
                return 0xAA0000; // Dark red
            case ERROR_CONNECTION_FAILED:
                return 0xFF5555; // Red
            case ERROR_INCOMPATIBLE:
                return 0xFFAA00; // Orange
            default:
                return 0xFF5555; // Red
        }
    }

    @Override
    public void method_25419() {
        // Closing by any means other than Back leads to the same place as the Back button.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
