/*
 * Holds one world listing as Gson maps it from JSON, with snake_case keys bound to fields through
 * @SerializedName, and derives display text from it. Getters replace missing values with defaults
 * such as "Unknown", "survival", "pending" or an empty list. The untyped scan_result value is
 * converted on demand into ScanResultDetails. The scan helpers build on each other: getThreatLevel
 * parses the details, isHighThreat tests that level, and the formatted status methods add the
 * threat level for infected or quarantined worlds.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a world
 */
public class WorldInfo {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("author_id")
    private String authorId;

    @SerializedName("author_username")
    private String authorUsername;

    @SerializedName("file_url")
    private String fileUrl;

    /**
     * A primitive, so it reads 0 when the key is absent; uncompressedSize is a boxed Long and
     * stays null instead.
     */
    @SerializedName("file_size")
    private long fileSize;  // Bytes

    @SerializedName("uncompressed_size")
    private Long uncompressedSize;  // Bytes

    @SerializedName("minecraft_version")
    private String minecraftVersion;

    @SerializedName("world_type")
    private String worldType;

    /**
     * Starts as an empty list, but deserialization or direct field access can still leave it null,
     * so the getter and setter both guard against that.
     */
    @SerializedName("tags")
    private List<String> tags = new ArrayList<>();

    @SerializedName("download_count")
    private int downloadCount;

    @SerializedName("rating_avg")
    private double ratingAvg;

    @SerializedName("rating_count")
    private int ratingCount;

    @SerializedName("is_public")
    private boolean isPublic;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_featured")
    private boolean isFeatured;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("screenshot_url")
    private String screenshotUrl;

    @SerializedName("scan_status")
    private String scanStatus;  // pending, scanning, clean, infected, failed

    @SerializedName("is_quarantined")
    private boolean isQuarantined;

    @SerializedName("scan_started_at")
    private String scanStartedAt;

    @SerializedName("scan_completed_at")
    private String scanCompletedAt;

    /**
     * Gson fills an untyped Object field with generic maps, lists and primitives;
     * getScanResultDetails turns that structure into a typed object.
     */
    @SerializedName("scan_result")
    private Object scanResult;  // Raw JSON object

    // Constructors
    public WorldInfo() {
    }

    /**
     * Sets only the four given fields; every other field keeps its default.
     */
    public WorldInfo(String id, String name, String description, String authorUsername) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.authorUsername = authorUsername;
    }

    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /**
     * Get description - clean multiline text to single line
     */
    public String getDescription() {
        // A null description yields "" here and in getRawDescription, never null.
        if (description == null) return "";

        // Replace newlines and carriage returns with spaces to make it single-line
        return description.replaceAll("\\r\\n|\\r|\\n", " ").trim();
    }

    public void setDescription(String description) { this.description = description; }

    /**
     * Get raw description
     */
    public String getRawDescription() {
        return description != null ? description : "";
    }

    public String getAuthorId() { return authorId; }
    public void setAuthorId(String authorId) { this.authorId = authorId; }

    /**
     * This getter and the version and world type getters return a default label when the field is
     * null, so callers can display them without null checks.
     */
    public String getAuthorUsername() { return authorUsername != null ? authorUsername : "Unknown"; }
    public void setAuthorUsername(String authorUsername) { this.authorUsername = authorUsername; }

    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getFormattedFileSize() {
        return WorldScannerUtil.formatSize(fileSize);
    }

    public Long getUncompressedSize() { return uncompressedSize; }
    public void setUncompressedSize(Long uncompressedSize) { this.uncompressedSize = uncompressedSize; }

    public String getMinecraftVersion() { return minecraftVersion != null ? minecraftVersion : "Unknown"; }
    public void setMinecraftVersion(String minecraftVersion) { this.minecraftVersion = minecraftVersion; }

    public String getWorldType() { return worldType != null ? worldType : "survival"; }
    public void setWorldType(String worldType) { this.worldType = worldType; }

    /**
     * The fallback list is new on each call and is not stored, so items added to it are lost.
     */
    public List<String> getTags() { return tags != null ? tags : new ArrayList<>(); }
    public void setTags(List<String> tags) { this.tags = tags != null ? tags : new ArrayList<>(); }

    public int getDownloadCount() { return downloadCount; }
    public void setDownloadCount(int downloadCount) { this.downloadCount = downloadCount; }

    public String getFormattedDownloadCount() {
        // Values are shortened to one decimal with a suffix: 1500 gives "1.5k", 2,345,678 gives
        // "2.3M", and 999 stays "999".
        if (downloadCount >= 1_000_000) {
            return String.format("%.1fM", downloadCount / 1_000_000.0);
        } else if (downloadCount >= 1_000) {
            return String.format("%.1fk", downloadCount / 1_000.0);
        }
        return String.valueOf(downloadCount);
    }

    public double getRatingAvg() { return ratingAvg; }
    public void setRatingAvg(double ratingAvg) { this.ratingAvg = ratingAvg; }

    public int getRatingCount() { return ratingCount; }
    public void setRatingCount(int ratingCount) { this.ratingCount = ratingCount; }

    public String getFormattedRating() {
        if (ratingCount == 0) return "No ratings";
        // A star glyph, the average to one decimal and the count; an average of 4.26 from 12
        // ratings shows as "⭐4.3 (12)".
        return String.format("\u2b50%.1f (%d)", ratingAvg, ratingCount);
    }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean aPublic) { isPublic = aPublic; }

    public boolean isVerified() { return isVerified; }
    public void setVerified(boolean verified) { isVerified = verified; }

    public boolean isFeatured() { return isFeatured; }
    public void setFeatured(boolean featured) { isFeatured = featured; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public String getScreenshotUrl() { return screenshotUrl; }
    public void setScreenshotUrl(String screenshotUrl) { this.screenshotUrl = screenshotUrl; }

    public boolean hasScreenshot() { return screenshotUrl != null && !screenshotUrl.isEmpty(); }

    public String getFormattedCreatedAt() {
        if (createdAt == null) return "Unknown";
        try {
            // Instant.parse expects an ISO-8601 instant; any parse failure or other exception
            // yields "Unknown".
            Instant instant = Instant.parse(createdAt);
            // Integer division truncates to whole days, and each bucket truncates again. For
            // example, 47 hours gives 1 and "Yesterday", 20 days gives "2 weeks ago", 45 days
            // gives "1 months ago" and 400 days gives "1 years ago".
            long daysAgo = (System.currentTimeMillis() - instant.toEpochMilli()) / (1000 * 60 * 60 * 24);
            if (daysAgo == 0) return "Today";
            if (daysAgo == 1) return "Yesterday";
            if (daysAgo < 7) return daysAgo + " days ago";
            if (daysAgo < 30) return (daysAgo / 7) + " weeks ago";
            if (daysAgo < 365) return (daysAgo / 30) + " months ago";
            return (daysAgo / 365) + " years ago";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    // Scan status getters/setters
    public String getScanStatus() { return scanStatus != null ? scanStatus : "pending"; }
    public void setScanStatus(String scanStatus) { this.scanStatus = scanStatus; }

    public boolean isQuarantined() { return isQuarantined; }
    public void setQuarantined(boolean quarantined) { isQuarantined = quarantined; }

    public String getScanStartedAt() { return scanStartedAt; }
    public void setScanStartedAt(String scanStartedAt) { this.scanStartedAt = scanStartedAt; }

    public String getScanCompletedAt() { return scanCompletedAt; }
    public void setScanCompletedAt(String scanCompletedAt) { this.scanCompletedAt = scanCompletedAt; }

    public Object getScanResult() { return scanResult; }
    public void setScanResult(Object scanResult) { this.scanResult = scanResult; }

    /**
     * Get parsed scan result details
     */
    public ScanResultDetails getScanResultDetails() {
        if (scanResult == null) {
            return null;
        }
        try {
            // Convert the raw object to JSON string, then parse to ScanResultDetails
            Gson gson = new Gson();
            String json = gson.toJson(scanResult);
            // Serializing the generic structure back to JSON and parsing it again maps it onto the
            // typed class. A null field or any conversion failure returns null, so callers must
            // handle null.
            return gson.fromJson(json, ScanResultDetails.class);
        } catch (Exception e) {
            System.err.println("[WorldInfo] Failed to parse scan result: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get threat level from scan result
     */
    public String getThreatLevel() {
        ScanResultDetails details = getScanResultDetails();
        // A missing or unparseable scan result counts as threat level "none".
        return details != null ? details.getThreatLevel() : "none";
    }

    /**
     * Check if world has high threat level or is critical
     */
    public boolean isHighThreat() {
        String level = getThreatLevel();
        return "high".equals(level) || "critical".equals(level);
    }

    /**
     * Get formatted scan status for display
     */
    public String getFormattedScanStatus() {
        String status = getScanStatus();
        // Status strings not listed here fall through to the pending label.
        switch (status) {
            case "clean":
                return "\u2713 Clean";
            case "scanning":
                return "\u23f3 Scanning...";
            case "infected":
                return "\u26a0 Quarantined";
            case "failed":
                return "\u274c Scan Failed";
            case "pending":
            default:
                return "\u23f1 Pending Scan";
        }
    }

    /**
     * Get formatted scan status with threat level for infected worlds
     */
    public String getFormattedScanStatusWithThreat() {
        String baseStatus = getFormattedScanStatus();

        // The threat level is appended when the status is "infected" or the quarantine flag is
        // set, and only if the scan result parses. Otherwise the plain label is returned.
        if ("infected".equals(getScanStatus()) || isQuarantined) {
            ScanResultDetails details = getScanResultDetails();
            if (details != null) {
                return baseStatus + " [" + details.getFormattedThreatLevel() + "]";
            }
        }

        return baseStatus;
    }

    /**
     * Check if world is safe to download
     */
    public boolean isSafeToDownload() {
        // Reads the raw field rather than getScanStatus, so a missing status is not safe. Only
        // "clean" without quarantine returns true.
        return "clean".equals(scanStatus) && !isQuarantined;
    }

    /**
     * Check if world is currently being scanned
     */
    public boolean isScanning() {
        return "scanning".equals(scanStatus);
    }

    /**
     * Check if world scan is pending
     */
    public boolean isScanPending() {
        // Treats a missing status as pending, matching the default that getScanStatus returns.
        return "pending".equals(scanStatus) || scanStatus == null;
    }
}
