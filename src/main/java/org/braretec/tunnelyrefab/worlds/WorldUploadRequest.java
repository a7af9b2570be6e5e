/*
 * Collects the player's upload choices and starts them from defaults: an empty description,
 * survival type, public, and pruning on. validate is then run over the collected values, and the
 * progress callback is carried with the request.
 */
package org.braretec.tunnelyrefab.worlds;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player chose for uploading (or re-uploading) a world
 */
public class WorldUploadRequest {
    public static final int MAX_NAME_LENGTH = 100;
    public static final int MAX_DESCRIPTION_LENGTH = 500;
    public static final int MAX_TAGS = 5;

    private String worldFolderName;
    private String worldName;
    private String description = "";
    private String minecraftVersion;
    private String worldType = "survival";
    private List<String> tags = new ArrayList<>();
    private boolean isPublic = true;
    private boolean pruneUninhabitedChunks = true;
    private CompressionProgressCallback progressCallback;

    /**
     * @return null when the request can be uploaded, otherwise the reason it can't
     */
    public String validate() {
        // The checks run in order and the first failure is returned, so a request that has neither
        // a folder nor a name reports only the missing folder.
        if (worldFolderName == null || worldFolderName.isBlank()) {
            return "No world folder selected";
        }
        if (worldName == null || worldName.isBlank()) {
            return "World name is required";
        }
        // The length is measured on the untrimmed string in UTF-16 units, so surrounding spaces
        // count: 100 characters pass, 101 fail.
        if (worldName.length() > MAX_NAME_LENGTH) {
            return "World name is too long (max " + MAX_NAME_LENGTH + " characters)";
        }
        // A null description passes, because setDescription accepts null; only its length is
        // limited.
        if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
            return "Description is too long (max " + MAX_DESCRIPTION_LENGTH + " characters)";
        }
        // tags is never null because setTags replaces null with an empty list. getTags returns the
        // stored list itself, so tags added through it are counted here; only the number of tags
        // is checked, not their content or duplicates.
        if (tags.size() > MAX_TAGS) {
            return "Too many tags (max " + MAX_TAGS + ")";
        }
        return null;
    }

    public String getWorldFolderName() { return worldFolderName; }
    public void setWorldFolderName(String worldFolderName) { this.worldFolderName = worldFolderName; }

    public String getWorldName() { return worldName; }
    public void setWorldName(String worldName) { this.worldName = worldName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getMinecraftVersion() { return minecraftVersion; }
    public void setMinecraftVersion(String minecraftVersion) { this.minecraftVersion = minecraftVersion; }

    public String getWorldType() { return worldType; }
    public void setWorldType(String worldType) { this.worldType = worldType; }

    public List<String> getTags() { return tags; }
    /**
     * A null list becomes an empty one, which keeps validate's size check from throwing.
     */
    public void setTags(List<String> tags) { this.tags = tags != null ? tags : new ArrayList<>(); }

    public boolean isPublic() { return isPublic; }
    public void setPublic(boolean aPublic) { isPublic = aPublic; }

    public boolean isPruneUninhabitedChunks() { return pruneUninhabitedChunks; }
    public void setPruneUninhabitedChunks(boolean prune) { this.pruneUninhabitedChunks = prune; }

    public CompressionProgressCallback getProgressCallback() { return progressCallback; }
    public void setProgressCallback(CompressionProgressCallback progressCallback) { this.progressCallback = progressCallback; }
}
