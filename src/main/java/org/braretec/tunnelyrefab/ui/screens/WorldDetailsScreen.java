/*
 * Shows one shared world's details and lets the player comment on it, rate it and start a
 * download. Each network step (loading comments, loading the player's own rating, posting a
 * comment, sending a rating) runs on its own new thread. Each result is handed back through the
 * client's execute, so screen fields only change on the client thread. A rating change rebuilds
 * the widgets so the star buttons redraw, and every rebuild starts fresh loads. Rendering lays the
 * page out from the scroll offset and recomputes the scroll limit each frame, and the scroll
 * handler clamps to that limit.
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

import org.braretec.tunnelyrefab.worlds.ContentModerator;
import org.braretec.tunnelyrefab.worlds.ImageLoader;
import org.braretec.tunnelyrefab.worlds.WorldComment;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;
import org.braretec.tunnelyrefab.worlds.ui.DownloadProtection;

public class WorldDetailsScreen extends class_437 {
    private final class_437 parent;
    private final WorldInfo world;
    private final WorldManager worldManager;
    private boolean downloading = false;
    private boolean posting = false;
    private String statusMessage = "";
    private int downloadProgress = 0;
    /**
     * The player's own star rating, 0 until the background load returns; init reads it to pick
     * filled or hollow star labels.
     */
    private int userRating = 0;
    
    // Comments system
    private List<WorldComment> comments = new ArrayList<>();
    private class_342 commentBox;
    
    // Scrolling
    private int scrollOffset = 0;
    /**
     * Recomputed by each render from the comment count, so a scroll before the first frame is
     * clamped to 0.
     */
    private int maxScrollOffset = 0;
    /**
     * Pixel height of one comment row. It sets the row spacing, the separator position inside
     * renderComment, the visible-row count and the scroll limit.
     */
    private static final int COMMENT_HEIGHT = 50;
    
    public WorldDetailsScreen(class_437 parent, WorldInfo world) {
        super(class_2561.method_43470("World Details"));
        this.parent = parent;
        this.world = world;
        this.worldManager = new WorldManager();
    }
    
    /**
     * Runs again on every rebuild (rating changes, resize), and each run restarts both the rating
     * and the comment loads.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        // Load rating and comments
        loadUserRating();
        // The list is replaced only when the load thread finishes; until then the previous list,
        // initially empty, is drawn.
        loadComments();
        
        // Comment input box at bottom, keeping what was typed when the screen is rebuilt
        String typed = commentBox == null ? "" : commentBox.method_1882();
        // The box spans centerX-200 to centerX+140 and the Post button spans centerX+145 to
        // centerX+200, which lines both up with the 400-px boxes drawn in render.
        commentBox = new class_342(this.field_22793, centerX - 200, this.field_22790 - 60, 340, 20, class_2561.method_43470("Write a comment..."));
        commentBox.method_1880(500);
        commentBox.method_1852(typed);
        method_37063(commentBox);
        
        // Post comment button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Post"),
            button -> postComment()
        ).method_46434(centerX + 145, this.field_22790 - 60, 55, 20).method_46431());
        
        // Rating buttons
        for (int i = 1; i <= 5; i++) {
            // A copy of the loop counter for the lambda, since Java captures only effectively
            // final locals. With userRating 3, stars 1 to 3 show filled and 4 to 5 hollow; the
            // five 20-px buttons step 25 px from centerX-60 and end at centerX+60.
            int rating = i;
            method_37063(class_4185.method_46430(
                class_2561.method_43470(rating <= userRating ? "★" : "☆"),
                button -> rateWorld(rating)
            ).method_46434(centerX - 60 + (i - 1) * 25, this.field_22790 - 35, 20, 20).method_46431());
        }
        
        // Download button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("⬇ Download"),
            button -> downloadWorld()
        ).method_46434(this.field_22789 - 110, 10, 100, 20).method_46431());
        
        // Back button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("← Back"),
            button -> this.field_22787.method_1507(parent)
        ).method_46434(10, 10, 80, 20).method_46431());
    }
    
    /**
     * Fetches this world's comments off the client thread, passing 20 to getComments. It then
     * swaps the whole list in on the client thread, so render never sees a half-filled list.
     */
    private void loadComments() {
        new Thread(() -> {
            List<WorldComment> loadedComments = worldManager.getComments(world.getId(), 20);
            this.field_22787.execute(() -> {
                comments = loadedComments;
            });
        }).start();
    }
    
    /**
     * The posting flag blocks a second post while one is in flight; it is cleared on the client
     * thread when the result arrives, whether it succeeded or not.
     */
    private void postComment() {
        if (posting) return;
        // Trimmed, so input made only of spaces counts as empty and never reaches the moderator
        // check.
        String commentText = commentBox.method_1882().trim();
        
        if (commentText.isEmpty()) {
            statusMessage = "§cComment cannot be empty";
            return;
        }
        
        // Quick content check
        if (!ContentModerator.quickCheck(commentText)) {
            statusMessage = "§cComment contains inappropriate content";
            return;
        }
        
        statusMessage = "Posting comment...";
        // Set before the thread starts, so a second click during the request returns at the guard
        // above.
        posting = true;
        
        new Thread(() -> {
            WorldManager.CommentResult result = worldManager.postComment(world.getId(), commentText);
            
            this.field_22787.execute(() -> {
                posting = false;
                if (result.isSuccess()) {
                    statusMessage = "§aComment posted successfully!";
                    // Cleared only on success; after a failure the text stays in the box for
                    // another attempt.
                    commentBox.method_1852("");
                    loadComments(); // Reload comments
                } else {
                    statusMessage = "§c" + result.getMessage();
                }
            });
        }).start();
    }
    
    /**
     * Fetches the stored rating and rebuilds only when it differs from the current value. The
     * rebuild calls init, which calls this method again; the second result matches, so the cycle
     * stops after one extra fetch.
     */
    private void loadUserRating() {
        new Thread(() -> {
            int rating = worldManager.getUserRating(world.getId());
            this.field_22787.execute(() -> {
                if (rating != userRating) {
                    userRating = rating;
                    // Reload buttons to show the player's rating
                    this.method_25423(this.field_22787, this.field_22789, this.field_22790);
                }
            });
        }).start();
    }
    
    /**
     * Each click starts its own request, and results apply in the order they come back. On success
     * the local value and the star buttons update; on failure only the status line changes.
     */
    private void rateWorld(int rating) {
        new Thread(() -> {
            boolean success = worldManager.rateWorld(world.getId(), rating);
            this.field_22787.execute(() -> {
                if (success) {
                    userRating = rating;
                    statusMessage = "§aRated " + rating + " stars!";
                    // Reload buttons to show updated rating
                    this.method_25423(this.field_22787, this.field_22789, this.field_22790);
                } else {
                    statusMessage = "§cFailed to rate world";
                }
            });
        }).start();
    }
    
    /**
     * Asks DownloadProtection about this world. A blocked result shows a popup with no continue
     * action, a warning shows one that can continue into the download, and anything else opens the
     * progress screen directly.
     */
    private void downloadWorld() {
        if (downloading) return;
        
        DownloadProtection.DownloadCheckResult check = DownloadProtection.checkDownloadSafety(world);
        
        if (check.isBlocked()) {
            // Show blocked warning
            this.field_22787.method_1507(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFF5555,
                null
            ));
            return;
        }
        
        if (check.isWarning()) {
            // Show warning with confirmation
            this.field_22787.method_1507(new WarningPopupScreen(
                this,
                this,
                check.getTitle(),
                check.getMessage(),
                0xFFAA00,
                this::proceedWithDownload
            ));
            return;
        }
        
        // Safe to download
        proceedWithDownload();
    }
    
    /**
     * The progress screen gets this screen as its parent.
     */
    private void proceedWithDownload() {
        this.field_22787.method_1507(new DownloadProgressScreen(this, world));
    }
    
    /**
     * The page is drawn top to bottom from startY, which the scroll offset moves up. The title,
     * the status line and the widgets keep fixed positions.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        // Title at top
        graphics.method_25300(this.field_22793, "🌍 World Details", this.field_22789 / 2, 15, 0xFFFFFF);
        
        int centerX = this.field_22789 / 2;
        int startY = 40 - scrollOffset;
        
        // Screenshot if available
        if (world.hasScreenshot()) {
            int screenshotWidth = 256;
            int screenshotHeight = 144;
            int screenshotX = centerX - screenshotWidth / 2;
            int screenshotY = startY;
            
            // ImageLoader is called every frame with the URL, and the identifier it returns is
            // drawn at 256x144.
            class_2960 screenshot = ImageLoader.loadImage(world.getScreenshotUrl());
            
            // Draw screenshot with border
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.method_25290(screenshot, screenshotX, screenshotY, 0.0F, 0.0F, screenshotWidth, screenshotHeight, screenshotWidth, screenshotHeight);
            
            // Draw border around screenshot
            graphics.method_25294(screenshotX - 1, screenshotY - 1, screenshotX + screenshotWidth + 1, screenshotY, 0xFFFFFFFF);
            graphics.method_25294(screenshotX - 1, screenshotY + screenshotHeight, screenshotX + screenshotWidth + 1, screenshotY + screenshotHeight + 1, 0xFFFFFFFF);
            graphics.method_25294(screenshotX - 1, screenshotY, screenshotX, screenshotY + screenshotHeight, 0xFFFFFFFF);
            graphics.method_25294(screenshotX + screenshotWidth, screenshotY, screenshotX + screenshotWidth + 1, screenshotY + screenshotHeight, 0xFFFFFFFF);
            
            // The text below starts 15 px under the image; without a screenshot it starts at
            // startY.
            startY += screenshotHeight + 15;
        }
        
        // World name with badges
        String nameText = world.getName();
        if (world.isVerified()) {
            nameText = "✓ " + nameText;
        }
        if (world.isFeatured()) {
            // Applied after the verified mark, so a world with both reads "⭐ ✓ Name".
            nameText = "⭐ " + nameText;
        }
        graphics.method_25300(this.field_22793, nameText, centerX, startY, 0xFFFFFF);
        
        // Author
        graphics.method_25300(this.field_22793, "§7by " + world.getAuthorUsername(), centerX, startY + 15, 0xAAAAAA);
        
        // Rating
        graphics.method_25300(this.field_22793, world.getFormattedRating(), centerX, startY + 30, 0xFFFF55);
        
        // Stats
        String stats1 = "§7📥 " + world.getFormattedDownloadCount() + " downloads | 💾 " + world.getFormattedFileSize();
        graphics.method_25300(this.field_22793, stats1, centerX, startY + 50, 0xAAAAAA);
        
        String stats2 = "§7🎮 Minecraft " + world.getMinecraftVersion() + " | 🏗 " + world.getWorldType();
        graphics.method_25300(this.field_22793, stats2, centerX, startY + 65, 0xAAAAAA);
        
        // Tags
        if (!world.getTags().isEmpty()) {
            // All tags go on one centred line as [a] [b] with no wrapping.
            int tagY = startY + 85;
            graphics.method_25300(this.field_22793, "§7Tags:", centerX, tagY, 0xAAAAAA);
            
            StringBuilder tagsStr = new StringBuilder();
            for (String tag : world.getTags()) {
                tagsStr.append("[").append(tag).append("] ");
            }
            graphics.method_25300(this.field_22793, "§7" + tagsStr.toString(), centerX, tagY + 15, 0x888888);
        }
        
        // Description box
        int descY = startY + 115;
        graphics.method_25300(this.field_22793, "§7Description:", centerX, descY, 0xAAAAAA);
        
        int boxX = centerX - 200;
        int boxY = descY + 15;
        int boxWidth = 400;
        int boxHeight = 60;
        
        graphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x80202020);
        graphics.method_25294(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF404040);
        graphics.method_25294(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, 0xFF404040);
        
        // Word wrap description
        String description = world.getDescription();
        if (!description.isEmpty()) {
            // Wrapped to 390 px, which leaves 5 px padding on each side. At most 4 lines are drawn
            // 12 px apart, and the last starts 41 px below the box top, inside its 60-px height.
            String[] lines = wrapText(description, boxWidth - 10);
            int lineY = boxY + 5;
            for (int i = 0; i < Math.min(lines.length, 4); i++) {
                graphics.method_25303(this.field_22793, "§7" + lines[i], boxX + 5, lineY, 0xAAAAAA);
                lineY += 12;
            }
        } else {
            graphics.method_25303(this.field_22793, "§7No description provided", boxX + 5, boxY + 5, 0x888888);
        }
        
        // Upload date
        graphics.method_25300(this.field_22793, "§7Uploaded: " + world.getFormattedCreatedAt(), centerX, descY + boxHeight + 15, 0x888888);
        
        // Comments section
        int commentsY = descY + boxHeight + 35;
        graphics.method_25300(this.field_22793, "§7💬 Comments (" + comments.size() + ")", centerX, commentsY, 0xFFFFFF);
        
        // Comments box - adjust height based on screen size, growing as the page scrolls until it holds every comment
        int commentBoxY = commentsY + 20;
        int availableHeight = this.field_22790 - commentBoxY - 70; // Leave space for button and status
        // Example: 2 comments give max(150, 110) = 150. 5 comments want 260, but with 200 px
        // available the box is 200 tall.
        int commentBoxHeight = Math.min(availableHeight, Math.max(150, comments.size() * COMMENT_HEIGHT + 10));
        
        // Draw comments box background
        graphics.method_25294(boxX, commentBoxY, boxX + boxWidth, commentBoxY + commentBoxHeight, 0x80101010);
        graphics.method_25294(boxX, commentBoxY, boxX + boxWidth, commentBoxY + 1, 0xFF404040);
        graphics.method_25294(boxX, commentBoxY + commentBoxHeight - 1, boxX + boxWidth, commentBoxY + commentBoxHeight, 0xFF404040);
        
        // Clip comments to the box
        graphics.method_44379(boxX, commentBoxY, boxX + boxWidth, commentBoxY + commentBoxHeight);
        
        // Render comments
        if (comments.isEmpty()) {
            graphics.method_25300(this.field_22793, "§7No comments yet. Be the first to comment!", centerX, commentBoxY + commentBoxHeight / 2 - 5, 0x888888);
        } else {
            int yOffset = commentBoxY + 5;
            // The extra row covers a partly visible comment, which the clip cuts off; a 200-px box
            // draws up to 5 rows.
            int visibleComments = commentBoxHeight / COMMENT_HEIGHT + 1;
            for (int i = 0; i < Math.min(comments.size(), visibleComments); i++) {
                WorldComment comment = comments.get(i);
                renderComment(graphics, comment, boxX + 5, yOffset, boxWidth - 10);
                yOffset += COMMENT_HEIGHT;
            }
        }
        
        // Ends the clip started above; everything after this draws unclipped.
        graphics.method_44380();
        
        // Calculate max scroll
        int totalContentHeight = commentsY + scrollOffset + 20 + (comments.size() * COMMENT_HEIGHT) + 100;
        maxScrollOffset = Math.max(0, totalContentHeight - this.field_22790 + 100);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn 20 px above the comment input row.
            graphics.method_25300(this.field_22793, statusMessage, centerX, this.field_22790 - 80, 0xFFFFFF);
        }
        
        // Download progress bar
        if (downloading && downloadProgress > 0) {
            int barWidth = 200;
            int barX = centerX - barWidth / 2;
            int barY = this.field_22790 - 60;
            graphics.method_25294(barX, barY, barX + barWidth, barY + 10, 0x80202020);
            // Multiplying before dividing keeps integer precision: 45% of 200 px fills 90 px.
            graphics.method_25294(barX, barY, barX + (barWidth * downloadProgress / 100), barY + 10, 0x8055FF55);
            graphics.method_25294(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
            graphics.method_25294(barX, barY + 9, barX + barWidth, barY + 10, 0xFF404040);
        }
        
        // Called last so the buttons and the comment box draw over the page content.
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * The wheel delta times 20 gives pixels. Scrolling up (positive delta) lowers the offset, and
     * the result is clamped to 0..maxScrollOffset. Returning true marks every scroll as handled.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double delta) {
        int scrollAmount = (int)(delta * 20);
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - scrollAmount));
        return true;
    }
    
    /**
     * Draws one 50-px row: the header at y, up to two wrapped lines at y+11 and y+20, an ellipsis
     * at y+29 when more lines exist, and a separator at y+47.
     */
    private void renderComment(class_332 graphics, WorldComment comment, int x, int y, int width) {
        // Header: username • time
        String header = "§e" + comment.getUsername() + " §8• §7" + comment.getFormattedTime();
        if (comment.isEdited()) {
            header += " §8(edited)";
        }
        graphics.method_25303(this.field_22793, header, x, y, 0xFFFFFF);
        
        // Comment text (word wrapped, max 2 lines)
        String[] lines = wrapText(comment.getComment(), width);
        int lineY = y + 11;
        for (int i = 0; i < Math.min(lines.length, 2); i++) {
            graphics.method_25303(this.field_22793, "§7" + lines[i], x, lineY, 0xCCCCCC);
            lineY += 9;
        }
        
        // Show "..." if text is longer
        if (lines.length > 2) {
            graphics.method_25303(this.field_22793, "§8...", x, lineY, 0x888888);
        }
        
        // Separator line
        graphics.method_25294(x, y + COMMENT_HEIGHT - 3, x + width, y + COMMENT_HEIGHT - 2, 0xFF252525);
    }
    
    /**
     * Greedy word wrap by pixel width: words are added while the line fits; otherwise the line is
     * emitted and the word starts a new one. A word wider than maxWidth on an empty line is
     * emitted alone and unbroken. Empty text yields an empty array, because the single empty word
     * never makes the line non-empty.
     */
    private String[] wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() == 0 ? word : currentLine + " " + word;
            if (this.field_22793.method_1727(testLine) <= maxWidth) {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    // The word that didn't fit starts the next line even if it is too wide itself;
                    // it is emitted later, by the next overflow or by the final flush.
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }
        
        // Flushes the last partial line.
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        return lines.toArray(new String[0]);
    }
}
