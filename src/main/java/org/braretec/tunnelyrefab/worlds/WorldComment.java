/*
 * Maps a comment row from JSON through Gson and supplies display-ready values: a username and text
 * that are never null, and the posting time as a relative age.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.annotations.SerializedName;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A comment on a community world (a row of world_comments)
 */
public class WorldComment {
    @SerializedName("id")
    private String id;

    @SerializedName("world_id")
    private String worldId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("username")
    private String username;

    @SerializedName("comment")
    private String comment;

    @SerializedName("is_edited")
    private boolean isEdited;

    @SerializedName("created_at")
    private String createdAt;

    public String getId() { return id; }
    public String getWorldId() { return worldId; }
    public String getUserId() { return userId; }
    /**
     * A null username shows as "Unknown" and a null comment as an empty string, so callers can
     * display either without checking.
     */
    public String getUsername() { return username != null ? username : "Unknown"; }
    public String getComment() { return comment != null ? comment : ""; }
    public boolean isEdited() { return isEdited; }
    public String getCreatedAt() { return createdAt; }

    /**
     * Time since the comment was posted, e.g. "5m ago"
     */
    public String getFormattedTime() {
        if (createdAt == null) return "";
        try {
            // Any string that Instant.parse rejects throws, and the catch turns that into an empty
            // string.
            Instant posted = Instant.parse(createdAt);
            // The age is clamped at zero, so a posting time ahead of the local clock reads "just
            // now" instead of a negative age.
            long seconds = Math.max(0, Duration.between(posted, Instant.now()).getSeconds());
            if (seconds < 60) return "just now";
            // Integer division truncates: 150 seconds gives "2m ago", and 7199 seconds gives "1h
            // ago".
            if (seconds < 3600) return (seconds / 60) + "m ago";
            if (seconds < 86400) return (seconds / 3600) + "h ago";
            if (seconds < 30 * 86400) return (seconds / 86400) + "d ago";
            // From 30 days on (2,592,000 seconds), the calendar date in the system time zone is
            // shown in ISO yyyy-MM-dd form.
            return LocalDate.ofInstant(posted, ZoneId.systemDefault()).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
