package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.ScanResultDetails;
import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Text, icon and actions for a world's scan status in the owner's world list.
 */
public class ScanStatusRenderer {

    /**
     * Status text; with the threat level when asked and the scan reported one.
     */
    public static String getStatusText(WorldInfo world, boolean withThreat) {
        if (!withThreat) {
            return world.getFormattedScanStatus();
        }
        String text = world.getFormattedScanStatusWithThreat();
        ScanResultDetails details = world.getScanResultDetails();
        // WorldInfo adds the threat only for infected or quarantined worlds
        boolean threatShown = "infected".equals(world.getScanStatus()) || world.isQuarantined();
        if (!threatShown && details != null && !"none".equals(details.getThreatLevel())) {
            text += " [" + details.getFormattedThreatLevel() + "]";
        }
        return text;
    }

    /**
     * Icon put before the status: a lock for a quarantined world, a warning for a reported threat,
     * otherwise empty.
     */
    public static String getWarningIcon(WorldInfo world) {
        if (world.isQuarantined() || "infected".equals(world.getScanStatus())) {
            return "\ud83d\udd12";
        }
        if (!"none".equals(world.getThreatLevel())) {
            return "\u26a0";
        }
        return "";
    }

    /**
     * A new scan can be asked for unless one is running.
     */
    public static boolean shouldShowRescanButton(WorldInfo world) {
        return !world.isScanning();
    }

    /**
     * The report is there once a scan has given a result, and always for a quarantined world.
     */
    public static boolean shouldShowReportButton(WorldInfo world) {
        return world.isQuarantined() || world.getScanResult() != null;
    }
}
