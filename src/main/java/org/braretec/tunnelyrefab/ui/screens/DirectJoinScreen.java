/*
 * Lets the player type or paste a relay endpoint, checks its shape, splits it into a relay URL and
 * a session id, and asks ClientTunnelManager to open a tunnel. validateEndpoint both returns a
 * verdict and writes statusMessage and statusColor, which method_25394 shows below the buttons;
 * connectToServer overwrites them again as the attempt progresses. On success only the status text
 * changes. On failure, categorizeError sorts the error by keyword and this screen is replaced by a
 * ConnectionInfoScreen whose Retry calls connectToServer again. The help text is not a click
 * action but a tooltip drawn each frame while the pointer is over helpButton.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.tunnel.ClientTunnelManager;

public class DirectJoinScreen extends class_437 {
    /**
     * Also handed to ConnectionInfoScreen, so both screens lead back to the same place.
     */
    private final class_437 parent;
    private class_342 endpointInput;
    /**
     * Empty means nothing is drawn; the text carries its own formatting codes as well as
     * statusColor.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    private class_4185 connectButton;
    private class_4185 helpButton;
    private boolean showHelpTooltip = false;

    public DirectJoinScreen(class_437 parent) {
        super(class_2561.method_43470("Direct Join"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        // Layout hangs off startY, half the height less 50: the field at startY, Paste and Clear
        // at +30, Connect at +60, help at +90, and the status line at height/2+75, which is
        // startY+125, below them all.
        int startY = this.field_22790 / 2 - 50;
        
        // Endpoint input field
        endpointInput = new class_342(this.field_22793, centerX - 150, startY, 300, 20, 
            class_2561.method_43470("Tunnel Endpoint"));
        endpointInput.method_1880(200);
        endpointInput.method_47404(class_2561.method_43470("relay-host:port/session-id"));
        // Starts empty on every method_25426 call; method_25410 restores the typed text around a
        // rebuild.
        endpointInput.method_1852("");
        method_37063(endpointInput);
        
        // Paste button
        method_37063(class_4185.method_46430(class_2561.method_43470("📋 Paste"), button -> {
            // Clipboard text replaces the field and is checked at once, so a bad paste shows its
            // error before Connect is pressed.
            String clipboard = this.field_22787.field_1774.method_1460();
            endpointInput.method_1852(clipboard);
            validateEndpoint(clipboard);
        }).method_46434(centerX - 155, startY + 30, 100, 20).method_46431());
        
        // Clear button
        method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), button -> {
            endpointInput.method_1852("");
            // Only the message is reset; an empty message is not drawn, so the leftover colour
            // never shows.
            statusMessage = "";
        }).method_46434(centerX + 55, startY + 30, 100, 20).method_46431());
        
        // Connect button
        connectButton = class_4185.method_46430(class_2561.method_43470("🔗 Connect"), 
            button -> connectToServer())
            .method_46434(centerX - 100, startY + 60, 200, 20).method_46431();
        method_37063(connectButton);
        
        // Help button with tooltip
        helpButton = class_4185.method_46430(class_2561.method_43470("\u2139\ufe0f How to use"), button -> {
            // Tooltip will be shown on hover
        }).method_46434(centerX - 100, startY + 90, 200, 20).method_46431();
        method_37063(helpButton);
        
        // Back button
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> 
            this.field_22787.method_1507(parent))
            .method_46434(centerX - 100, this.field_22790 - 30, 200, 20).method_46431());
    }

    private boolean validateEndpoint(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            statusMessage = "§cPlease enter a tunnel endpoint";
            statusColor = 0xFF0000;
            return false;
        }

        // The paste path hands in untrimmed clipboard text; connectToServer already passes trimmed
        // text.
        endpoint = endpoint.trim();

        // Expected format: protocol://host:port/session-id
        // Or legacy format: host:port/session-id (assumes WSS)
        if (!endpoint.contains(":") || !endpoint.contains("/")) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        String[] parts = endpoint.split("/", 2);
        if (parts.length != 2) {
            statusMessage = "§cInvalid format. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        String hostPort = parts[0];
        String sessionId = parts[1];

        // Check that the part before the first slash contains a colon
        if (!hostPort.contains(":")) {
            statusMessage = "§cMissing port. Expected: host:port/session-id";
            statusColor = 0xFF0000;
            return false;
        }

        // Catches inputs like "host:1/" or "host:1/   ", where the tail after the first slash is
        // empty or blank.
        if (sessionId.trim().isEmpty()) {
            statusMessage = "§cMissing session ID";
            statusColor = 0xFF0000;
            return false;
        }

        statusMessage = "§aValid endpoint format ✓";
        statusColor = 0x00FF00;
        return true;
    }
    
    private void connectToServer() {
        String endpoint = endpointInput.method_1882().trim();

        if (!validateEndpoint(endpoint)) {
            return;
        }

        // Parse endpoint - support both formats:
        // New format: protocol://host:port/session-id (e.g., ws://relay.example.com:8080/abc-123)
        // Legacy format: host:port/session-id (assumes WSS)

        System.out.println("[Tunnely UI] Direct joining to endpoint: " + endpoint);

        String relayUrl;
        String sessionId;

        // The form is chosen only by whether "://" appears anywhere in the text.
        if (endpoint.contains("://")) {
            // New format with protocol
            // Find where session ID starts (last slash after the URL)
            int lastSlash = endpoint.lastIndexOf('/');
            if (lastSlash <= endpoint.indexOf("://") + 2 || lastSlash >= endpoint.length() - 1) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }

            relayUrl = endpoint.substring(0, lastSlash);
            sessionId = endpoint.substring(lastSlash + 1);
        } else {
            // Legacy format: host:port/session-id
            String[] parts = endpoint.split("/", 2);
            if (parts.length != 2) {
                statusMessage = "§cInvalid endpoint format";
                statusColor = 0xFF0000;
                return;
            }

            String relayHostPort = parts[0];
            sessionId = parts[1];

            // Legacy endpoints have no protocol, assume WSS
            relayUrl = "wss://" + relayHostPort;
            System.out.println("[Tunnely UI] Legacy endpoint format detected, assuming WSS");
        }

        // Stays shown until one of the callbacks below replaces it or swaps the screen.
        statusMessage = "§eConnecting to server...";
        statusColor = 0xFFFF00;

        // Connect through the ClientTunnelManager
        ClientTunnelManager clientManager = ClientTunnelManager.getInstance();

        // The first callback signals an established tunnel, the second passes an error string;
        // both do their work through field_22787.execute rather than directly in the callback, so
        // the status fields and the screen swap are not touched on whatever thread the manager
        // calls back on.
        clientManager.connectToServer(
            relayUrl,
            sessionId,
            () -> {
                // Tunnel established
                this.field_22787.execute(() -> {
                    // Only the status text changes here; this screen stays open.
                    statusMessage = "§aConnecting to Minecraft server...";
                    statusColor = 0x00FF00;

                    System.out.println("[Tunnely UI] Successfully connected through tunnel!");

                    // The user joins the Minecraft server from their server list
                });
            },
            (error) -> {
                this.field_22787.execute(() -> {
                    System.err.println("[Tunnely UI] Connection error: " + error);

                    // Determine error type and show appropriate screen
                    String errorType = categorizeError(error);
                    // The new screen receives this screen's parent, not this screen, so its Back
                    // skips Direct Join. A retry action is passed only for FULL or
                    // CONNECTION_FAILED, and it reruns connectToServer, which reads endpointInput
                    // afresh.
                    this.field_22787.method_1507(new ConnectionInfoScreen(
                        parent,
                        "Direct Connection",
                        errorType,
                        error,
                        (errorType.equals(ConnectionInfoScreen.ERROR_FULL) ||
                         errorType.equals(ConnectionInfoScreen.ERROR_CONNECTION_FAILED)) ?
                            () -> this.connectToServer() : null
                    ));
                });
            }
        );
    }

    /**
     * Checks run top to bottom on the lower-cased text and the first match wins: "Connection
     * refused: server full" is FULL, and "connection version mismatch" is CONNECTION_FAILED
     * because "connection" is tested before "version".
     */
    private String categorizeError(String error) {
        if (error == null) return ConnectionInfoScreen.ERROR_GENERIC;

        String lowerError = error.toLowerCase();

        if (lowerError.contains("full") || lowerError.contains("capacity")) {
            return ConnectionInfoScreen.ERROR_FULL;
        } else if (lowerError.contains("not authorized") || lowerError.contains("unauthorized")) {
            return ConnectionInfoScreen.ERROR_NOT_AUTHORIZED;
        } else if (lowerError.contains("not found") || lowerError.contains("session not found")) {
            return ConnectionInfoScreen.ERROR_NOT_FOUND;
        } else if (lowerError.contains("connection") || lowerError.contains("timeout") ||
                   lowerError.contains("failed to connect")) {
            return ConnectionInfoScreen.ERROR_CONNECTION_FAILED;
        } else if (lowerError.contains("incompatible") || lowerError.contains("version")) {
            return ConnectionInfoScreen.ERROR_INCOMPATIBLE;
        } else {
            return ConnectionInfoScreen.ERROR_GENERIC;
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        this.method_25420(graphics);
        
        // Title
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);
        
        // Instructions
        graphics.method_25300(this.field_22793, 
            "§7Enter a tunnel endpoint to connect directly", 
            this.field_22789 / 2, 35, 0xAAAAAA);
        
        // Label for input
        graphics.method_25303(this.field_22793, "§eTunnel Endpoint:", 
            this.field_22789 / 2 - 150, this.field_22790 / 2 - 65, 0xFFFF00);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // Centred at height/2+75, below the help button.
            graphics.method_25300(this.field_22793, statusMessage, 
                this.field_22789 / 2, this.field_22790 / 2 + 75, statusColor);
        }
        
        // Render widgets
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        
        // Tooltip for help button
        showHelpTooltip = helpButton.method_25405(mouseX, mouseY);
        // Drawn after super.method_25394 so the box covers the widgets; the hover test is redone
        // every frame, so the box vanishes as soon as the pointer leaves helpButton.
        if (showHelpTooltip) {
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY - 10;
            int tooltipWidth = 280;
            int tooltipHeight = 80;
            
            // Adjust if tooltip would go off screen
            if (tooltipX + tooltipWidth > this.field_22789) {
                // On a 400-wide screen with the pointer at x 300, tooltipX 310 plus width 280
                // overflows, so the box moves to 400−280−5 = 115 and ends 5 pixels from the right
                // edge.
                tooltipX = this.field_22789 - tooltipWidth - 5;
            }
            if (tooltipY + tooltipHeight > this.field_22790) {
                tooltipY = this.field_22790 - tooltipHeight - 5;
            }
            if (tooltipY < 5) {
                // Applied last, so on a screen shorter than the box the top-edge limit wins over
                // the bottom-edge one.
                tooltipY = 5;
            }
            
            // Background
            graphics.method_25294(tooltipX - 5, tooltipY - 5, 
                tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xF0100010);
            // The pair (width+5, height+5) from the corner (tooltipX−5, tooltipY−5) matches the
            // fill above, which also runs from tooltipX−5 to tooltipX+tooltipWidth.
            graphics.method_49601(tooltipX - 5, tooltipY - 5, 
                tooltipWidth + 5, tooltipHeight + 5, 0xFF505050);
            
            // Tooltip text
            int textY = tooltipY;
            graphics.method_25303(this.field_22793, "§6How to use Direct Join:", 
                tooltipX, textY, 0xFFFFFF);
            // Line steps of 14, 12, 12, 12 and 16 place the example line at tooltipY+66, inside
            // the 80-pixel box.
            textY += 14;
            graphics.method_25303(this.field_22793, "§71. Get endpoint from a friend", 
                tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.method_25303(this.field_22793, "§72. Paste it in the box above", 
                tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.method_25303(this.field_22793, "§73. Click Connect", 
                tooltipX, textY, 0xAAAAAA);
            textY += 12;
            graphics.method_25303(this.field_22793, "§74. Add server in multiplayer menu", 
                tooltipX, textY, 0xAAAAAA);
            textY += 16;
            graphics.method_25303(this.field_22793, "§8Example: relay.example.com:8080/abc-123", 
                tooltipX, textY, 0x888888);
        }
    }
    
    @Override
    public void method_25393() {
        super.method_25393();
        endpointInput.method_1865();
    }
    
    @Override
    public void method_25410(class_310 minecraft, int width, int height) {
        // The text is saved before super and written back after, since a rebuild through
        // method_25426 would reset the field to empty; the status text lives in fields and
        // survives on its own.
        String text = endpointInput.method_1882();
        super.method_25410(minecraft, width, height);
        endpointInput.method_1852(text);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
}
