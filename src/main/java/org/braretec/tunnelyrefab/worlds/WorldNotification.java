/*
 * Maps a notification row from JSON through Gson. The text and severity getters return defaults
 * when a field is missing, and read is the only field with a setter, so it can be marked read
 * locally.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

/**
 * A notification about one of the player's worlds (a row of world_notifications), e.g. a finished scan
 */
public class WorldNotification {
    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("world_id")
    private String worldId;

    @SerializedName("severity")
    private String severity;  // info, warning, critical

    @SerializedName("read")
    private boolean read;

    @SerializedName("created_at")
    private String createdAt;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title != null ? title : ""; }
    public String getMessage() { return message != null ? message : ""; }
    public String getWorldId() { return worldId; }
    /**
     * A missing severity counts as "info", so it never matches a "critical" check.
     */
    public String getSeverity() { return severity != null ? severity : "info"; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public String getCreatedAt() { return createdAt; }
}
