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

    @SerializedName("files_scanned")
    private int filesScanned;

    @SerializedName("infected_files")
    private List<String> infectedFiles;

    @SerializedName("summary")
    private String summary;

    @SerializedName("error")
    private String error;

    @SerializedName("scanned_at")
    private String scannedAt;

    public String getThreatLevel() { return threatLevel != null ? threatLevel : "none"; }

    /**
     * Threat level for display, e.g. "High"
     */
    public String getFormattedThreatLevel() {
        switch (getThreatLevel()) {
            case "critical": return "Critical";
            case "high": return "High";
            case "medium": return "Medium";
            case "low": return "Low";
            default: return "None";
        }
    }

    public int getFilesScanned() { return filesScanned; }
    public List<String> getInfectedFiles() { return infectedFiles != null ? infectedFiles : new ArrayList<>(); }
    public String getSummary() { return summary; }
    public String getError() { return error; }
    public String getScannedAt() { return scannedAt; }
}
