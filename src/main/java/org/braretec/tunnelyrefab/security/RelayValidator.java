/*
 * Compares the relay address in the config with each relay the backend lists, after normalizing
 * both, and returns the outcome with a message for the user. Every failure along the way, from a
 * blank setting to an unreadable list, yields a status whose isTrusted is false.
 */
package org.braretec.tunnelyrefab.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Checks that the configured relay is one of the official relays, since the relay operator sees all tunnelled traffic
 */
public class RelayValidator {

    /**
     * Result of a relay trust check
     */
    public static class RelaySecurityStatus {
        private final boolean trusted;
        public final String message;

        public RelaySecurityStatus(boolean trusted, String message) {
            this.trusted = trusted;
            this.message = message;
        }

        public boolean isTrusted() {
            return trusted;
        }
    }

    /**
     * The configured relay is trusted when it is one of the active relays the backend lists
     */
    public static RelaySecurityStatus validateRelayConfig() {
        String relayUrl = TunnelConfig.getInstance().getRelayServerUrl();
        if (relayUrl == null || relayUrl.isBlank()) {
            return new RelaySecurityStatus(false, "No relay server is configured.");
        }

        SupabaseClient.RelayListResult relays = new SupabaseClient().getAvailableRelays();
        if (!relays.success || relays.data == null) {
            return new RelaySecurityStatus(false, "The relay could not be verified: the list of official relays is unavailable.");
        }

        try {
            // Entries without a url, or with a null url, are skipped. A malformed list ends the
            // check in the catch below.
            for (JsonElement element : JsonParser.parseString(relays.data).getAsJsonArray()) {
                JsonObject relay = element.getAsJsonObject();
                if (relay.has("url") && !relay.get("url").isJsonNull()
                        && normalize(relay.get("url").getAsString()).equals(normalize(relayUrl))) {
                    // A matching entry without a region still matches and is labelled unknown.
                    String region = relay.has("region") && !relay.get("region").isJsonNull() ? relay.get("region").getAsString() : "unknown";
                    return new RelaySecurityStatus(true, "Official relay (region " + region + ").");
                }
            }
        } catch (Exception e) {
            return new RelaySecurityStatus(false, "The relay could not be verified: invalid list of official relays.");
        }

        return new RelaySecurityStatus(false, "The configured relay is not one of the official relays.");
    }

    private static String normalize(String url) {
        // Example: "Relay/" and "relay//" both become "relay". The whole address is lower-cased,
        // path included.
        String normalized = url.trim().toLowerCase();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
