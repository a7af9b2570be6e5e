/*
 * Turns a JSON statistics string into counts of worlds by scan state and presents them in three
 * ways: as a multi-line text block, as label/value/colour items for display, and as completion,
 * safety and threat rates. Every count comes from parse, which fills the fields once; the class
 * has no setters. Every percentage is computed against totalWorlds, and a zero total gets its own
 * result instead of a division.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Container for scan statistics data.
 */
public class ScanStatistics {
    
    /**
     * Denominator for every percentage and rate below; zero is handled separately in each of them.
     */
    private int totalWorlds;
    private int pendingScans;
    private int scanning;
    private int clean;
    private int infected;
    private int failed;
    private int quarantined;
    /**
     * Kept as the raw JSON text without any date parsing; null when the key is missing or
     * unreadable.
     */
    private String lastUpdated;
    
    /**
     * Parse statistics from JSON.
     * 
     * @param statsJson JSON string
     * @return ScanStatistics object, or null if parsing failed
     */
    public static ScanStatistics parse(String statsJson) {
        // Empty input returns null before Gson is called, the same result a parse failure gives.
        if (statsJson == null || statsJson.isEmpty()) {
            return null;
        }
        
        try {
            Gson gson = new Gson();
            // Malformed JSON or a non-object value throws here and is caught below. Input that
            // Gson reads as JSON null leaves json null; the helpers then catch the failing lookup
            // and return their defaults.
            JsonObject json = gson.fromJson(statsJson, JsonObject.class);
            
            ScanStatistics stats = new ScanStatistics();
            // A missing or non-numeric key becomes 0 rather than failing the whole parse, so one
            // bad field still yields a usable object.
            stats.totalWorlds = getInt(json, "total_worlds");
            stats.pendingScans = getInt(json, "pending_scans");
            stats.scanning = getInt(json, "scanning");
            stats.clean = getInt(json, "clean");
            stats.infected = getInt(json, "infected");
            stats.failed = getInt(json, "failed");
            stats.quarantined = getInt(json, "quarantined");
            stats.lastUpdated = getString(json, "last_updated");
            
            return stats;
            
        } catch (Exception e) {
            // Callers only see the null return; the message goes to standard error.
            System.err.println("[ScanStatistics] Failed to parse: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Get formatted statistics for display.
     * 
     * @return Formatted multi-line string
     */
    public String getFormatted() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Scan Statistics ===\n\n");
        sb.append("Total Worlds: ").append(totalWorlds).append("\n");
        sb.append("\nScan Status:\n");
        // Each status line shows the count and its share of totalWorlds as computed by
        // getPercentage.
        sb.append("  ✓ Clean: ").append(clean).append(" (").append(getPercentage(clean)).append("%)\n");
        sb.append("  ⏱ Pending: ").append(pendingScans).append(" (").append(getPercentage(pendingScans)).append("%)\n");
        sb.append("  ⏳ Scanning: ").append(scanning).append(" (").append(getPercentage(scanning)).append("%)\n");
        sb.append("  ⚠ Infected: ").append(infected).append(" (").append(getPercentage(infected)).append("%)\n");
        sb.append("  ❌ Failed: ").append(failed).append(" (").append(getPercentage(failed)).append("%)\n");
        sb.append("\nQuarantined: ").append(quarantined).append("\n");
        
        // The line is left out entirely when no timestamp was parsed.
        if (lastUpdated != null) {
            sb.append("\nLast Updated: ").append(lastUpdated);
        }
        
        return sb.toString();
    }
    
    /**
     * Get statistics as formatted items.
     * 
     * @return Array of label-value pairs
     */
    public StatItem[] getItems() {
        // Items follow a fixed order with the same labels as getFormatted. Total Worlds uses a
        // literal colour, and Quarantined reuses the infected colour.
        return new StatItem[] {
            new StatItem("Total Worlds", String.valueOf(totalWorlds), 0xFFFFFFFF),
            new StatItem("Clean", String.valueOf(clean) + " (" + getPercentage(clean) + "%)", ScanStatusColors.CLEAN),
            new StatItem("Pending", String.valueOf(pendingScans) + " (" + getPercentage(pendingScans) + "%)", ScanStatusColors.PENDING),
            new StatItem("Scanning", String.valueOf(scanning) + " (" + getPercentage(scanning) + "%)", ScanStatusColors.SCANNING),
            new StatItem("Infected", String.valueOf(infected) + " (" + getPercentage(infected) + "%)", ScanStatusColors.INFECTED),
            new StatItem("Failed", String.valueOf(failed) + " (" + getPercentage(failed) + "%)", ScanStatusColors.FAILED),
            new StatItem("Quarantined", String.valueOf(quarantined), ScanStatusColors.INFECTED)
        };
    }
    
    /**
     * Get percentage for a count.
     */
    private String getPercentage(int count) {
        // With a zero total this returns "0", not "0.0", so the text differs in shape from the
        // normal case.
        if (totalWorlds == 0) {
            return "0";
        }
        // For example, 3 clean of 8 total gives 37.5, formatted as "37.5". String.format uses the
        // default locale, so the decimal separator can vary.
        double pct = (count * 100.0) / totalWorlds;
        return String.format("%.1f", pct);
    }
    
    /**
     * Get int value from JSON, defaulting to 0.
     */
    private static int getInt(JsonObject json, String key) {
        try {
            // A missing key gives 0. A value that getAsInt cannot convert throws and is also
            // mapped to 0 by the catch.
            return json.has(key) ? json.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Get string value from JSON, null if missing.
     */
    private static String getString(JsonObject json, String key) {
        try {
            // Same rules as getInt, but a missing or unreadable value yields null.
            return json.has(key) ? json.get(key).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    // Getters
    
    public int getTotalWorlds() {
        return totalWorlds;
    }
    
    public int getPendingScans() {
        return pendingScans;
    }
    
    public int getScanning() {
        return scanning;
    }
    
    public int getClean() {
        return clean;
    }
    
    public int getInfected() {
        return infected;
    }
    
    public int getFailed() {
        return failed;
    }
    
    public int getQuarantined() {
        return quarantined;
    }
    
    public String getLastUpdated() {
        return lastUpdated;
    }
    
    /**
     * Get completion rate (scanned / total).
     * 
     * @return Percentage of worlds that have been scanned
     */
    public double getCompletionRate() {
        // An empty set counts as fully scanned.
        if (totalWorlds == 0) {
            return 100.0;
        }
        int incomplete = pendingScans + scanning;
        // Worlds that are pending or scanning count as incomplete. For example, a total of 10 with
        // 2 pending and 1 scanning gives (10 - 3) * 100 / 10 = 70.0.
        return ((totalWorlds - incomplete) * 100.0) / totalWorlds;
    }
    
    /**
     * Get safety rate (clean / total).
     * 
     * @return Percentage of worlds that are clean
     */
    public double getSafetyRate() {
        if (totalWorlds == 0) {
            // Returns 100.0 on zero worlds, matching getCompletionRate, while getThreatRate
            // returns 0.0.
            return 100.0;
        }
        // Only clean worlds count here; failed, pending and scanning worlds lower the rate.
        return (clean * 100.0) / totalWorlds;
    }
    
    /**
     * Get threat rate (infected / total).
     * 
     * @return Percentage of worlds that are infected
     */
    public double getThreatRate() {
        if (totalWorlds == 0) {
            return 0.0;
        }
        // For example, 1 infected of 4 gives 25.0.
        return (infected * 100.0) / totalWorlds;
    }
    
    /**
     * Statistics item (label, value, color).
     */
    public static class StatItem {
        /**
         * Immutable display entry; value already contains any percentage suffix.
         */
        public final String label;
        public final String value;
        public final int color;
        
        public StatItem(String label, String value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }
}
