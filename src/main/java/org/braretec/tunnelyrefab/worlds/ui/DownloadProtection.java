/*
 * Turns a world's scan state into one of three outcomes: allowed, a warning to confirm, or
 * blocked. The conditions are tested in a fixed order and the first match wins. The blocking
 * checks come first, so a quarantined or high threat world is never downgraded to a warning; then
 * come the in-progress, failed and unscanned states, and finally the low or medium threat levels.
 * Each result carries a title and message to show the player.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * Decides whether a world may be downloaded, from its security scan.
 */
public class DownloadProtection {

    /**
     * Check a world before downloading it: quarantined, infected and high threat worlds are
     * blocked; unscanned, failed and low or medium threat worlds ask the player first.
     */
    public static DownloadCheckResult checkDownloadSafety(WorldInfo world) {
        // The level is read once and used both in the high threat message and in the low or medium
        // check.
        String threatLevel = world.getThreatLevel();

        // This test comes before isHighThreat, so a quarantined or infected world gets the
        // quarantine message with its threat suffix.
        if (world.isQuarantined() || "infected".equals(world.getScanStatus())) {
            return DownloadCheckResult.blocked("Download Blocked",
                "\"" + world.getName() + "\" failed the security scan and is quarantined.\n" +
                "It contains files that could harm your computer" + threatSuffix(world) + ".");
        }

        if (world.isHighThreat()) {
            return DownloadCheckResult.blocked("Download Blocked",
                "\"" + world.getName() + "\" was found to be a " + threatLevel + " threat.\n" +
                "It cannot be downloaded.");
        }

        if (world.isScanning()) {
            return DownloadCheckResult.warning("Security Scan In Progress",
                "\"" + world.getName() + "\" is still being scanned for harmful files.\n" +
                "Download it anyway?");
        }

        if ("failed".equals(world.getScanStatus())) {
            return DownloadCheckResult.warning("Security Scan Failed",
                "\"" + world.getName() + "\" could not be scanned for harmful files.\n" +
                "Download it anyway?");
        }

        // This check is reached only when the world is neither scanning nor failed; any other case
        // where isSafeToDownload is false is reported as "Not Yet Scanned".
        if (!world.isSafeToDownload()) {
            return DownloadCheckResult.warning("Not Yet Scanned",
                "\"" + world.getName() + "\" has not been scanned for harmful files yet.\n" +
                "Download it anyway?");
        }

        // The comparison is case-sensitive: only the lower case "low" or "medium" warns, and any
        // other level not caught above is allowed.
        if ("low".equals(threatLevel) || "medium".equals(threatLevel)) {
            return DownloadCheckResult.warning("Potential Risk",
                "The security scan found a " + threatLevel + " risk in \"" + world.getName() + "\".\n" +
                "Download it anyway?");
        }

        return DownloadCheckResult.allowed();
    }

    /**
     * The formatted level is added only when scan details exist; details without a level read
     * "None", because getThreatLevel defaults to "none".
     */
    private static String threatSuffix(WorldInfo world) {
        return world.getScanResultDetails() != null
            ? " (threat level: " + world.getScanResultDetails().getFormattedThreatLevel() + ")"
            : "";
    }

    /**
     * Outcome of a download check: allowed, a warning to confirm, or blocked.
     */
    public static class DownloadCheckResult {
        private final boolean blocked;
        private final boolean warning;
        private final String title;
        private final String message;

        /**
         * The constructor is private, so the three factories are the only way to build a result,
         * and blocked and warning are never both true.
         */
        private DownloadCheckResult(boolean blocked, boolean warning, String title, String message) {
            this.blocked = blocked;
            this.warning = warning;
            this.title = title;
            this.message = message;
        }

        /**
         * The title and message are empty because an allowed result has nothing to show.
         */
        static DownloadCheckResult allowed() {
            return new DownloadCheckResult(false, false, "", "");
        }

        static DownloadCheckResult warning(String title, String message) {
            return new DownloadCheckResult(false, true, title, message);
        }

        static DownloadCheckResult blocked(String title, String message) {
            return new DownloadCheckResult(true, false, title, message);
        }

        public boolean isBlocked() { return blocked; }
        public boolean isWarning() { return warning; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
    }
}
