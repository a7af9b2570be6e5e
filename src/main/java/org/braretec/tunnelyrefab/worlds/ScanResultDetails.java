/*
 * Holds a world's scan report, which Gson maps from snake_case JSON keys onto the annotated
 * fields. The getters fill in defaults for missing values, so callers can read the threat level
 * and the lists without checking for null.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The server-side scan's findings for a world (the world's scan_result JSON)
 */
public class ScanResultDetails {
    @SerializedName("threat_level")
    private String threatLevel;  // none, low, medium, high, critical

    /**
     * A count absent from the JSON stays 0, because Gson leaves an unmapped primitive field at its
     * default.
     */
    @SerializedName("files_scanned")
    private int filesScanned;

    @SerializedName("threats_found")
    private int threatsFound;

    @SerializedName("infected_files")
    private List<String> infectedFiles;

    @SerializedName("threats")
    private List<Threat> threats;

    @SerializedName("scanner")
    private String scanner;

    @SerializedName("scan_duration_ms")
    private long scanDurationMs;

    @SerializedName("scanned_at")
    private String scannedAt;

    @SerializedName("error")
    private String error;  // why the scan failed

    /**
     * One finding: a file and why it is a threat
     */
    public static class Threat {
        @SerializedName("file")
        private String file;

        @SerializedName("type")
        private String type;

        @SerializedName("severity")
        private String severity;

        @SerializedName("reason")
        private String reason;

        public String getFile() { return file; }
        public String getType() { return type; }
        public String getSeverity() { return severity; }
        public String getReason() { return reason; }
    }

    /**
     * A missing threat_level reads as "none", so getFormattedThreatLevel never switches on null,
     * which would throw NullPointerException.
     */
    public String getThreatLevel() { return threatLevel != null ? threatLevel : "none"; }

    /**
     * Threat level for display, e.g. "High"
     */
    public String getFormattedThreatLevel() {
        // Matching is exact and lower case: "high" gives "High", but "HIGH" or any unlisted value
        // falls through to "None".
        switch (getThreatLevel()) {
            case "critical": return "Critical";
            case "high": return "High";
            case "medium": return "Medium";
            case "low": return "Low";
            default: return "None";
        }
    }

    public int getFilesScanned() { return filesScanned; }
    public int getThreatsFound() { return threatsFound; }
    /**
     * A missing list yields a new empty list on each call that is never stored, so items added to
     * it are lost; getThreats behaves the same way.
     */
    public List<String> getInfectedFiles() { return infectedFiles != null ? infectedFiles : new ArrayList<>(); }
    public List<Threat> getThreats() { return threats != null ? threats : new ArrayList<>(); }
    public String getScanner() { return scanner; }
    public long getScanDurationMs() { return scanDurationMs; }
    public String getScannedAt() { return scannedAt; }
    public String getError() { return error; }
}
