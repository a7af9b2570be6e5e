/*
 * Collects details for one folder under saves, checks it with WorldScannerUtil and sends it
 * through WorldManager.uploadWorld. When WorldManager reports no session, initialization shows
 * only login and back buttons. Otherwise it builds the form, fills the name from the selected
 * folder and starts a scan. Scanning and uploading each run on their own thread and hand their
 * results back through the client's execute queue, so screen fields are written only on the main
 * thread. An upload needs a finished scan of the selected folder with no blocked files; cycling to
 * another folder clears that result and rebuilds the form.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.WorldScannerUtil;
import org.braretec.tunnelyrefab.worlds.WorldUploadRequest;

/**
 * Screen for uploading a local Minecraft world
 */
public class WorldUploadScreen extends class_437 {
    private final class_437 parent;
    private final WorldManager worldManager;

    // UI components
    private class_342 nameBox;
    /**
     * The three description lines are joined with newlines into one description when the upload
     * starts.
     */
    private class_342 descBox1;
    private class_342 descBox2;
    private class_342 descBox3;
    private class_342 versionBox;
    private class_342 tagBox;

    // State
    private List<String> availableWorlds = new ArrayList<>();
    /**
     * Index into availableWorlds. It is a screen field, so it survives the form rebuild that
     * cycleWorld triggers.
     */
    private int selectedWorldIndex = 0;
    /**
     * Always one of the four values that cycleWorldType steps through, and sent as is.
     */
    private String worldType = "survival";
    private boolean isPublic = true;
    private boolean pruneChunks = true;
    /**
     * Holds lowercase, distinct entries, at most five of them. Like the other screen fields, it
     * survives form rebuilds.
     */
    private List<String> tags = new ArrayList<>();
    /**
     * Null until a scan of the current folder finishes, and reset on every folder change.
     * uploadWorld refuses to run while it is null.
     */
    private WorldScannerUtil.ScanResult scanResult = null;
    /**
     * Stops a second scan thread from starting while one is running.
     */
    private boolean scanning = false;
    private boolean uploading = false;
    private String statusMessage = "";
    private int statusColor = 0xAAAAAA;
    private int uploadProgress = 0;

    public WorldUploadScreen(class_437 parent) {
        super(class_2561.method_43470("Upload World"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Without a session only the two navigation buttons are added and the form fields stay
        // null. Rendering never reads those fields, so it still works.
        if (!worldManager.isAuthenticated()) {
            statusMessage = "§cYou must be logged in to upload worlds";
            statusColor = 0xFF5555;

            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Go to Login"),
                (button) -> this.field_22787.method_1507(new LoginScreen(parent))
            ).method_46434(this.field_22789 / 2 - 75, this.field_22790 / 2, 150, 20).method_46431());

            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                (button) -> this.field_22787.method_1507(parent)
            ).method_46434(this.field_22789 / 2 - 50, this.field_22790 / 2 + 30, 100, 20).method_46431());

            return;
        }

        int centerX = this.field_22789 / 2;
        int leftX = centerX - 150; // Align with the list boxes (300px wide, centered)

        // Load available worlds
        loadAvailableWorlds();

        // World selector button - aligned with list box
        String worldLabel = availableWorlds.isEmpty() ? "No worlds found" :
                           (selectedWorldIndex < availableWorlds.size() ?
                           availableWorlds.get(selectedWorldIndex) : "Select world");

        // The label is fixed when the button is built, which is why cycleWorld rebuilds the whole
        // form to show the new name.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(worldLabel),
            (button) -> cycleWorld()
        ).method_46434(leftX, 35, 300, 20).method_46431());

        // Name input - aligned with list box
        nameBox = new class_342(this.field_22793, leftX, 75, 300, 20, class_2561.method_43470("Name"));
        // The length limits here and on the other boxes cap what can be typed: 100 for the name,
        // 166 per description line, 20 for the version and 30 for a tag.
        nameBox.method_1880(100);
        nameBox.method_47404(class_2561.method_43470("World display name"));
        this.method_37063(nameBox);

        // Description lines
        descBox1 = new class_342(this.field_22793, leftX, 115, 300, 20, class_2561.method_43470("Description 1"));
        descBox1.method_1880(166);
        descBox1.method_47404(class_2561.method_43470("Description line 1"));
        this.method_37063(descBox1);

        descBox2 = new class_342(this.field_22793, leftX, 140, 300, 20, class_2561.method_43470("Description 2"));
        descBox2.method_1880(166);
        descBox2.method_47404(class_2561.method_43470("Description line 2"));
        this.method_37063(descBox2);

        descBox3 = new class_342(this.field_22793, leftX, 165, 300, 20, class_2561.method_43470("Description 3"));
        descBox3.method_1880(166);
        descBox3.method_47404(class_2561.method_43470("Description line 3"));
        this.method_37063(descBox3);

        // Version and type
        versionBox = new class_342(this.field_22793, leftX, 205, 145, 20, class_2561.method_43470("Version"));
        versionBox.method_1880(20);
        // Filled in on every build; cycleWorld saves the typed version around its rebuild and
        // restores it afterwards.
        versionBox.method_1852("1.20.1");
        this.method_37063(versionBox);

        // The button relabels itself after cycling, because worldType is read for the label only
        // when the button is built.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(worldType),
            (button) -> { cycleWorldType(); button.method_25355(class_2561.method_43470(worldType)); }
        ).method_46434(leftX + 155, 205, 145, 20).method_46431());

        // Tag management
        tagBox = new class_342(this.field_22793, leftX, 245, 250, 20, class_2561.method_43470("Tag"));
        tagBox.method_1880(30);
        tagBox.method_47404(class_2561.method_43470("Add tag..."));
        this.method_37063(tagBox);

        // Adding goes through addTag, which clears the box only when the tag is accepted.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("+"),
            (button) -> addTag()
        ).method_46434(leftX + 255, 245, 45, 20).method_46431());

        // Visibility toggle
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(isPublic ? "Public" : "Private"),
            (button) -> { toggleVisibility(); button.method_25355(class_2561.method_43470(isPublic ? "Public" : "Private")); }
        ).method_46434(leftX, 285, 95, 20).method_46431());

        // Prune chunks toggle
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470(pruneChunks ? "Prune: ON" : "Prune: OFF"),
            (button) -> { togglePruneChunks(); button.method_25355(class_2561.method_43470(pruneChunks ? "Prune: ON" : "Prune: OFF")); }
        ).method_46434(leftX + 100, 285, 95, 20).method_46431());

        // Scan button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Scan World"),
            (button) -> scanWorld()
        ).method_46434(leftX + 200, 285, 100, 20).method_46431());

        // Upload button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Upload"),
            (button) -> uploadWorld()
        ).method_46434(centerX - 50, this.field_22790 - 30, 100, 20).method_46431());

        // Cancel button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Cancel"),
            (button) -> this.field_22787.method_1507(parent)
        ).method_46434(centerX + 55, this.field_22790 - 30, 100, 20).method_46431());

        // Initialize fields
        if (!availableWorlds.isEmpty()) {
            // Every build names the upload after the selected folder and starts a scan. This is
            // how a newly cycled folder gets scanned.
            nameBox.method_1852(availableWorlds.get(selectedWorldIndex));
            scanWorld();
        }
    }

    /**
     * Load list of available worlds from saves folder
     */
    private void loadAvailableWorlds() {
        try {
            // Unlike WorldUpdateScreen, the names are not sorted, so they keep the order the
            // directory listing returns. If saves is missing, the list stays empty.
            Path savesDir = Path.of("saves");
            if (Files.exists(savesDir)) {
                try (Stream<Path> entries = Files.list(savesDir)) {
                    availableWorlds = entries
                        .filter(Files::isDirectory)
                        .map(p -> p.getFileName().toString())
                        .collect(Collectors.toList());
                }
            }
        } catch (IOException e) {
            System.err.println("Failed to load worlds: " + e.getMessage());
        }
    }

    /**
     * Cycle through available worlds
     */
    private void cycleWorld() {
        if (availableWorlds.isEmpty()) return;

        // Wraps around: with 3 worlds, index 2 goes back to 0.
        selectedWorldIndex = (selectedWorldIndex + 1) % availableWorlds.size();
        // Cleared before the rebuild so that an upload cannot use the previous folder's verdict
        // while the new scan runs.
        scanResult = null;

        // Refresh UI, keeping the description and version typed so far
        String desc1 = descBox1.method_1882(), desc2 = descBox2.method_1882(), desc3 = descBox3.method_1882(), version = versionBox.method_1882();
        // The rebuild reruns initialization. It reloads the folder list, resets nameBox to the new
        // folder's name and the version to its default, and calls scanWorld. Only the fields
        // restored below keep what was typed.
        this.method_25423(this.field_22787, this.field_22789, this.field_22790);
        descBox1.method_1852(desc1);
        descBox2.method_1852(desc2);
        descBox3.method_1852(desc3);
        versionBox.method_1852(version);
    }

    /**
     * Cycle through world types
     */
    private void cycleWorldType() {
        String[] types = {"survival", "creative", "adventure", "spectator"};
        // An unknown value gives index -1, which becomes 0, so the cycle restarts at survival.
        int currentIndex = Arrays.asList(types).indexOf(worldType);
        worldType = types[(currentIndex + 1) % types.length];
    }

    /**
     * Toggle public/private visibility
     */
    private void toggleVisibility() {
        isPublic = !isPublic;
    }

    /**
     * Toggle whether to prune uninhabited chunks
     */
    private void togglePruneChunks() {
        pruneChunks = !pruneChunks;
    }

    /**
     * Add a tag to the list
     */
    private void addTag() {
        // Example: "  PvP " becomes "pvp". A blank entry, a repeat or a sixth tag is ignored and
        // stays in the box.
        String tag = tagBox.method_1882().trim().toLowerCase();
        if (!tag.isEmpty() && !tags.contains(tag) && tags.size() < 5) {
            tags.add(tag);
            tagBox.method_1852("");
        }
    }

    /**
     * Remove a tag from the list
     */
    private void removeTag(String tag) {
        // Called during rendering when a tag's small x is activated.
        tags.remove(tag);
    }

    /**
     * Scan the selected world for security issues
     */
    private void scanWorld() {
        if (availableWorlds.isEmpty() || selectedWorldIndex >= availableWorlds.size()) {
            statusMessage = "§cNo world selected";
            statusColor = 0xFF5555;
            return;
        }

        // A second request while a scan runs is dropped. The running scan's completion then
        // rechecks the selection and rescans if it changed.
        if (scanning) return;

        scanning = true;
        statusMessage = "Scanning world for security issues...";
        statusColor = 0xFFFF55;

        // The folder name is read here on the main thread, so the worker thread only uses this
        // copy.
        String worldFolder = availableWorlds.get(selectedWorldIndex);

        // The scan runs on a separate thread. Every outcome is handed back through execute, so the
        // screen fields are changed only on the main thread.
        new Thread(() -> {
            try {
                Path worldPath = Path.of("saves").resolve(worldFolder);
                WorldScannerUtil.ScanResult result = WorldScannerUtil.scanWorld(worldPath);

                this.field_22787.execute(() -> {
                    // scanning is cleared before the selection check, so the follow-up scanWorld
                    // call is not turned away by its own guard.
                    scanning = false;
                    // Another world was picked meanwhile: scan that one instead
                    if (!worldFolder.equals(availableWorlds.get(selectedWorldIndex))) { scanWorld(); return; }
                    scanResult = result;

                    if (result.isSafe()) {
                        statusMessage = "§a✓ Scan complete: Safe (" +
                                      result.getFileCount() + " files, " +
                                      result.getFormattedSize() + ")";
                        statusColor = 0x55FF55;
                    } else {
                        statusMessage = "§c✗ Security issues found: " +
                                      result.getBlockedFiles().size() + " blocked files";
                        statusColor = 0xFF5555;
                    }
                });

            } catch (Exception e) {
                // Any exception, including one from WorldScannerUtil, only reports its message and
                // leaves scanResult as it was.
                this.field_22787.execute(() -> {
                    scanning = false;
                    statusMessage = "§cScan failed: " + e.getMessage();
                    statusColor = 0xFF5555;
                });
            }
        }).start();
    }

    /**
     * Upload the selected world
     */
    private void uploadWorld() {
        // Checks run in this order: an upload already running, a folder selected, a scan finished,
        // the scan's verdict, then the name. The first failing check sets the status and stops.
        if (uploading) return;

        if (availableWorlds.isEmpty() || selectedWorldIndex >= availableWorlds.size()) {
            statusMessage = "§cNo world selected";
            statusColor = 0xFF5555;
            return;
        }

        if (scanResult == null) {
            statusMessage = "§cPlease scan the world first";
            statusColor = 0xFF5555;
            return;
        }

        if (!scanResult.isSafe()) {
            statusMessage = "§cWorld has security issues, cannot upload";
            statusColor = 0xFF5555;
            return;
        }

        // Validate inputs
        String worldName = nameBox.method_1882().trim();
        // The name is trimmed, so a name made only of spaces counts as empty.
        if (worldName.isEmpty()) {
            statusMessage = "§cPlease enter a world name";
            statusColor = 0xFF5555;
            return;
        }

        // Start upload
        uploading = true;
        statusMessage = "Preparing upload...";
        uploadProgress = 0;

        // Prepare upload request
        WorldUploadRequest request = new WorldUploadRequest();
        request.setWorldName(worldName);
        request.setWorldFolderName(availableWorlds.get(selectedWorldIndex));
        // The lines are joined with newlines whatever they contain, so three blank boxes send two
        // newlines.
        request.setDescription(descBox1.method_1882() + "\n" + descBox2.method_1882() + "\n" + descBox3.method_1882());
        request.setMinecraftVersion(versionBox.method_1882());
        request.setWorldType(worldType);
        // A copy is sent, so removing tags on this screen while the upload runs does not change
        // the request.
        request.setTags(new ArrayList<>(tags));
        request.setPublic(isPublic);
        request.setPruneUninhabitedChunks(pruneChunks);
        // Each progress report is applied through execute, the same way as scan results, and also
        // rewrites the status line with the percentage.
        request.setProgressCallback((percentage, currentFile) -> {
            // Update progress on main thread
            this.field_22787.execute(() -> {
                uploadProgress = percentage;
                statusMessage = "Uploading... " + percentage + "%";
            });
        });

        // Upload in background thread
        new Thread(() -> {
            try {
                // The result comes from a direct call on this worker thread. A thrown exception
                // skips to the catch below, which clears uploading.
                WorldManager.UploadResult result = worldManager.uploadWorld(request);

                // Back on main thread
                this.field_22787.execute(() -> {
                    uploading = false;

                    if (result.isSuccess()) {
                        statusMessage = "§a✓ " + result.getMessage();
                        statusColor = 0x55FF55;

                        // Return to browser after delay
                        new Thread(() -> {
                            try {
                                Thread.sleep(2000);
                                this.field_22787.execute(() -> {
                                    // Only if the player is still here
                                    if (this.field_22787.field_1755 != this) return;
                                    // WorldBrowserScreen is given the original parent, so this
                                    // screen drops out of the back chain.
                                    this.field_22787.method_1507(
                                        new WorldBrowserScreen(parent)
                                    );
                                });
                            } catch (InterruptedException ignored) {}
                        }).start();
                    } else {
                        statusMessage = "§c✗ " + result.getMessage();
                        statusColor = 0xFF5555;
                    }
                });

            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    uploading = false;
                    statusMessage = "§cUpload failed: " + e.getMessage();
                    statusColor = 0xFF5555;
                });
            }
        }).start();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);

        // Title
        graphics.method_25300(this.field_22793, "📤 Upload World", this.field_22789 / 2, 15, 0xFFFFFF);

        int centerX = this.field_22789 / 2;
        int leftX = centerX - 150; // Align with the 300px wide boxes

        // Labels
        graphics.method_25303(this.field_22793, "Select World:", leftX, 25, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Display Name:", leftX, 65, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Description:", leftX, 105, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "MC Version:", leftX, 195, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Tags:", leftX, 235, 0xFFFFFF);
        graphics.method_25303(this.field_22793, "Visibility:", leftX, 275, 0xFFFFFF);

        // Tags display
        int tagY = 270;
        int tagX = leftX;
        for (String tag : tags) {
            // Tag background
            graphics.method_25294(tagX, tagY, tagX + 60, tagY + 15, 0x80404040);
            graphics.method_25303(this.field_22793, tag, tagX + 3, tagY + 3, 0xFFFFFF);

            // Remove button
            if (mouseX >= tagX + 52 && mouseX <= tagX + 58 &&
                mouseY >= tagY + 2 && mouseY <= tagY + 13) {
                graphics.method_25294(tagX + 52, tagY + 2, tagX + 58, tagY + 13, 0x80FF0000);

                if (this.field_22787.field_1729.method_1608()) {
                    removeTag(tag);
                    // The list changed, so stop iterating over it
                    break;
                }
            }
            graphics.method_25303(this.field_22793, "x", tagX + 53, tagY + 3, 0xFFFFFF);

            tagX += 65;
        }

        // Scan result box
        if (scanResult != null) {
            int boxX = leftX;
            int boxY = 315;
            int boxWidth = 300;
            int boxHeight = 45;

            graphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x80202020);
            graphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF404040);

            if (scanResult.isSafe()) {
                graphics.method_25303(this.field_22793,
                    "§aSize: " + scanResult.getFormattedSize() + " (uncompressed)",
                    boxX + 5, boxY + 5, 0x55FF55);
                graphics.method_25303(this.field_22793,
                    "§aFiles: " + scanResult.getFileCount(),
                    boxX + 5, boxY + 18, 0x55FF55);
                graphics.method_25303(this.field_22793,
                    "§aStatus: ✓ Safe to upload",
                    boxX + 5, boxY + 31, 0x55FF55);
            } else {
                graphics.method_25303(this.field_22793,
                    "§cBlocked files: " + scanResult.getBlockedFiles().size(),
                    boxX + 5, boxY + 5, 0xFF5555);
                graphics.method_25303(this.field_22793,
                    "§cCannot upload - security issues",
                    boxX + 5, boxY + 18, 0xFF5555);

                if (!scanResult.getBlockedFiles().isEmpty()) {
                    String firstBlocked = scanResult.getBlockedFiles().get(0);
                    // Long entries are cut to 37 characters plus "...", 40 characters in total.
                    if (firstBlocked.length() > 40) {
                        firstBlocked = firstBlocked.substring(0, 37) + "...";
                    }
                    graphics.method_25303(this.field_22793,
                        "§c" + firstBlocked,
                        boxX + 5, boxY + 31, 0xFF5555);
                }
            }
        }

        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.method_25300(this.field_22793,
                statusMessage,
                this.field_22789 / 2, this.field_22790 - 45, statusColor);
        }

        // Progress bar
        if (uploading && uploadProgress > 0) {
            int barWidth = 200;
            int barX = this.field_22789 / 2 - barWidth / 2;
            int barY = this.field_22790 - 60;

            graphics.method_25294(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            int progressWidth = (barWidth * uploadProgress) / 100;
            graphics.method_25294(barX, barY, barX + progressWidth, barY + 10, 0x8055FF55);
            graphics.method_25294(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.method_25294(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }

        // Widgets are drawn last, on top of the labels and boxes.
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }
}
