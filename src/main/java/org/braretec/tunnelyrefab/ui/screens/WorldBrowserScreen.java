/*
 * Browses public community worlds page by page or by search, drawing each world as a painted entry
 * with a thumbnail, badges and two clickable areas. Loading and searching run on background
 * threads and apply their results through execute. The loading flag stops overlapping requests and
 * hides Download while set. Clicks use shared hover state: renderWorldEntry records hoveredWorld
 * and hoveredButton while drawing, and method_25402 acts on what was last recorded. Downloads pass
 * DownloadProtection first, which may show a WarningPopupScreen before DownloadProgressScreen
 * opens.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.ImageLoader;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.DownloadProtection;
import org.braretec.tunnelyrefab.worlds.ui.WorldBadge;

public class WorldBrowserScreen extends class_437 {
    private final class_437 parent;
    private final WorldManager worldManager;

    // UI Elements
    private class_342 searchBox;

    // Data
    private List<WorldInfo> worlds = new ArrayList<>();
    /**
     * Pixels the list is shifted up, kept between 0 and maxScrollOffset by method_25401.
     */
    private int scrollOffset = 0;
    /**
     * Each entry takes 85 pixels: 80 of painted box and a 5-pixel gap below it.
     */
    private final int WORLD_ENTRY_HEIGHT = 85;
    private int maxScrollOffset = 0;
    private int currentPage = 0;
    /**
     * Also the page stride: page 2 asks listPublicWorlds for 20 worlds at offset 40.
     */
    private final int WORLDS_PER_PAGE = 20;
    /**
     * True while a list or search request is running; it blocks new requests, page changes and
     * downloads, and hides the Download areas.
     */
    private boolean loading = false;
    private String statusMessage = "";

    // Track which buttons are being hovered
    private WorldInfo hoveredWorld = null;
    /**
     * Set during rendering and cleared on every frame and every mouse move; a click only acts
     * while both fields are non-null.
     */
    private String hoveredButton = null; // "details" or "download"

    public WorldBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Community Worlds"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // The search box spans center-150 to center+100, and the search button spans center+105 to
        // center+150.
        int centerX = this.field_22789 / 2;

        // Search box
        searchBox = new class_342(
                this.field_22793,
                centerX - 150,
                35,
                250,
                20,
                class_2561.method_43470("Search")
        );
        searchBox.method_1880(100);
        searchBox.method_47404(class_2561.method_43470("Search worlds..."));
        // The bottom row holds four 90-wide buttons starting at center-205, each 95 further right,
        // leaving 5-pixel gaps.
        this.method_37063(searchBox);

        // Search button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("🔍"),
                button -> performSearch()
        ).method_46434(centerX + 105, 35, 45, 20).method_46431());

        // Previous page button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("◀ Previous"),
                button -> previousPage()
        ).method_46434(centerX - 155, this.field_22790 - 55, 75, 20).method_46431());

        // Next page button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Next ▶"),
                button -> nextPage()
        ).method_46434(centerX + 80, this.field_22790 - 55, 75, 20).method_46431());

        // Upload button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Upload World"),
                button -> this.field_22787.method_1507(new WorldUploadScreen(this))
        ).method_46434(centerX - 205, this.field_22790 - 30, 90, 20).method_46431());

        // My Worlds button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("My Worlds"),
                button -> this.field_22787.method_1507(new MyWorldsScreen(this))
        ).method_46434(centerX - 110, this.field_22790 - 30, 90, 20).method_46431());

        // Paused Downloads button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⏸ Downloads"),
                button -> this.field_22787.method_1507(new PausedDownloadsScreen(this))
        ).method_46434(centerX - 15, this.field_22790 - 30, 90, 20).method_46431());

        // Back button
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> this.field_22787.method_1507(parent)
        ).method_46434(centerX + 80, this.field_22790 - 30, 90, 20).method_46431());

        // Load initial worlds
        loadWorlds();
    }

    /**
     * Each run of method_25426 calls this, and it returns at once while another request is
     * running.
     */
    private void loadWorlds() {
        if (loading) return;

        loading = true;
        statusMessage = "Loading worlds...";

        new Thread(() -> {
            try {
                // currentPage is read when the thread runs, and the offset is currentPage times
                // WORLDS_PER_PAGE.
                List<WorldInfo> loadedWorlds = worldManager.listPublicWorlds(
                        WORLDS_PER_PAGE,
                        currentPage * WORLDS_PER_PAGE
                );

                this.field_22787.execute(() -> {
                    // The loaded page replaces the list and scrolling resets to the top; on
                    // failure the old list stays and only the status changes.
                    worlds = loadedWorlds;
                    scrollOffset = 0;
                    updateMaxScroll();
                    loading = false;

                    if (worlds.isEmpty()) {
                        statusMessage = "No worlds found";
                    } else {
                        statusMessage = "Loaded " + worlds.size() + " worlds";
                    }
                });
            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    statusMessage = "§cFailed to load worlds: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }

    /**
     * An empty query reloads the current public page instead of searching, and that check runs
     * before the loading guard.
     */
    private void performSearch() {
        String query = searchBox.method_1882().trim();

        if (query.isEmpty()) {
            loadWorlds();
            return;
        }

        if (loading) return;

        loading = true;
        statusMessage = "Searching...";

        new Thread(() -> {
            try {
                List<WorldInfo> searchResults = worldManager.searchWorlds(query);

                this.field_22787.execute(() -> {
                    worlds = searchResults;
                    scrollOffset = 0;
                    // Search results are shown as page 1 and reset scrolling, like a fresh load.
                    currentPage = 0;
                    updateMaxScroll();
                    loading = false;

                    if (worlds.isEmpty()) {
                        statusMessage = "§cNo worlds found for: " + query;
                    } else {
                        statusMessage = "Found " + worlds.size() + " worlds";
                    }
                });
            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    statusMessage = "§cSearch failed: " + e.getMessage();
                    loading = false;
                });
            }
        }).start();
    }

    /**
     * The safety check picks one of three paths: blocked, warning or direct download.
     */
    private void downloadWorld(WorldInfo world) {
        // Prevent double-clicks during loading
        if (loading) return;

        // Check download safety
        DownloadProtection.DownloadCheckResult check = DownloadProtection.checkDownloadSafety(world);

        // Blocked worlds get a red popup with no callback, so both OK and Back return here and
        // nothing is downloaded.
        if (check.isBlocked()) {
            // Show blocked dialog
            this.field_22787.method_1507(new WarningPopupScreen(
                    this,
                    this,
                    check.getTitle(),
                    check.getMessage(),
                    0xFF5555, // Red for errors
                    null
            ));
            return;
        }

        // On a warning, OK first returns to this screen and then runs proceedWithDownload, so the
        // progress screen opened by the callback is the one left showing.
        if (check.isWarning()) {
            // Show warning dialog with continue option
            this.field_22787.method_1507(new WarningPopupScreen(
                    this,
                    this,
                    check.getTitle(),
                    check.getMessage(),
                    0xFFAA00, // Orange for warnings
                    () -> proceedWithDownload(world)
            ));
            return;
        }

        // No warnings - proceed directly
        proceedWithDownload(world);
    }

    /**
     * Proceeds with the actual download after safety checks pass.
     */
    private void proceedWithDownload(WorldInfo world) {
        // Open the download progress screen
        this.field_22787.method_1507(new DownloadProgressScreen(this, world));
    }

    private void viewWorldDetails(WorldInfo world) {
        this.field_22787.method_1507(new WorldDetailsScreen(this, world));
    }

    /**
     * Page 0 is the floor, so Previous does nothing on the first page or during a load.
     */
    private void previousPage() {
        if (!loading && currentPage > 0) {
            currentPage--;
            loadWorlds();
        }
    }

    private void nextPage() {
        // Only go to next page if current page is full and no load is running
        if (!loading && worlds.size() >= WORLDS_PER_PAGE) {
            currentPage++;
            loadWorlds();
        }
    }

    /**
     * With a 400-high screen the visible height is 270, so 10 worlds (850 pixels) give a maximum
     * offset of 580; a list that fits gives 0.
     */
    private void updateMaxScroll() {
        int visibleHeight = this.field_22790 - 130;
        int contentHeight = worlds.size() * WORLD_ENTRY_HEIGHT;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTicks) {
        // The list is drawn before super so the widgets sit above it, and the page label after
        // super sits above both.
        this.method_25420(context);

        // Draw title
        context.method_25300(
                this.field_22793,
                "🌍 Community Worlds",
                this.field_22789 / 2,
                15,
                0xFFFFFF
        );

        // Draw status message
        if (!statusMessage.isEmpty()) {
            context.method_25300(
                    this.field_22793,
                    statusMessage,
                    this.field_22789 / 2,
                    60,
                    0xAAAAAA
            );
        }

        // Draw world list
        renderWorldList(context, mouseX, mouseY);

        // Render widgets
        super.method_25394(context, mouseX, mouseY, partialTicks);

        // Page indicator
        if (!worlds.isEmpty()) {
            String pageInfo = "Page " + (currentPage + 1);
            context.method_25300(
                    this.field_22793,
                    pageInfo,
                    this.field_22789 / 2,
                    this.field_22790 - 45,
                    0xAAAAAA
            );
        }
    }

    /**
     * Entries are clipped to the band from y 75 to 60 above the bottom; method_25402 uses the same
     * band.
     */
    private void renderWorldList(class_332 context, int mouseX, int mouseY) {
        int startY = 75;
        int endY = this.field_22790 - 60;
        int centerX = this.field_22789 / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;

        // Scissor area for scrolling
        context.method_44379(0, startY, this.field_22789, endY);

        // Entry i starts at startY + i*85 - scrollOffset.
        int yOffset = startY - scrollOffset;

        // The entries drawn below set what is hovered in this frame
        hoveredWorld = null;
        hoveredButton = null;
        for (int i = 0; i < worlds.size(); i++) {
            WorldInfo world = worlds.get(i);
            int entryY = yOffset + i * WORLD_ENTRY_HEIGHT;

            // Skip if not visible
            if (entryY + WORLD_ENTRY_HEIGHT < startY || entryY > endY) continue;

            renderWorldEntry(context, world, entryX, entryY, entryWidth, mouseX, mouseY);
        }

        context.method_44380();
    }

    private void renderWorldEntry(class_332 context, WorldInfo world, int x, int y, int width, int mouseX, int mouseY) {
        // Background
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                mouseY >= y && mouseY <= y + WORLD_ENTRY_HEIGHT - 5;

        int bgColor = hovered ? 0x80404040 : 0x80202020;
        context.method_25294(x, y, x + width, y + WORLD_ENTRY_HEIGHT - 5, bgColor);

        // Border
        context.method_25294(x, y, x + width, y + 1, 0xFF404040);
        context.method_25294(x, y + WORLD_ENTRY_HEIGHT - 5, x + width, y + WORLD_ENTRY_HEIGHT - 4, 0xFF404040);

        // Thumbnail
        int thumbnailSize = 64;
        int thumbnailX = x + 5;
        int thumbnailY = y + 5;

        if (world.hasScreenshot()) {
            class_2960 screenshot = ImageLoader.loadImage(world.getScreenshotUrl());
            // Resets the shader color to opaque white before the thumbnail is drawn at 64x64.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            context.method_25290(
                    screenshot,
                    thumbnailX, thumbnailY,
                    0.0f, 0.0f,
                    thumbnailSize, thumbnailSize,
                    thumbnailSize, thumbnailSize
            );
        } else {
            // Draw placeholder
            context.method_25294(thumbnailX, thumbnailY, thumbnailX + thumbnailSize, thumbnailY + thumbnailSize, 0xFF404040);
            context.method_25300(
                    this.field_22793,
                    "No",
                    thumbnailX + thumbnailSize / 2,
                    thumbnailY + 20,
                    0x888888
            );
            context.method_25300(
                    this.field_22793,
                    "Image",
                    thumbnailX + thumbnailSize / 2,
                    thumbnailY + 32,
                    0x888888
            );
        }

        // World info
        int textX = thumbnailX + thumbnailSize + 10;

        // Title with verified/featured badges
        String nameText = world.getName();
        // The verified mark is added first and the star is put in front of it, so a world with
        // both shows "⭐ ✓ name".
        if (world.isVerified()) {
            nameText = "✓ " + nameText;
        }
        if (world.isFeatured()) {
            nameText = "⭐ " + nameText;
        }
        context.method_25303(this.field_22793, nameText, textX, y + 5, 0xFFFFFF);

        // Author, rating, and downloads
        String authorLine = "§7by " + world.getAuthorUsername() + " | " +
                world.getFormattedRating() + " | " +
                "📥 " + world.getFormattedDownloadCount();
        context.method_25303(this.field_22793, authorLine, textX, y + 18, 0xAAAAAA);

        // World details
        String detailsLine = "§7" + world.getWorldType() + " | " +
                world.getMinecraftVersion() + " | " +
                "💾 " + world.getFormattedFileSize();
        context.method_25303(this.field_22793, detailsLine, textX, y + 31, 0xAAAAAA);

        // Description preview
        String desc = world.getDescription();
        // Longer descriptions keep 42 characters plus "...", so a 50-character text is shown as 45
        // characters.
        if (desc.length() > 45) {
            desc = desc.substring(0, 42) + "...";
        }
        context.method_25303(this.field_22793, "§7" + desc, textX, y + 44, 0x888888);

        // Security badge
        WorldBadge.BadgeInfo securityBadge = WorldBadge.getSecurityBadge(world);
        // A null badge draws nothing; otherwise a 70x16 box is drawn 75 pixels from the entry's
        // right edge.
        if (securityBadge != null) {
            // Draw badge background
            int badgeX = x + width - 75;
            int badgeY = y + 5;
            int badgeWidth = 70;
            int badgeHeight = 16;

            context.method_25294(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, securityBadge.backgroundColor);

            // Draw badge text (centered)
            context.method_25300(
                    this.field_22793,
                    securityBadge.text,
                    badgeX + badgeWidth / 2,
                    badgeY + 4,
                    securityBadge.textColor
            );
        }

        // Action buttons with click detection
        int buttonY = y + 58;
        int buttonWidth = 80;
        int buttonHeight = 18;
        int buttonSpacing = 85;

        // View Details button
        boolean viewDetailsHovered = isMouseOverButton(mouseX, mouseY, x + 5, buttonY, buttonWidth, buttonHeight);
        if (viewDetailsHovered) {
            context.method_25294(x + 5, buttonY, x + 5 + buttonWidth, buttonY + buttonHeight, 0x80FFFFFF);
            hoveredWorld = world;
            hoveredButton = "details";
        } else {
            context.method_25294(x + 5, buttonY, x + 5 + buttonWidth, buttonY + buttonHeight, 0x80808080);
        }
        context.method_25300(
                this.field_22793,
                "View Details",
                x + 5 + buttonWidth / 2,
                buttonY + 5,
                0xFFFFFF
        );

        // Download button
        if (!loading) {
            // Download is tested after View Details, so at the shared edge x+85 it overwrites the
            // hover and wins the click.
            boolean downloadHovered = isMouseOverButton(mouseX, mouseY, x + buttonSpacing, buttonY, buttonWidth, buttonHeight);
            if (downloadHovered) {
                context.method_25294(x + buttonSpacing, buttonY, x + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x8000FF00); // Green
                hoveredWorld = world;
                hoveredButton = "download";
            } else {
                context.method_25294(x + buttonSpacing, buttonY, x + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80008000);
            }
            context.method_25300(
                    this.field_22793,
                    "⬇ Download",
                    x + buttonSpacing + buttonWidth / 2,
                    buttonY + 5,
                    0xFFFFFF
            );
        }
    }

    // Handle mouse clicks on world buttons
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Entry buttons scrolled out of the visible list area must not take clicks
        boolean insideList = mouseY >= 75 && mouseY <= this.field_22790 - 60;
        // Only left clicks inside the list band use the recorded hover; anything else goes to the
        // widgets through super.
        if (button == 0 && insideList) { // Left click
            if (hoveredWorld != null && hoveredButton != null) {
                if (hoveredButton.equals("details")) {
                    viewWorldDetails(hoveredWorld);
                    return true;
                } else if (hoveredButton.equals("download")) {
                    downloadWorld(hoveredWorld);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    // Track hover state
    @Override
    public void method_16014(double mouseX, double mouseY) {
        // A mouse move clears the hover until the next frame records it again, so a click in
        // between falls through to super.
        hoveredWorld = null;
        hoveredButton = null;
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Both edges count as inside, so a button 80 wide is hit across 81 pixel columns.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int buttonX, int buttonY, int buttonWidth, int buttonHeight) {
        return mouseX >= buttonX && mouseX <= buttonX + buttonWidth &&
                mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Each scroll unit moves 20 pixels, and a positive amount moves toward the top: an offset
        // of 10 with amount 1 becomes -10 and is clamped to 0.
        scrollOffset -= (int) (amount * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Search on Enter
        if (searchBox.method_25370() && keyCode == 257) { // Enter key
            performSearch();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25432() {
        super.method_25432();
    }
}
