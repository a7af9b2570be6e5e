package org.braretec.tunnelyrefab;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Common entry point of the mod, called by the platform initializer.
 */
public final class Tunnelyrefab {
    public static void init() {
        TunnelConfig.getInstance();
        System.out.println("[Tunnely] Tunnely loaded");
    }
}
