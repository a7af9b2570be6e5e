/*
 * Lets the player pick one folder under saves as the new data for an already uploaded world, then
 * hands that choice to WorldEditScreen. Initialization adds the Update and Cancel buttons and
 * reads the folder list. Rendering, clicking and scrolling share the same layout numbers so that a
 * click lands on the row drawn under it: a list band from y 100 to height minus 50, 400-pixel-wide
 * rows and a 40-pixel row pitch. The choice is kept only in selectedWorld and the status line, and
 * this screen sends nothing itself.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen for selecting a local world to update an existing uploaded build
 * This preserves stats (ratings, comments, downloads) while updating the world data
 */
public class WorldUpdateScreen extends class_437 {
    /**
     * Cancel and closing both return to this screen. WorldEditScreen is given this screen rather
     * than parent, so backing out of the editor comes back here.
     */
    private final class_437 parent;
    private final WorldInfo existingWorld;
    private final WorldManager worldManager;

    /**
     * Folder names under saves, in sorted order. The list stays empty when the folder is missing,
     * so nothing is drawn and no row can be clicked.
     */
    private List<String> localWorlds = new ArrayList<>();
    private int scrollOffset = 0;
    /**
     * Row pitch: each row draws a 35-pixel box plus a 5-pixel gap that neither highlights nor
     * accepts clicks.
     */
    private final int WORLD_ENTRY_HEIGHT = 40;
    /**
     * Upper bound for scrollOffset. It is recomputed only after the folder list loads
     * successfully.
     */
    private int maxScrollOffset = 0;

    private String selectedWorld = null;
    private String statusMessage = "";
    private boolean updating = false;
    private int uploadProgress = 0;

    public WorldUpdateScreen(class_437 parent, WorldInfo existingWorld) {
        super(class_2561.method_43470("Update World"));
        this.parent = parent;
        this.existingWorld = existingWorld;
        this.worldManager = new WorldManager();
    }

    public class_437 getParent() {
        return parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;

        // Update button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Update World"),
            (button) -> updateWorld()
        ).method_46434(centerX - 105, this.field_22790 - 30, 100, 20).method_46431());

        // Cancel button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Cancel"),
            (button) -> this.field_22787.method_1507(parent)
        ).method_46434(centerX + 10, this.field_22790 - 30, 100, 20).method_46431());

        // Runs again every time initialization reruns, so the list shows the saves folder as it is
        // at that moment.
        loadLocalWorlds();
    }

    private void loadLocalWorlds() {
        try {
            // This is a relative path, so it resolves against the process working directory.
            Path savesDir = Paths.get("saves");

            if (Files.exists(savesDir) && Files.isDirectory(savesDir)) {
                try (Stream<Path> entries = Files.list(savesDir)) {
                    // Plain files are dropped and names are sorted alphabetically, so the row
                    // order is the same each time the screen opens.
                    localWorlds = entries
                        .filter(Files::isDirectory)
                        .map(path -> path.getFileName().toString())
                        .sorted()
                        .collect(Collectors.toList());
                }

                // Reached only when the listing succeeds; after an error the previous list and
                // bound stay in place.
                updateMaxScroll();
            }
        } catch (IOException e) {
            statusMessage = "§cFailed to load worlds: " + e.getMessage();
        }
    }

    private void updateWorld() {
        // selectedWorld stays null until a row is clicked, so without a choice the button only
        // sets a message.
        if (selectedWorld == null) {
            statusMessage = "§cPlease select a world first";
            return;
        }

        // Continue in WorldEditScreen with the selected local world
        this.field_22787.method_1507(new WorldEditScreen(this, existingWorld, selectedWorld));
    }

    private void updateMaxScroll() {
        // Example: with a 480-pixel-high screen and 10 worlds, content is 400 and visible is 300,
        // so the bound is 100. With 7 worlds the content is 280, which fits, so the bound clamps
        // to 0.
        int visibleHeight = this.field_22790 - 180;
        int contentHeight = localWorlds.size() * WORLD_ENTRY_HEIGHT;
        this.maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);

        // Title
        graphics.method_25300(this.field_22793,
            "Update: " + existingWorld.getName(),
            this.field_22789 / 2, 15, 0xFFFFFF);

        // Instructions
        graphics.method_25300(this.field_22793,
            "§7Select a local world to replace the uploaded version",
            this.field_22789 / 2, 35, 0xAAAAAA);
        graphics.method_25300(this.field_22793,
            "§7This will keep ratings, comments, and download count",
            this.field_22789 / 2, 48, 0xAAAAAA);

        // Status
        if (!statusMessage.isEmpty()) {
            graphics.method_25300(this.field_22793,
                statusMessage,
                this.field_22789 / 2, 65, 0xFFFFFF);
        }

        // Progress bar
        if (updating && uploadProgress > 0) {
            int barWidth = 300;
            int barX = this.field_22789 / 2 - barWidth / 2;
            int barY = 80;

            graphics.method_25294(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            int progressWidth = (barWidth * uploadProgress) / 100;
            graphics.method_25294(barX, barY, barX + progressWidth, barY + 10, 0x8000AAFF);
            graphics.method_25294(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.method_25294(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }

        // World list
        if (!updating) {
            renderWorldList(graphics, mouseX, mouseY);
        }

        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderWorldList(class_332 graphics, int mouseX, int mouseY) {
        int startY = 100;
        int endY = this.field_22790 - 50;
        int centerX = this.field_22789 / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;

        // Drawing is limited to the band from startY to endY, so rows scrolled partly past either
        // edge are cut off. The call after the loop ends that limit.
        graphics.method_44379(0, startY, this.field_22789, endY);

        int yOffset = startY - scrollOffset;
        for (int i = 0; i < localWorlds.size(); i++) {
            String worldName = localWorlds.get(i);
            // Row i starts at 100 + 40*i - scrollOffset. For example, with scrollOffset 60, row 2
            // starts at y 120.
            int entryY = yOffset + i * WORLD_ENTRY_HEIGHT;

            // Rows lying entirely above or below the band are skipped.
            if (entryY + WORLD_ENTRY_HEIGHT < startY || entryY > endY) {
                continue;
            }

            renderWorldEntry(graphics, worldName, entryX, entryY, entryWidth, mouseX, mouseY);
        }

        graphics.method_44380();
    }

    private void renderWorldEntry(class_332 graphics, String worldName, int x, int y, int width, int mouseX, int mouseY) {
        boolean isSelected = worldName.equals(selectedWorld);
        // The hover area matches the drawn 35-pixel box, not the full 40-pixel pitch.
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                         mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;

        // Background
        int bgColor = isSelected ? 0x80005588 : (hovered ? 0x80404040 : 0x80202020);
        // The selected colour wins over the hover colour, so a selected row keeps its colour under
        // the pointer.
        graphics.method_25294(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);

        // Borders
        graphics.method_25294(x, y, x + width, y + 1, 0xFF404040);
        graphics.method_25294(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);

        // World name
        String displayName = isSelected ? "§b✓ " + worldName : worldName;
        graphics.method_25303(this.field_22793, displayName, x + 5, y + 10, 0xFFFFFF);

        // Path
        graphics.method_25303(this.field_22793, "§7saves/" + worldName, x + 5, y + 22, 0x888888);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only a left-button click (button 0) can pick a row.
        if (button == 0 && !updating) {
            int startY = 100;
            int endY = this.field_22790 - 50;
            int centerX = this.field_22789 / 2;
            int entryWidth = 400;
            int entryX = centerX - entryWidth / 2;

            // These bounds repeat the ones renderWorldList uses, so a click outside the visible
            // band never selects a row that is scrolled out of view.
            if (mouseX >= entryX && mouseX <= entryX + entryWidth &&
                mouseY >= startY && mouseY <= endY) {

                int yOffset = startY - scrollOffset;
                for (int i = 0; i < localWorlds.size(); i++) {
                    int entryY = yOffset + i * WORLD_ENTRY_HEIGHT;

                    // A click in the 5-pixel gap between rows matches no row and falls through to
                    // the default handling.
                    if (mouseY >= entryY && mouseY <= entryY + WORLD_ENTRY_HEIGHT - 5) {
                        selectedWorld = localWorlds.get(i);
                        statusMessage = "§aSelected: " + selectedWorld;
                        return true;
                    }
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        if (!updating) {
            // A delta of 1 lowers scrollOffset by 20. Starting from 90 with a bound of 100, a
            // delta of -1 gives 110, which clamps to 100.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(delta * 20)));
            return true;
        }

        return super.method_25401(mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Goes straight to parent, the same as Cancel.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
