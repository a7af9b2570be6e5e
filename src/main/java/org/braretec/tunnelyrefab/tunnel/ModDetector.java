package org.braretec.tunnelyrefab.tunnel;

import java.io.Reader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;

/**
 * Detects installed mods that need additional ports forwarded through the tunnel (e.g. voice chat)
 */
public class ModDetector {

    /**
     * A mod that listens on a port of its own, found by its main class
     */
    private static class KnownMod {
        final String className;
        final String serviceName;
        final PortForwardingConfig.Protocol protocol;
        final int defaultPort;
        final String configFile; // properties file holding the port, relative to the game directory
        final String portKey;

        KnownMod(String className, String serviceName, PortForwardingConfig.Protocol protocol, int defaultPort, String configFile, String portKey) {
            this.className = className;
            this.serviceName = serviceName;
            this.protocol = protocol;
            this.defaultPort = defaultPort;
            this.configFile = configFile;
            this.portKey = portKey;
        }
    }

    private static final List<KnownMod> KNOWN_MODS = List.of(
        new KnownMod("de.maxhenkel.voicechat.Voicechat", "Simple Voice Chat", PortForwardingConfig.Protocol.UDP,
            24454, "config/voicechat/voicechat-server.properties", "port")
    );

    /**
     * The port forwards needed by the mods installed beside this one
     */
    public static List<PortForwardingConfig> detectInstalledMods() {
        List<PortForwardingConfig> forwards = new ArrayList<>();
        for (KnownMod mod : KNOWN_MODS) {
            try {
                Class.forName(mod.className);
            } catch (ClassNotFoundException ignored) {
                continue;
            }
            int port = readConfiguredPort(mod);
            System.out.println("[Tunnely] Detected " + mod.serviceName + " (" + port + "/" + mod.protocol + ")");
            forwards.add(new PortForwardingConfig(port, mod.protocol, mod.serviceName));
        }
        return forwards;
    }

    /**
     * Reads the port from the mod's own config, falling back to its default port
     */
    private static int readConfiguredPort(KnownMod mod) {
        Path path = Paths.get(mod.configFile);
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                Properties properties = new Properties();
                properties.load(reader);
                int port = Integer.parseInt(properties.getProperty(mod.portKey, "").trim());
                if (port > 0 && port <= 65535) {
                    return port;
                }
            } catch (Exception ignored) {
                // Missing or invalid port: use the default
            }
        }
        return mod.defaultPort;
    }

    /**
     * Whether the service is there on the port on this machine, i.e. something has bound it to forward to
     */
    public static boolean isPortAvailable(int port, PortForwardingConfig.Protocol protocol) {
        try {
            if (protocol == PortForwardingConfig.Protocol.UDP) {
                new DatagramSocket(port).close();
            } else {
                new ServerSocket(port).close();
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Checks the enabled port forwards for invalid and conflicting ports.
     * Each error starts with the name of the service it concerns.
     */
    public static List<String> validatePortForwards(List<PortForwardingConfig> portForwards) {
        List<String> errors = new ArrayList<>();
        Map<String, String> usedPorts = new HashMap<>();
        for (PortForwardingConfig portConfig : portForwards) {
            if (!portConfig.isEnabled()) {
                continue;
            }
            String service = portConfig.getServiceName();
            if (portConfig.getPort() < 1 || portConfig.getPort() > 65535) {
                errors.add(service + ": port " + portConfig.getPort() + " is out of range (1-65535)");
                continue;
            }
            String key = portConfig.getShortDisplayString();
            String owner = usedPorts.putIfAbsent(key, service);
            if (owner != null) {
                errors.add(service + ": port " + key + " is already forwarded for another service");
            }
        }
        return errors;
    }
}
