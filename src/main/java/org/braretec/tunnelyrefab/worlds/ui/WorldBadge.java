/*
 * Chooses the browser's security badge from a world's quarantine flag, scan status and threat
 * level; every badge has white text and differs only in label and background.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * The security badge shown on a world in the browser (70x16 pixels).
 */
public class WorldBadge {

    /**
     * Badge for the world's scan state, or null when there is no world.
     */
    public static BadgeInfo getSecurityBadge(WorldInfo world) {
        if (world == null) {
            return null;
        }
        // Blocking is checked before the status: quarantine, an infected status or a high threat
        // all give the red Blocked badge.
        if (world.isQuarantined() || "infected".equals(world.getScanStatus()) || world.isHighThreat()) {
            return new BadgeInfo("\u26a0 Blocked", 0xFF802020, 0xFFFFFFFF);
        }
        switch (world.getScanStatus()) {
            case "clean":
                String level = world.getThreatLevel();
                // A clean scan with a low or medium level gives Caution; any other level,
                // including null or none, reads Safe.
                if ("low".equals(level) || "medium".equals(level)) {
                    return new BadgeInfo("\u26a0 Caution", 0xFF805010, 0xFFFFFFFF);
                }
                return new BadgeInfo("\u2713 Safe", 0xFF206020, 0xFFFFFFFF);
            case "scanning":
                return new BadgeInfo("\u23f3 Scanning", 0xFF806010, 0xFFFFFFFF);
            case "failed":
                return new BadgeInfo("\u274c Failed", 0xFF604020, 0xFFFFFFFF);
            // Any status not matched above, such as pending or an unknown value, shows Pending.
            default:
                return new BadgeInfo("\u23f1 Pending", 0xFF505050, 0xFFFFFFFF);
        }
    }

    /**
     * Badge text and colours (ARGB).
     */
    public static class BadgeInfo {
        public final String text;
        public final int backgroundColor;
        public final int textColor;

        public BadgeInfo(String text, int backgroundColor, int textColor) {
            this.text = text;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }
    }
}
