/*
 * Sets up and tears down the hosting side of a relay tunnel for a running Minecraft server,
 * through one shared manager instance. initializeTunnel checks config and login, resolves the
 * local game port (opening the world to LAN when needed), registers a session through
 * SupabaseClient and ranks relays by health-check latency. establishTunnel then connects a
 * TunnelClient to each relay in that order until one returns a public endpoint. Relay data flows
 * from TunnelClient into handleIncomingPacket and on to a HostProxyServer, while each enabled UDP
 * forward gets its own UdpProxyServer. The session id, the client and the proxies are shared
 * fields that shutdownTunnel releases in a fixed order.
 */
package org.braretec.tunnelyrefab.tunnel;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.security.RelayValidator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.braretec.tunnelyrefab.util.CompatibilityDetector;

/**
 * Central tunnel manager - coordinates hosting side
 */
public class TunnelManager {
    /**
     * Created lazily by getInstance; every caller works on the same tunnel state through it.
     */
    private static TunnelManager instance;
    
    private final TunnelConfig config;
    /**
     * The one client used for login, session registration, relay listing, endpoint updates and
     * unregistering.
     */
    private final SupabaseClient supabaseClient;
    
    /**
     * Replaced on every relay attempt in establishTunnel and nulled by shutdownTunnel; getStatus
     * and isHosting read it for the connection state.
     */
    private TunnelClient tunnelClient;
    private HeartbeatManager heartbeatManager;
    /**
     * Created only after a relay supplies a public endpoint; until then handleIncomingPacket drops
     * relay data.
     */
    private HostProxyServer hostProxyServer;
    /**
     * Keyed by forwarded port, so two enabled UDP forwards on the same port leave only the later
     * proxy in the map.
     */
    private final java.util.Map<Integer, UdpProxyServer> udpProxyServers = new java.util.HashMap<>();
    
    private MinecraftServer server;
    /**
     * Set from the registration result before the tunnel is opened, because the TunnelClient
     * constructor and the endpoint update both need it; null means no registered session.
     */
    private String currentSessionId;
    private String publicEndpoint;
    /**
     * Read when the relay drops rather than when the tunnel is built, so a listener set after
     * initializeTunnel still fires; null means nothing extra runs.
     */
    private Runnable disconnectListener = null;
    /**
     * A private copy of the caller's list, but the PortForwardingConfig objects inside are shared,
     * so disabling one during validation also changes the caller's object.
     */
    private List<PortForwardingConfig> activePortForwards = new ArrayList<>();
    
    // Relay selection & failover
    private String selectedRelayId;
    private String selectedRelayRegion;
    private String selectedRelayUrl;
    /**
     * Relay candidates in ascending health-check latency; once selectBestRelay returns it holds at
     * least one entry, which establishTunnel needs to make any attempt at all.
     */
    private List<RelayCandidate> sortedRelays = new ArrayList<>();
    
    private TunnelManager() {
        this.config = TunnelConfig.getInstance();
        this.supabaseClient = new SupabaseClient();
    }
    
    /**
     * Returns the shared manager, building it (with its own SupabaseClient) on the first call.
     */
    public static TunnelManager getInstance() {
        if (instance == null) {
            instance = new TunnelManager();
        }
        return instance;
    }
    
    /**
     * Initialize tunnel for a Minecraft server
     * @param server The Minecraft server instance
     * @param visibility Server visibility (public, friends_only, invite_only)
     * @param serverName Optional custom name for the server
     * @return true if tunnel was successfully established
     */
    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName) {
        // Delegates with an empty forward list, so only the main game port is tunnelled.
        return initializeTunnel(server, visibility, serverName, new ArrayList<>());
    }
    
    /**
     * Initialize tunnel for a Minecraft server with port forwarding support
     * @param server The Minecraft server instance
     * @param visibility Server visibility (public, friends_only, invite_only)
     * @param serverName Optional custom name for the server
     * @param portForwards List of port forwarding configurations
     * @return true if tunnel was successfully established
     */
    public boolean initializeTunnel(MinecraftServer server, String visibility, String serverName, List<PortForwardingConfig> portForwards) {
        // Copied before any early return, so even a refused start replaces the forwards that
        // getStatus reports; a null argument becomes an empty list.
        this.activePortForwards = portForwards != null ? new ArrayList<>(portForwards) : new ArrayList<>();
        if (!config.isEnableTunneling()) {
            System.out.println("[Tunnely] Tunneling is disabled in config");
            return false;
        }
        
        // Stored only after the enable check; handleIncomingPacket, broadcastToServer and
        // getStatus all depend on it.
        this.server = server;
        
        // Check if authenticated
        if (!config.isAuthenticated()) {
            System.out.println("[Tunnely] Not authenticated. Please use /tunnel login <email> <password>");
            return false;
        }
        
        // Validate token
        if (!supabaseClient.isTokenValid()) {
            System.out.println("[Tunnely] Authentication token expired. Please login again.");
            return false;
        }
        
        // Detect server mode (dedicated vs single-player)
        boolean isDedicatedServer = !server.method_3724();
        int serverPort = server.method_3756();
        
        if (isDedicatedServer) {
            System.out.println("[Tunnely] Detected dedicated server mode");
            // In dedicated mode zero or a negative port ends setup, while in single-player only
            // exactly -1 triggers opening to LAN.
            if (serverPort <= 0) {
                System.err.println("[Tunnely] Failed to get server port. Make sure server.properties has a valid server-port configured.");
                return false;
            }
            System.out.println("[Tunnely] Using dedicated server port: " + serverPort);
        } else {
            System.out.println("[Tunnely] Detected single-player/LAN mode");
            if (serverPort == -1) {
                System.out.println("[Tunnely] Server not opened to LAN, opening now...");
                try {
                    // Get default gamemode from config
                    String configuredGamemode = config.getDefaultGamemode();
                    class_1934 gameType;
                    // The configured name is matched case-insensitively; any unrecognised value
                    // shares the survival branch, e.g. "Hardcore" gives field_9215, and a null
                    // setting throws here and is caught below.
                    switch (configuredGamemode.toLowerCase()) {
                        case "creative":
                            gameType = class_1934.field_9220;  // CREATIVE
                            break;
                        case "adventure":
                            gameType = class_1934.field_9216;  // ADVENTURE
                            break;
                        case "spectator":
                            gameType = class_1934.field_9219;  // SPECTATOR
                            break;
                        case "survival":
                        default:
                            gameType = class_1934.field_9215;  // SURVIVAL
                            break;
                    }
                    // Open to LAN with configured gamemode and matching cheats on port 25565
                    boolean allowCommands = server.method_27728().method_194();
                    System.out.println("[Tunnely] Opening to LAN with gamemode: " + configuredGamemode);
                    // Requests port 25565, then reads the actual port back instead of assuming it;
                    // a false return or a port of zero or less ends setup.
                    boolean success = server.method_3763(gameType, allowCommands, 25565);
                    if (!success) {
                        System.err.println("[Tunnely] Failed to open to LAN (publishServer returned false)");
                        return false;
                    }
                    serverPort = server.method_3756();
                    if (serverPort <= 0) {
                        System.err.println("[Tunnely] Failed to get port after opening to LAN");
                        return false;
                    }
                    System.out.println("[Tunnely] Opened to LAN on port: " + serverPort);
                } catch (Exception e) {
                    System.err.println("[Tunnely] Failed to open to LAN: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            } else {
                System.out.println("[Tunnely] Using existing LAN port: " + serverPort);
            }
        }
        
        // Get Minecraft UUID
        String gameMode = "survival";
        String minecraftUuid = config.getMinecraftUuid();
        // Only runs when no UUID is stored: dedicated servers get an id from the OS user name,
        // e.g. user "mc" gives "dedicated-server-mc" ("unknown" if the property is absent),
        // otherwise method_43824's id is used; the result is saved to config so later starts skip
        // this step.
        if (minecraftUuid == null || minecraftUuid.isEmpty()) {
            // Try to get from local player for single-player
            if (isDedicatedServer) {
                minecraftUuid = "dedicated-server-" + System.getProperty("user.name", "unknown");
                System.out.println("[Tunnely] Using dedicated server identifier: " + minecraftUuid);
            } else if (server.method_43824() != null) {
                minecraftUuid = server.method_43824().getId().toString();
                config.setMinecraftUuid(minecraftUuid);
            } else {
                System.err.println("[Tunnely] Unable to determine Minecraft UUID");
                return false;
            }
            config.setMinecraftUuid(minecraftUuid);
        }
        
        // Validate and normalize visibility value
        String validVisibility = visibility;
        // Visibility must be non-null because equals is called on it; any other string, including
        // a differently cased one such as "Public", is replaced by invite_only.
        if (!visibility.equals("public") && !visibility.equals("friends_only") && !visibility.equals("invite_only")) {
            System.out.println("[Tunnely] Invalid visibility '" + visibility + "', defaulting to 'invite_only'");
            validVisibility = "invite_only";
        }
        
        // Detect compatibility information
        System.out.println("[Tunnely] Detecting compatibility information...");
        // The version, loader and modpack details gathered here are sent with the registration
        // below.
        CompatibilityDetector.CompatibilityInfo compatibility = CompatibilityDetector.detect();
        System.out.println("[Tunnely] Detected: " + compatibility.toString());
        
        // Select relay (prefer lowest latency via health checks) before registering server
        selectBestRelay();
        String relayUrlForRegistration = selectedRelayUrl != null ? selectedRelayUrl : config.getRelayServerUrl();
        // Security: validate relay trust before proceeding
        RelayValidator.RelaySecurityStatus securityStatus = RelayValidator.validateRelayConfig();
        // An untrusted verdict only adds a warning; setup continues either way.
        if (!securityStatus.isTrusted()) {
            System.out.println("[Tunnely Security] WARNING: Connecting to untrusted relay: " + relayUrlForRegistration);
            System.out.println("[Tunnely Security] " + securityStatus.message);
            // Note: We allow the connection but warn the user
        }
        String relayIdForRegistration = selectedRelayId != null ? selectedRelayId : "default";
        String relayRegionForRegistration = selectedRelayRegion != null ? selectedRelayRegion : "NA";
        
        // Get server max players
        int maxPlayers = server.method_3802();
        System.out.println("[Tunnely] Server capacity: " + maxPlayers + " max players");
        
        // Register server with Supabase including compatibility info
        System.out.println("[Tunnely] Registering server session with visibility: " + validVisibility);
        // Registration precedes the tunnel so currentSessionId exists for TunnelClient and the
        // endpoint update; a failure here returns before any relay connection is made.
        SupabaseClient.ServerRegistrationResult result = supabaseClient.registerServer(
            minecraftUuid, serverPort, gameMode, validVisibility, serverName,
            compatibility.minecraftVersion, compatibility.modLoader,
            compatibility.modpackId, compatibility.modpackVersion,
            relayIdForRegistration,
            relayRegionForRegistration,
            relayUrlForRegistration,
            maxPlayers,
            activePortForwards
        );
        
        if (!result.success) {
            System.err.println("[Tunnely] Failed to register server: " + result.error);
            return false;
        }
        
        currentSessionId = result.sessionId;
        System.out.println("[Tunnely] Server session registered: " + currentSessionId);
        
        // Validate port forwards before establishing tunnel
        if (!activePortForwards.isEmpty()) {
            // Validation runs after registration, so the session record already lists every
            // requested forward, including any disabled below.
            List<String> validationErrors = ModDetector.validatePortForwards(activePortForwards);
            if (!validationErrors.isEmpty()) {
                System.err.println("[Tunnely] Port forwarding validation failed:");
                for (String error : validationErrors) {
                    System.err.println("  - " + error);
                }
                System.err.println("[Tunnely] Disabling conflicting port forwards...");
                // Disable port forwards that have conflicts
                for (PortForwardingConfig portConfig : this.activePortForwards) {
                    for (String error : validationErrors) {
                        if (error.contains(portConfig.getServiceName())) {
                            portConfig.setEnabled(false);
                            System.err.println("  Disabled: " + portConfig.getServiceName());
                        }
                    }
                }
            }
        }
        
        // Establish tunnel; without one the registered session is taken down again
        if (!establishTunnel()) {
            supabaseClient.unregisterServer(currentSessionId);
            currentSessionId = null;
            return false;
        }
        
        // Request port forwarding if configured
        List<PortForwardingConfig> enabledForwards = new ArrayList<>();
        for (PortForwardingConfig portConfig : activePortForwards) {
            if (portConfig.isEnabled()) {
                enabledForwards.add(portConfig);
            }
        }
        if (!enabledForwards.isEmpty()) {
            System.out.println("[Tunnely] Requesting port forwarding for " + enabledForwards.size() + " service(s)...");
            this.tunnelClient.requestPortForwarding(enabledForwards);
            
            // Wait for port forwarding to be established (with timeout)
            try {
                // Waits up to five seconds; success needs both the wait to finish and the client
                // to report completion, otherwise the client's reason is logged, or the TIMEOUT
                // message when it gives none.
                boolean portForwardSuccess = this.tunnelClient.awaitPortForwarding(5, java.util.concurrent.TimeUnit.SECONDS);
                if (portForwardSuccess && this.tunnelClient.isPortForwardingComplete()) {
                    // Initialize additional UDP proxy servers for port forwarding
                    initializeAdditionalProxies();
                    System.out.println("[Tunnely] ✓ Port forwarding established for " + enabledForwards.size() + " service(s)");
                } else {
                    String error = this.tunnelClient.getPortForwardingError();
                    PortForwardError portError = PortForwardError.TIMEOUT;
                    if (error != null && !error.isEmpty()) {
                        System.err.println("[Tunnely] Port forwarding failed: " + error);
                    } else {
                        System.err.println("[Tunnely] Port forwarding failed: " + portError.getFullMessage());
                    }
                    // Forwarding failures, like an interrupt in the catch below, are non-fatal:
                    // setup still returns true with only the main port tunnelled.
                    System.err.println("[Tunnely] Voice chat and other services may not work. Continuing with main Minecraft port only.");
                    // Don't fail the entire tunnel setup - just disable optional port forwarding
                }
            } catch (InterruptedException e) {
                System.err.println("[Tunnely] Port forwarding request interrupted");
                System.err.println("[Tunnely] Continuing with main Minecraft port only");
                // Continue without port forwarding
            }
        } else {
            System.out.println("[Tunnely] No additional port forwarding requested");
        }
        
        // Start heartbeat manager
        heartbeatManager = new HeartbeatManager(currentSessionId, server);
        heartbeatManager.start();
        
        return true;
    }

    /**
     * Selects the best relay by performing a quick health check against available relays.
     * Chooses the one with lowest round-trip time (RTT). Falls back to config.getRelayServerUrl().
     */
    private void selectBestRelay() {
        // Fills sortedRelays and the selected relay fields for this start. Relays come from the
        // database when it yields at least one usable entry, otherwise from config, otherwise a
        // single default built from getRelayServerUrl; only the chosen source is probed. Any
        // unexpected error reaches the outer catch, which installs the same single default.
        try {
            // Fetch relays from database
            List<TunnelConfig.RelayEndpoint> dbRelays = new ArrayList<>();
            List<TunnelConfig.RelayEndpoint> configRelays = new ArrayList<>();
            boolean dbAvailable = false;
            
            // Try to fetch from database
            System.out.println("[Tunnely] Fetching relays from database...");
            try {
                SupabaseClient.RelayListResult dbResult = supabaseClient.getAvailableRelays();
                if (dbResult.success && dbResult.data != null) {
                    // Parse JSON response
                    com.google.gson.JsonArray relaysArray = com.google.gson.JsonParser.parseString(dbResult.data).getAsJsonArray();
                    System.out.println("[Tunnely] Found " + relaysArray.size() + " relay(s) in database");
                    for (com.google.gson.JsonElement elem : relaysArray) {
                        com.google.gson.JsonObject relay = elem.getAsJsonObject();
                        String id = relay.has("id") ? relay.get("id").getAsString() : null;
                        String region = relay.has("region") ? relay.get("region").getAsString() : "Unknown";
                        String url = relay.has("url") ? relay.get("url").getAsString() : null;
                        if (id != null && url != null) {
                            dbRelays.add(new TunnelConfig.RelayEndpoint(id, region, url));
                        }
                    }
                    if (!dbRelays.isEmpty()) {
                        // Set only after the whole array is read, so a parse error part way
                        // through leaves it false and the config relays are used instead.
                        dbAvailable = true;
                    }
                } else {
                    System.out.println("[Tunnely] Could not fetch relays from database: " + dbResult.error);
                }
            } catch (Exception e) {
                System.out.println("[Tunnely] Error fetching relays from database: " + e.getMessage());
            }
            
            // Get config relays as fallback
            List<TunnelConfig.RelayEndpoint> configRelayList = config.getRelays();
            if (configRelayList != null && !configRelayList.isEmpty()) {
                configRelays.addAll(configRelayList);
            }
            
            // Decide which relays to test (prefer database)
            List<TunnelConfig.RelayEndpoint> relaysToTest;
            if (dbAvailable) {
                System.out.println("[Tunnely] Using " + dbRelays.size() + " relay(s) from database");
                relaysToTest = dbRelays;
            } else if (!configRelays.isEmpty()) {
                System.out.println("[Tunnely] Database unavailable, falling back to " + configRelays.size() + " config relay(s)");
                relaysToTest = configRelays;
            } else {
                // No relays available at all, use default
                System.out.println("[Tunnely] No relays configured, using single relay: " + config.getRelayServerUrl());
                selectedRelayId = "default";
                selectedRelayRegion = "NA";
                selectedRelayUrl = config.getRelayServerUrl();
                sortedRelays.clear();
                sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
                return;
            }
            
            // Health check relays to find fastest
            OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build();

            // Relays are probed one after another, each allowed two seconds to connect and two to
            // read, so worst-case selection time grows with the number of relays.
            List<RelayCandidate> candidates = new ArrayList<>();
            for (TunnelConfig.RelayEndpoint r : relaysToTest) {
                // Relays without a URL are skipped rather than probed.
                if (r == null || r.url == null || r.url.isEmpty()) continue;
                // The probe address is derived from the relay URL: a wss scheme becomes https, ws
                // becomes http, any other URL is kept as is, and "/health" is appended unless it
                // is already the ending.
                String healthUrl = r.url.startsWith("wss://") ? r.url.replaceFirst("wss://", "https://") : (r.url.startsWith("ws://") ? r.url.replaceFirst("ws://", "http://") : r.url);
                if (!healthUrl.endsWith("/health")) {
                    healthUrl = healthUrl + "/health";
                }
                try {
                    // Timing covers the whole request, including connection setup; integer
                    // division truncates, e.g. 45,900,000 ns counts as 45 ms.
                    long start = System.nanoTime();
                    Request req = new Request.Builder().url(healthUrl).get().build();
                    try (Response resp = http.newCall(req).execute()) {
                        // Only a 2xx answer makes a relay a candidate; any other status or an
                        // exception simply leaves it out.
                        if (resp.isSuccessful()) {
                            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
                            System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") latency: " + elapsedMs + "ms");
                            candidates.add(new RelayCandidate(
                                r.id != null ? r.id : "unknown",
                                r.region != null ? r.region : "unknown",
                                r.url,
                                elapsedMs
                            ));
                        } else {
                            System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") health check failed: HTTP " + resp.code());
                        }
                    }
                } catch (Exception e) {
                    System.out.println("[Tunnely] Relay " + r.id + " (" + r.region + ") health check error: " + e.getMessage());
                }
            }

            // Sort by latency (ascending) and store for failover
            candidates.sort((first, second) -> Long.compare(first.latencyMs, second.latencyMs));
            sortedRelays = candidates;
            
            if (!sortedRelays.isEmpty()) {
                RelayCandidate best = sortedRelays.get(0);
                selectedRelayId = best.id;
                selectedRelayRegion = best.region;
                selectedRelayUrl = best.url;
                System.out.println("[Tunnely] Selected relay => ID:" + selectedRelayId + ", Region:" + selectedRelayRegion + ", URL:" + selectedRelayUrl);
                System.out.println("[Tunnely] Failover available: " + (sortedRelays.size() - 1) + " backup relay(s)");
                // Note: We don't update local config - selection is ephemeral for this session
            } else {
                // Every probe failed, so the fallback is the single configured URL, recorded with
                // latency 0.
                System.out.println("[Tunnely] No relay responded to health check; using default relayServerUrl");
                selectedRelayId = "default";
                selectedRelayRegion = "NA";
                selectedRelayUrl = config.getRelayServerUrl();
                sortedRelays.clear();
                sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
            }
        } catch (Exception e) {
            // Same single-default fallback as above, used for any error not caught inside.
            System.out.println("[Tunnely] Relay selection failed: " + e.getMessage());
            selectedRelayId = "default";
            selectedRelayRegion = "NA";
            selectedRelayUrl = config.getRelayServerUrl();
            sortedRelays.clear();
            sortedRelays.add(new RelayCandidate(selectedRelayId, selectedRelayRegion, selectedRelayUrl, 0));
        }
    }
    
    /**
     * Establish tunnel with relay server (with automatic failover)
     */
    private boolean establishTunnel() {
        // Try each relay in order (sorted by latency)
        for (int attempt = 0; attempt < sortedRelays.size(); attempt++) {
            // Tries sortedRelays in order; each failure (connection or handshake timeout, missing
            // endpoint, or exception) closes that client and moves on, and a failure on the last
            // relay returns false. Index 0 needs no field update because selectBestRelay already
            // recorded it as selected.
            RelayCandidate relay = sortedRelays.get(attempt);
            
            if (attempt > 0) {
                System.out.println("[Tunnely] Primary relay failed, trying failover relay " + attempt + ": "
                    + relay.id + " (" + relay.region + ")");
                // Update selected relay for this attempt
                selectedRelayId = relay.id;
                selectedRelayRegion = relay.region;
                selectedRelayUrl = relay.url;
            }
            
            try {
                URI relayUri = new URI(relay.url);
                
                // A fresh client per attempt, carrying the user's JWT and the session id; every
                // relay payload it receives is routed to handleIncomingPacket.
                tunnelClient = new TunnelClient(relayUri, config.getUserJwtToken(), this::handleIncomingPacket, currentSessionId);
                
                System.out.println("[Tunnely] Connecting to relay server: " + relayUri);
                tunnelClient.connect();
                
                // Wait for connection to establish
                boolean connected = tunnelClient.awaitConnection(10, java.util.concurrent.TimeUnit.SECONDS);
                if (!connected) {
                    System.err.println("[Tunnely] Failed to connect to relay server (timeout)");
                    tunnelClient.close();
                    if (attempt < sortedRelays.size() - 1) {
                        System.out.println("[Tunnely] Retrying with next relay...");
                        continue;
                    }
                    return false;
                }
                
                System.out.println("[Tunnely] Connection established, completing handshake...");
                
                // Set disconnect callback for later use
                tunnelClient.setDisconnectListener(() -> {
                    System.out.println("[Tunnely] Relay connection lost!");
                    if (disconnectListener != null) {
                        disconnectListener.run();
                    }
                });
                
                // Wait for secure handshake to complete
                boolean handshakeComplete = tunnelClient.awaitHandshake(5, java.util.concurrent.TimeUnit.SECONDS);
                if (!handshakeComplete) {
                    System.err.println("[Tunnely] Failed to complete secure handshake (timeout)");
                    tunnelClient.close();
                    if (attempt < sortedRelays.size() - 1) {
                        System.out.println("[Tunnely] Retrying with next relay...");
                        continue;
                    }
                    return false;
                }
                
                System.out.println("[Tunnely] Secure handshake completed successfully");
                
                // Wait a bit more for server to finalize
                Thread.sleep(1000);
                
                // Get public endpoint
                publicEndpoint = tunnelClient.getPublicEndpoint();
                
                // A null endpoint counts as a failed relay even after a completed handshake.
                if (publicEndpoint != null) {
                    // Initialize TCP proxy server
                    hostProxyServer = new HostProxyServer(server.method_3756(), tunnelClient);
                    tunnelClient.setHostProxyServer(hostProxyServer);
                    System.out.println("[Tunnely] TCP proxy initialized for Minecraft server (port " + server.method_3756() + ")");
                    
                    // Update server record with public endpoint
                    boolean endpointUpdated = supabaseClient.updateServerEndpoint(currentSessionId, publicEndpoint);
                    // Failing to store the endpoint is only logged; the tunnel is still reported
                    // as established.
                    if (!endpointUpdated) {
                        System.err.println("[Tunnely] Warning: Failed to update public endpoint in database");
                    }
                    
                    System.out.println("═══════════════════════════════════════════════");
                    System.out.println("[Tunnely] Tunnel established successfully!");
                    System.out.println("[Tunnely] Public address: " + publicEndpoint);
                    System.out.println("[Tunnely] Share this address with your friends");
                    System.out.println("═══════════════════════════════════════════════");
                    
                    if (server != null) {
                        broadcastToServer("§a[Tunnely] Tunnel established!");
                        broadcastToServer("§e[Tunnely] Public address: §b" + publicEndpoint);
                    }
                    
                    return true;
                }
                
                System.err.println("[Tunnely] Failed to get public endpoint from relay");
                tunnelClient.close();
                if (attempt < sortedRelays.size() - 1) {
                    System.out.println("[Tunnely] Retrying with next relay...");
                    continue;
                }
                return false;
                
            } catch (Exception e) {
                // Closes the client built in this attempt before moving on, so at most one client
                // stays open.
                System.err.println("[Tunnely] Error establishing tunnel with relay " + relay.id + ": " + e.getMessage());
                if (config.isDebugMode()) {
                    e.printStackTrace();
                }
                if (tunnelClient != null) {
                    tunnelClient.close();
                }
                if (attempt < sortedRelays.size() - 1) {
                    System.out.println("[Tunnely] Retrying with next relay...");
                    continue;
                }
                return false;
            }
        }
        
        // Reached only when sortedRelays is empty, since every attempt inside the loop either
        // returns or continues to a later index.
        System.err.println("[Tunnely] All relays failed");
        return false;
    }
    
    /**
     * Initialize additional proxy servers (UDP only)
     */
    private void initializeAdditionalProxies() {
        // Starts one UdpProxyServer per enabled UDP forward; TCP forwards need none here. Each
        // proxy is registered with tunnelClient as the handler for its port, started, then kept in
        // udpProxyServers for shutdownTunnel. A failure for one forward is converted into a
        // PortForwardError with a suggested solution and does not stop the others.
        int successCount = 0;
        int failCount = 0;
        
        for (PortForwardingConfig portConfig : activePortForwards) {
            if (!portConfig.isEnabled()) {
                continue;
            }
            
            // Only UDP proxy servers are needed (TCP packets go through main connection)
            if (portConfig.getProtocol() == PortForwardingConfig.Protocol.UDP) {
                try {
                    UdpProxyServer udpProxy = new UdpProxyServer(portConfig.getPort(), tunnelClient, portConfig.getServiceName());
                    tunnelClient.registerUdpHandler(portConfig.getPort(), udpProxy::handleRelayPacket);
                    udpProxy.start();
                    udpProxyServers.put(portConfig.getPort(), udpProxy);
                    System.out.println("[Tunnely]   ✓ " + portConfig.getServiceName() + " (" + portConfig.getShortDisplayString() + ")");
                    successCount++;
                } catch (Exception e) {
                    PortForwardError error = PortForwardError.fromException(e);
                    System.err.println("[Tunnely]   ✗ " + portConfig.getServiceName() + ": " + error.getMessage());
                    System.err.println("[Tunnely]     Solution: " + error.getSolution());
                    failCount++;
                }
            }
        }
        
        // Only the totals are reported here; per-forward results were logged inside the loop.
        if (successCount > 0) {
            System.out.println("[Tunnely] Successfully started " + successCount + " UDP proxy server(s)");
        }
        if (failCount > 0) {
            System.err.println("[Tunnely] Failed to start " + failCount + " UDP proxy server(s). Voice chat may not work.");
        }
    }
    
    /**
     * Handle incoming packet from relay (forwards to Minecraft server)
     */
    private void handleIncomingPacket(byte[] data) {
        // Data arriving before the HostProxyServer exists, or after shutdown clears it, is
        // dropped, with no log even in debug mode.
        if (server != null && hostProxyServer != null) {
            hostProxyServer.handleRelayPacket(data);
            
            if (config.isDebugMode()) {
                System.out.println("[Tunnely] Forwarded packet to Minecraft server: " + data.length + " bytes");
            }
        }
    }
    
    /**
     * Shutdown tunnel and cleanup
     */
    public void shutdownTunnel() {
        // Every step checks for null, so calling this with no tunnel, or twice, only logs. Order
        // matters: the heartbeat stops first, UDP handlers are unregistered while tunnelClient
        // still exists, and the client is closed before the session is unregistered. The relay
        // selection fields are left for the next selectBestRelay to overwrite.
        System.out.println("[Tunnely] Shutting down tunnel...");
        
        // Stop heartbeat
        if (heartbeatManager != null) {
            heartbeatManager.stop();
            heartbeatManager.shutdown();
            heartbeatManager = null;
        }
        
        // Shutdown UDP proxy servers
        for (java.util.Map.Entry<Integer, UdpProxyServer> entry : udpProxyServers.entrySet()) {
            UdpProxyServer udpProxy = entry.getValue();
            if (udpProxy != null) {
                udpProxy.shutdown();
                if (tunnelClient != null) {
                    tunnelClient.unregisterUdpHandler(entry.getKey());
                }
            }
        }
        udpProxyServers.clear();
        
        // Shutdown TCP proxy server
        if (hostProxyServer != null) {
            hostProxyServer.shutdown();
            hostProxyServer = null;
        }
        
        // Close tunnel connection
        if (tunnelClient != null) {
            tunnelClient.close();
            tunnelClient = null;
        }
        
        // Unregister server from Supabase
        if (currentSessionId != null) {
            supabaseClient.unregisterServer(currentSessionId);
            currentSessionId = null;
        }
        
        publicEndpoint = null;
        server = null;
        // Clears only the internal copy; the list passed to initializeTunnel is untouched.
        activePortForwards.clear();
        
        System.out.println("[Tunnely] Tunnel shutdown complete");
    }
    
    /**
     * Update server visibility
     */
    public boolean updateServerVisibility(String visibility) {
        // Fails without a network call when no session is registered; the string is passed on
        // without the check initializeTunnel applies.
        if (currentSessionId == null) {
            System.err.println("[Tunnely] No active session to update visibility");
            return false;
        }
        
        return supabaseClient.updateServerVisibility(currentSessionId, visibility);
    }
    
    /**
     * Get current tunnel status
     */
    public TunnelStatus getStatus() {
        // connected reflects the live client, not whether a session exists.
        boolean authenticated = config.isAuthenticated();
        boolean connected = tunnelClient != null && tunnelClient.isConnected();
        
        // Build list of forwarded ports
        List<String> forwardedPorts = new ArrayList<>();
        // The list always starts with the main port, e.g. "Minecraft (25565/TCP)", or "unknown"
        // once the server reference is cleared, followed by each enabled forward.
        forwardedPorts.add("Minecraft (" + (server != null ? server.method_3756() : "unknown") + "/TCP)");
        for (PortForwardingConfig portConfig : activePortForwards) {
            if (portConfig.isEnabled()) {
                forwardedPorts.add(portConfig.getDisplayString());
            }
        }
        
        return new TunnelStatus(authenticated, connected, publicEndpoint, currentSessionId, forwardedPorts);
    }
    
    /**
     * Login with email and password
     */
    public SupabaseClient.AuthResult login(String email, String password) {
        // Passes straight through to SupabaseClient; this manager keeps no login state of its own.
        return supabaseClient.signIn(email, password);
    }
    
    /**
     * Register new account
     */
    public SupabaseClient.AuthResult register(String email, String password, String minecraftUuid) {
        return supabaseClient.signUp(email, password, minecraftUuid);
    }
    
    /**
     * Broadcast message to all players on server
     */
    private void broadcastToServer(String message) {
        // Delivery is queued on the server's own thread via execute, so callers on relay or worker
        // threads do not touch the player list directly.
        if (server != null) {
            server.execute(() -> {
                server.method_3760().method_14571().forEach(player -> {
                    player.method_43496(class_2561.method_43470(message));
                });
            });
        }
    }
    
    /**
     * Status object
     */
    public static class TunnelStatus {
        /**
         * Fields are final, but forwardedPorts is stored as given, not copied.
         */
        public final boolean authenticated;
        public final boolean connected;
        public final String publicEndpoint;
        public final String sessionId;
        public final List<String> forwardedPorts;
        
        /**
         * Yields an empty forward list, not null.
         */
        public TunnelStatus(boolean authenticated, boolean connected, String publicEndpoint, String sessionId) {
            this(authenticated, connected, publicEndpoint, sessionId, new ArrayList<>());
        }
        
        public TunnelStatus(boolean authenticated, boolean connected, String publicEndpoint, String sessionId, List<String> forwardedPorts) {
            this.authenticated = authenticated;
            this.connected = connected;
            this.publicEndpoint = publicEndpoint;
            this.sessionId = sessionId;
            this.forwardedPorts = forwardedPorts;
        }
    }
    
    public String getPublicEndpoint() {
        return publicEndpoint;
    }
    
    public boolean isHosting() {
        // True only while all three hold: a client exists, it reports connected, and a session is
        // registered.
        return tunnelClient != null && tunnelClient.isConnected() && currentSessionId != null;
    }

    /**
     * Set callback for when disconnection occurs.
     */
    public void setDisconnectListener(Runnable listener) {
        this.disconnectListener = listener;
    }

    // ---------------------------
    // Internal helpers
    // ---------------------------
    private static class RelayCandidate {
        final String id;
        final String region;
        final String url;
        /**
         * Measured probe time in milliseconds; fallback default entries carry 0.
         */
        final long latencyMs;

        RelayCandidate(String id, String region, String url, long latencyMs) {
            this.id = id;
            this.region = region;
            this.url = url;
            this.latencyMs = latencyMs;
        }
    }
}
