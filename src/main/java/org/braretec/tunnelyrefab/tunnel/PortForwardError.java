/*
 * Names the ways an extra port forward can fail, each with a message and a remedy for the player.
 * fromException sorts a caught exception by its type and by phrases in its message, and
 * getFullMessage joins the two texts.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.net.BindException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Why an additional port forward (e.g. voice chat) could not be set up, and what the player can do about it
 */
public enum PortForwardError {
    TIMEOUT("The relay did not confirm the port forwarding in time",
            "Check your connection to the relay server and start hosting again"),
    PORT_IN_USE("The port is already in use by another application",
            "Close the application using the port or change the service's port"),
    PERMISSION_DENIED("Permission denied while opening the port",
            "Use a port above 1024 or allow the game to open network ports"),
    NETWORK_ERROR("A network error occurred while opening the port",
            "Check your firewall and network settings"),
    UNKNOWN("Port forwarding failed for an unknown reason",
            "Check the logs for details");

    private final String message;
    private final String solution;

    PortForwardError(String message, String solution) {
        this.message = message;
        this.solution = solution;
    }

    /**
     * Sorts an exception raised while opening a forwarded port into one of the known errors
     */
    public static PortForwardError fromException(Exception e) {
        // A null message becomes empty, so only the type checks can match. Lowercasing makes the
        // phrase tests ignore case.
        String text = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        // The permission test comes first, so a BindException whose message says "permission
        // denied" is reported as PERMISSION_DENIED.
        if (e instanceof SecurityException || text.contains("permission denied") || text.contains("access denied")) {
            return PERMISSION_DENIED;
        }
        if (e instanceof BindException || text.contains("address already in use")) {
            return PORT_IN_USE;
        }
        if (e instanceof SocketTimeoutException || text.contains("timed out")) {
            return TIMEOUT;
        }
        // BindException is itself a SocketException, so it has to be caught by the earlier test.
        if (e instanceof SocketException) {
            return NETWORK_ERROR;
        }
        return UNKNOWN;
    }

    public String getMessage() {
        return message;
    }

    public String getSolution() {
        return solution;
    }

    /**
     * The texts have no final periods, so this adds them, as in "The port is already in use by
     * another application. Close the application using the port or change the service's port."
     */
    public String getFullMessage() {
        return message + ". " + solution + ".";
    }
}
