/*
 * A form for changing an already shared world's details and sending a local world folder as its
 * new content. The form starts from the existing WorldInfo. Update validates the text fields, then
 * a background thread builds a WorldUploadRequest and calls WorldManager.updateWorld, with
 * progress and the result posted back to the client thread. After a success it waits two seconds
 * and returns to the parent, skipping a WorldUpdateScreen parent in favour of that screen's own
 * parent.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.WorldUploadRequest;

public class WorldEditScreen extends class_437 {
    private final class_437 parent;
    private final WorldInfo existingWorld;
    /**
     * Folder name of the local world sent as the new content; render shows it and the request
     * carries it.
     */
    private final String selectedLocalWorld;
    private final WorldManager worldManager;
    
    // Form fields (metadata)
    private class_342 nameBox;
    private class_342 descriptionBox;
    private class_342 tagsBox;
    private class_342 minecraftVersionBox;
    /**
     * Starts as the stored type, which may not appear in WORLD_TYPES; the type button replaces it
     * with a listed value.
     */
    private String worldType;
    private boolean isPublic;
    /**
     * Starts ON for every new screen and is not read from the existing world.
     */
    private boolean pruneChunks = true;
    
    // State
    private String statusMessage = "";
    /**
     * Set while an update is in flight. It blocks repeat submissions and allows the progress bar
     * to show.
     */
    private boolean updating = false;
    private int uploadProgress = 0;
    
    private static final String[] WORLD_TYPES = {
        "Survival", "Creative", "Adventure", "Hardcore", "Skyblock", "Modded"
    };
    /**
     * Position of worldType in WORLD_TYPES, or 0 when the stored type isn't listed.
     */
    private int worldTypeIndex = 0;
    
    public WorldEditScreen(class_437 parent, WorldInfo existingWorld, String selectedLocalWorld) {
        super(class_2561.method_43470("Edit World Metadata"));
        this.parent = parent;
        this.existingWorld = existingWorld;
        this.selectedLocalWorld = selectedLocalWorld;
        this.worldManager = new WorldManager();
        
        // Initialize with existing values
        this.worldType = existingWorld.getWorldType();
        this.isPublic = existingWorld.isPublic();
        
        // Set initial world type index
        for (int i = 0; i < WORLD_TYPES.length; i++) {
            if (WORLD_TYPES[i].equals(worldType)) {
                worldTypeIndex = i;
                break;
            }
        }
    }
    
    /**
     * The boxes are refilled from existingWorld each time this runs, so a rebuild brings back the
     * stored values rather than the edited text.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        // These layout numbers are repeated in render, which draws each label 10 px above its box,
        // so both places must change together.
        int startY = 50;
        int fieldWidth = 300;
        
        // World Name field (pre-filled)
        nameBox = new class_342(this.field_22793, centerX - fieldWidth / 2, startY, fieldWidth, 20, class_2561.method_43470("World Name"));
        // Length limits: name 100, description 500, tags 200 and version 20 characters.
        nameBox.method_1880(100);
        nameBox.method_1852(existingWorld.getName());
        method_37063(nameBox);
        
        // Description field (pre-filled)
        descriptionBox = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + 40, fieldWidth, 20, class_2561.method_43470("Description"));
        descriptionBox.method_1880(500);
        descriptionBox.method_1852(existingWorld.getDescription());
        method_37063(descriptionBox);
        
        // Tags field (pre-filled, comma separated)
        tagsBox = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + 80, fieldWidth, 20, class_2561.method_43470("Tags"));
        tagsBox.method_1880(200);
        // Joined with ", " so the split in updateWorld reads the same tags back.
        tagsBox.method_1852(String.join(", ", existingWorld.getTags()));
        method_37063(tagsBox);
        
        // Minecraft Version field (pre-filled)
        minecraftVersionBox = new class_342(this.field_22793, centerX - fieldWidth / 2, startY + 120, fieldWidth, 20, class_2561.method_43470("Minecraft Version"));
        minecraftVersionBox.method_1880(20);
        minecraftVersionBox.method_1852(existingWorld.getMinecraftVersion());
        method_37063(minecraftVersionBox);
        
        // World Type selector
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Type: " + worldType),
            button -> {
                // The modulo wraps from the last type back to the first.
                worldTypeIndex = (worldTypeIndex + 1) % WORLD_TYPES.length;
                worldType = WORLD_TYPES[worldTypeIndex];
                button.method_25355(class_2561.method_43470("Type: " + worldType));
            }
        ).method_46434(centerX - fieldWidth / 2, startY + 160, fieldWidth / 2 - 5, 20).method_46431());
        
        // Public/Private toggle
        method_37063(class_4185.method_46430(
            class_2561.method_43470(isPublic ? "Public" : "Private"),
            button -> {
                isPublic = !isPublic;
                button.method_25355(class_2561.method_43470(isPublic ? "Public" : "Private"));
            }
        ).method_46434(centerX + 5, startY + 160, fieldWidth / 2 - 5, 20).method_46431());
        
        // Prune chunks toggle
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Prune: " + (pruneChunks ? "ON" : "OFF")),
            button -> {
                pruneChunks = !pruneChunks;
                button.method_25355(class_2561.method_43470("Prune: " + (pruneChunks ? "ON" : "OFF")));
            }
        ).method_46434(centerX - fieldWidth / 2, startY + 190, fieldWidth, 20).method_46431());
        
        // Bottom buttons
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Update World"),
            button -> updateWorld()
        ).method_46434(centerX - 105, this.field_22790 - 30, 100, 20).method_46431());
        
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Cancel"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX + 10, this.field_22790 - 30, 100, 20).method_46431());
    }
    
    /**
     * Checks name, description and version in that order and stops at the first empty one; tags
     * may be empty. The updating flag is set before the thread starts, and each path of the thread
     * clears it on the client thread.
     */
    private void updateWorld() {
        if (updating) return;
        
        // Validate inputs
        String name = nameBox.method_1882().trim();
        if (name.isEmpty()) {
            statusMessage = "§cWorld name cannot be empty";
            return;
        }
        
        String description = descriptionBox.method_1882().trim();
        if (description.isEmpty()) {
            statusMessage = "§cDescription cannot be empty";
            return;
        }
        
        String version = minecraftVersionBox.method_1882().trim();
        if (version.isEmpty()) {
            statusMessage = "§cMinecraft version cannot be empty";
            return;
        }
        
        updating = true;
        statusMessage = "Preparing update...";
        uploadProgress = 0;
        
        new Thread(() -> {
            try {
                // Parse tags
                String tagsInput = tagsBox.method_1882().trim();
                List<String> tags = new ArrayList<>();
                if (!tagsInput.isEmpty()) {
                    // Splits on commas along with any whitespace around them, so "a , b,c" becomes
                    // [a, b, c]. The list from Arrays.asList is fixed-size.
                    tags = Arrays.asList(tagsInput.split("\\s*,\\s*"));
                }
                
                // Create upload request
                WorldUploadRequest request = new WorldUploadRequest();
                request.setWorldFolderName(selectedLocalWorld);
                request.setWorldName(name);
                request.setDescription(description);
                request.setMinecraftVersion(version);
                request.setWorldType(worldType);
                request.setTags(tags);
                request.setPublic(isPublic);
                request.setPruneUninhabitedChunks(pruneChunks);
                
                // Set progress callback
                request.setProgressCallback((percentage, currentFile) -> {
                    // The callback may run off the client thread, so its values are posted to the
                    // client thread before the fields change.
                    this.field_22787.execute(() -> {
                        uploadProgress = percentage;
                        statusMessage = "Updating... " + percentage + "%";
                    });
                });
                
                // Update world
                WorldManager.UploadResult result = worldManager.updateWorld(existingWorld.getId(), request);
                
                this.field_22787.execute(() -> {
                    updating = false;
                    
                    if (result.isSuccess()) {
                        statusMessage = "§a✓ World updated successfully!";
                        
                        // Wait a bit then return to the previous screen
                        new Thread(() -> {
                            try {
                                // A two-second pause leaves the success message on screen before
                                // the screen changes.
                                Thread.sleep(2000);
                                this.field_22787.execute(() -> {
                                    // Only if the player is still here
                                    if (this.field_22787.field_1755 != this) return;
                                    // A WorldUpdateScreen parent is passed over in favour of its
                                    // own parent; any other parent is shown directly.
                                    this.field_22787.method_1507(parent instanceof WorldUpdateScreen ? 
                                        ((WorldUpdateScreen) parent).getParent() : parent);
                                });
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                        }).start();
                    } else {
                        statusMessage = "§c✗ " + result.getMessage();
                    }
                });
                
            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    updating = false;
                    statusMessage = "§cUpdate failed: " + e.getMessage();
                });
            }
        }).start();
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        // Title
        graphics.method_25300(this.field_22793, "Update: " + existingWorld.getName(), this.field_22789 / 2, 15, 0xFFFFFF);
        graphics.method_25300(this.field_22793, "§7Edit metadata and upload new world file", this.field_22789 / 2, 30, 0xAAAAAA);
        
        int centerX = this.field_22789 / 2;
        int startY = 50;
        int fieldWidth = 300;
        
        // Field labels
        graphics.method_25303(this.field_22793, "World Name:", centerX - fieldWidth / 2, startY - 10, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Description:", centerX - fieldWidth / 2, startY + 30, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Tags (comma separated):", centerX - fieldWidth / 2, startY + 70, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Minecraft Version:", centerX - fieldWidth / 2, startY + 110, 0xFFFFFF);
        
        // Local world info
        graphics.method_25300(this.field_22793, "§7Local world: §b" + selectedLocalWorld, this.field_22789 / 2, startY + 220, 0xAAAAAA);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, startY + 240, 0xFFFFFF);
        }
        
        // Progress bar
        if (updating && uploadProgress > 0) {
            int barWidth = 300;
            int barX = this.field_22789 / 2 - barWidth / 2;
            int barY = startY + 260;
            
            graphics.method_25294(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            graphics.method_25294(barX, barY, barX + (barWidth * uploadProgress / 100), barY + 10, 0x8000AAFF);
            graphics.method_25294(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.method_25294(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }
        
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * Closing returns to the immediate parent, without the WorldUpdateScreen skip used after a
     * successful update.
     */
    @Override
    public void method_25419() {
        this.field_22787.method_1507(parent);
    }
    
    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
