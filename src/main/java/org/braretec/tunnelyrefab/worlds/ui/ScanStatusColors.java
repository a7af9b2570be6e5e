package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Colours for a world's security state, the same palette as the scan statistics.
 */
public class ScanStatusColors {
    public static final int CLEAN = 0xFF33FF33;
    public static final int PENDING = 0xFFFFCC33;
    public static final int SCANNING = 0xFFFFCC33;
    public static final int FAILED = 0xFFFF9933;
    public static final int INFECTED = 0xFFFF3333;

    /**
     * Colour for the world's scan status; a clean world with a reported threat takes the threat's colour.
     */
    public static int getStatusColor(WorldInfo world) {
        if (world.isQuarantined()) {
            return INFECTED;
        }
        switch (world.getScanStatus()) {
            case "clean":
                return getThreatColor(world.getThreatLevel());
            case "infected":
                return INFECTED;
            case "failed":
                return FAILED;
            case "scanning":
                return SCANNING;
            default:
                return PENDING;
        }
    }

    /**
     * Colour for a threat level (none, low, medium, high, critical).
     */
    public static int getThreatColor(String threatLevel) {
        if (threatLevel == null) {
            return CLEAN;
        }
        switch (threatLevel) {
            case "critical":
            case "high":
                return INFECTED;
            case "medium":
                return FAILED;
            case "low":
                return PENDING;
            default:
                return CLEAN;
        }
    }
}
