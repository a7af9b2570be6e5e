package org.braretec.tunnelyrefab.config;

/**
 * An extra port forwarded through the tunnel beside the game port (e.g. a voice chat mod's UDP port).
 */
public class PortForwardingConfig {

    public enum Protocol {
        TCP,
        UDP
    }

    private final int port;
    private final Protocol protocol;
    private final String serviceName;
    private boolean enabled = true;

    public PortForwardingConfig(int port, Protocol protocol, String serviceName) {
        this.port = port;
        this.protocol = protocol;
        this.serviceName = serviceName;
    }

    public int getPort() { return port; }
    public Protocol getProtocol() { return protocol; }
    public String getServiceName() { return serviceName; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** e.g. "Simple Voice Chat: 24454/UDP" */
    public String getDisplayString() {
        return serviceName + ": " + getShortDisplayString();
    }

    /** e.g. "24454/UDP" */
    public String getShortDisplayString() {
        return port + "/" + protocol;
    }
}
