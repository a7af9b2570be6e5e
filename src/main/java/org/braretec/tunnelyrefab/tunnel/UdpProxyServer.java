package org.braretec.tunnelyrefab.tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Host side of a forwarded UDP port: datagrams arriving from the relay are sent to the local
 * service on that port, and the service's answers go back through the relay.
 */
public class UdpProxyServer {

    private final int port;
    private final TunnelClient tunnelClient;
    private final String serviceName;
    private final InetAddress localhost = InetAddress.getLoopbackAddress();
    private DatagramSocket socket;
    private volatile boolean running = false;

    public UdpProxyServer(int port, TunnelClient tunnelClient, String serviceName) {
        this.port = port;
        this.tunnelClient = tunnelClient;
        this.serviceName = serviceName;
    }

    /**
     * Opens the socket the local service answers to and starts reading its answers
     */
    public void start() throws IOException {
        socket = new DatagramSocket(0, localhost);
        running = true;
        Thread readerThread = new Thread(this::readFromService, "Tunnely-UdpProxy-" + port);
        readerThread.setDaemon(true);
        readerThread.start();
        System.out.println("[Tunnely] UDP proxy for " + serviceName + " started (local port " + port + ")");
    }

    /**
     * Sends a datagram that came through the relay to the local service
     */
    public void handleRelayPacket(byte[] data) {
        if (!running || data == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, data.length, localhost, port));
        } catch (IOException e) {
            System.err.println("[Tunnely] Error sending UDP packet to " + serviceName + ": " + e.getMessage());
        }
    }

    private void readFromService() {
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                tunnelClient.sendUdpPacket(Arrays.copyOf(packet.getData(), packet.getLength()), port);
            } catch (IOException e) {
                if (running) {
                    System.err.println("[Tunnely] Error reading UDP packet from " + serviceName + ": " + e.getMessage());
                }
            }
        }
    }

    public void shutdown() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        System.out.println("[Tunnely] UDP proxy for " + serviceName + " stopped");
    }
}
