/*
 * Holds every setting of the mod in one object that Gson writes to and reads from a JSON file,
 * found through a path relative to the working directory. getInstance loads the file once and
 * hands the same object to all callers, while load on its own builds a separate copy. Some setters
 * write the whole file at once through save(). Others only change the field and rely on a later
 * save().
 */
package org.braretec.tunnelyrefab.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The mod's settings, stored as JSON in config/tunnelyrefab.json under the game directory.
 * Read on first use; written by save().
 */
public class TunnelConfig {

    /**
     * This path is relative, so it resolves against the working directory of the game process.
     */
    private static final Path CONFIG_FILE = Paths.get("config", "tunnelyrefab.json");
    /**
     * Gson skips static fields by default, so only the instance fields below end up in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TunnelConfig instance;

    /**
     * A relay the tunnel can use.
     */
    public static class RelayEndpoint {
        public final String id;
        public final String region;
        public final String url;

        public RelayEndpoint(String id, String region, String url) {
            this.id = id;
            this.region = region;
            this.url = url;
        }
    }

    // Backend and relay
    private String supabaseUrl = "";
    private String supabaseAnonKey = "";
    private String relayServerUrl = "";
    private List<RelayEndpoint> relays = new ArrayList<>();
    private int connectionTimeout = 10000;

    // Session
    private String userJwtToken = "";
    private String userRefreshToken = "";
    private String supabaseUserId = "";
    private String minecraftUuid = "";
    private String acceptedTosVersion = "";

    // Preferences
    private boolean enableTunneling = true;
    private boolean debugMode = false;
    private boolean messageNotificationsEnabled = true;
    private boolean autoStartTunnel = false;
    private boolean offlineMode = false;
    private int maxPlayers = 8;
    private String defaultGamemode = "survival";
    private String savedVisibility = "public";
    private String savedServerName = "Minecraft Server";
    private long downloadBandwidthLimit = 0;

    /**
     * Synchronized so that concurrent first calls cannot both run load() and end up with two
     * configs.
     */
    public static synchronized TunnelConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Reads the settings from the config file, or the defaults when there is none.
     */
    public static TunnelConfig load() {
        if (Files.exists(CONFIG_FILE)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                // Gson builds the object through the implicit no-argument constructor, so any key
                // missing from the file keeps the default set on its field. An empty file yields
                // null and falls through to the defaults.
                TunnelConfig loaded = GSON.fromJson(reader, TunnelConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception e) {
                // A file that fails to parse stays on disk but is replaced on the next save(),
                // because save() writes the whole object.
                System.err.println("[Tunnely] Failed to read " + CONFIG_FILE + ": " + e.getMessage());
            }
        }
        return new TunnelConfig();
    }

    public synchronized void save() {
        try {
            // Creates the config directory on first save. Failures are only logged, so a caller
            // cannot tell whether the write reached disk.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to save " + CONFIG_FILE + ": " + e.getMessage());
        }
    }

    public String getSupabaseUrl() { return supabaseUrl; }
    public String getSupabaseAnonKey() { return supabaseAnonKey; }
    public String getRelayServerUrl() { return relayServerUrl; }
    /**
     * Returns the live list, so changes made through it become part of the config and are written
     * by the next save().
     */
    public List<RelayEndpoint> getRelays() { return relays; }
    /**
     * Milliseconds. ClientTunnelManager uses this value as the limit for the relay connect and
     * again for the handshake.
     */
    public int getConnectionTimeout() { return connectionTimeout; }

    public String getUserJwtToken() { return userJwtToken; }
    /**
     * This setter and the next two don't save; a new session reaches disk only with a later save()
     * call.
     */
    public void setUserJwtToken(String userJwtToken) { this.userJwtToken = userJwtToken; }
    public String getUserRefreshToken() { return userRefreshToken; }
    public void setUserRefreshToken(String userRefreshToken) { this.userRefreshToken = userRefreshToken; }
    public String getSupabaseUserId() { return supabaseUserId; }
    public void setSupabaseUserId(String supabaseUserId) { this.supabaseUserId = supabaseUserId; }

    public boolean isAuthenticated() {
        // Both a token and a user id are required; if either is null or empty, the user counts as
        // signed out.
        return userJwtToken != null && !userJwtToken.isEmpty() && supabaseUserId != null && !supabaseUserId.isEmpty();
    }

    /**
     * Only the session fields are cleared; minecraftUuid and the accepted terms version survive a
     * sign-out.
     */
    public void clearAuth() {
        userJwtToken = "";
        userRefreshToken = "";
        supabaseUserId = "";
        save();
    }

    public String getMinecraftUuid() { return minecraftUuid; }
    public void setMinecraftUuid(String minecraftUuid) { this.minecraftUuid = minecraftUuid; save(); }

    public String getAcceptedTosVersion() { return acceptedTosVersion; }
    public void setAcceptedTosVersion(String acceptedTosVersion) { this.acceptedTosVersion = acceptedTosVersion; save(); }

    /**
     * True when the user has not yet accepted this version of the Terms of Service.
     */
    public boolean needsTosAcceptance(String currentVersion) {
        // Example: a stored version "1" against a current "2" gives true, and so does an empty
        // stored version. Only an exact match gives false.
        return acceptedTosVersion == null || acceptedTosVersion.isEmpty() || !acceptedTosVersion.equals(currentVersion);
    }

    public boolean isEnableTunneling() { return enableTunneling; }
    /**
     * Like the debug and notification setters below it, this setter doesn't call save().
     */
    public void setEnableTunneling(boolean enableTunneling) { this.enableTunneling = enableTunneling; }
    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
    public boolean isMessageNotificationsEnabled() { return messageNotificationsEnabled; }
    public void setMessageNotificationsEnabled(boolean enabled) { this.messageNotificationsEnabled = enabled; }

    public boolean isAutoStartTunnel() { return autoStartTunnel; }
    public void setAutoStartTunnel(boolean autoStartTunnel) { this.autoStartTunnel = autoStartTunnel; save(); }
    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; save(); }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; save(); }
    public String getDefaultGamemode() { return defaultGamemode; }
    public void setDefaultGamemode(String defaultGamemode) { this.defaultGamemode = defaultGamemode; save(); }

    public String getSavedVisibility() { return savedVisibility; }
    public void setSavedVisibility(String savedVisibility) { this.savedVisibility = savedVisibility; save(); }
    public String getSavedServerName() { return savedServerName; }
    public void setSavedServerName(String savedServerName) { this.savedServerName = savedServerName; save(); }

    public long getDownloadBandwidthLimit() { return downloadBandwidthLimit; }
    public void setDownloadBandwidthLimit(long bytesPerSecond) { this.downloadBandwidthLimit = bytesPerSecond; save(); }
}
