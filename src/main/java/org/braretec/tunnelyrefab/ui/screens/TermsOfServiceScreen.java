/*
 * Shows a terms-of-service screen whose text is read once, at construction, from a bundled
 * terms-of-service.json resource into a title, version, acceptance text, footer and a list of
 * sections. When the screen is initialised, it builds a scrolling list with one row per section,
 * plus a checkbox and three buttons (agree, decline, export). The agree button is re-enabled or
 * disabled on every tick to match the checkbox. Accepting stores the version in TunnelConfig and
 * runs the callback, declining or closing goes back to the parent screen, and exporting writes a
 * plain-text copy to disk. The section row height is worked out in init from the same wrapping the
 * rows use, so the two widths must stay in step.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Full-screen Terms of Service with scrollable content
 */
public class TermsOfServiceScreen extends class_437 {
    /**
     * Screen that decline and close both return to.
     */
    private final class_437 parent;
    /**
     * May be null; acceptTos checks before running it.
     */
    private final Runnable onAccept;

    private TosContentWidget contentWidget;
    private class_4286 acceptCheckbox;
    private class_4185 acceptButton;
    private class_4185 declineButton;
    private class_4185 exportButton;

    /**
     * These start empty and are filled only by loadTosFromJson, which runs once from the
     * constructor.
     */
    private String tosVersion = "";
    private String tosTitle = "";
    private String acceptanceText = "";
    private String footer = "";
    /**
     * Sections are only appended to, never cleared, so each instance loads once and the list feeds
     * the rows, the row-height estimate and the export.
     */
    private List<TosSection> sections = new ArrayList<>();

    public TermsOfServiceScreen(class_437 parent, Runnable onAccept) {
        super(class_2561.method_43470("Terms of Service"));
        this.parent = parent;
        this.onAccept = onAccept;

        // Load TOS from JSON resource
        loadTosFromJson();
    }

    /**
     * Any missing top-level key falls back to a fixed default. A missing resource or any exception
     * adds a single Error section. If parsing fails partway through the array, the sections
     * already read stay in the list ahead of that Error entry.
     */
    private void loadTosFromJson() {
        try (InputStream stream = getClass().getResourceAsStream("/terms-of-service.json")) {
            if (stream == null) {
                System.err.println("[Tunnely] Could not load terms-of-service.json");
                tosTitle = "Terms of Service";
                sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
                return;
            }

            InputStreamReader reader = new InputStreamReader(stream);
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            // If "version" is absent, "1.0.0" is used, and that value is what acceptTos later
            // stores.
            tosVersion = json.has("version") ? json.get("version").getAsString() : "1.0.0";
            tosTitle = json.has("title") ? json.get("title").getAsString() : "Terms of Service";
            acceptanceText = json.has("acceptance_text") ? json.get("acceptance_text").getAsString() : "I accept the Terms of Service";
            footer = json.has("footer") ? json.get("footer").getAsString() : "";

            if (json.has("sections")) {
                JsonArray sectionsArray = json.getAsJsonArray("sections");
                for (int i = 0; i < sectionsArray.size(); i++) {
                    // Each array element must be a JSON object; anything else makes
                    // getAsJsonObject throw, which lands in the catch below.
                    JsonObject section = sectionsArray.get(i).getAsJsonObject();
                    String title = section.has("title") ? section.get("title").getAsString() : "";
                    String content = section.has("content") ? section.get("content").getAsString() : "";
                    sections.add(new TosSection(title, content));
                }
            }

            System.out.println("[Tunnely] Loaded TOS version " + tosVersion + " with " + sections.size() + " sections");
        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading TOS: " + e.getMessage());
            e.printStackTrace();
            tosTitle = "Terms of Service";
            sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Calculate footer height
        int footerHeight = 0;
        // Footer space is reserved from the wrapped line count: two lines take 2*11+10 = 32, so
        // bottomMargin becomes 107.
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, field_22789 - 40);
            footerHeight = footerLines.size() * 11 + 10;
        }

        int topMargin = 55;
        int bottomMargin = 75 + footerHeight; // Space for buttons + footer

        // Calculate max section height for scrolling, wrapped as the rows wrap it
        int maxSectionHeight = 50;
        // This must equal the row width minus 30 that SectionEntry wraps to. At a width of 854,
        // min(600, 804) = 600, so the content is wrapped to 570.
        int contentWidth = Math.min(600, field_22789 - 50) - 30;
        for (TosSection section : sections) {
            List<String> wrapped = wrapContentText(section.content, contentWidth);
            // Each row gets the height of the tallest section, 12 + lines*11 + 15 and never under
            // 50. A section of 10 wrapped lines gives 137, and shorter sections then leave blank
            // space.
            int sectionHeight = 12 + wrapped.size() * 11 + 15;
            maxSectionHeight = Math.max(maxSectionHeight, sectionHeight);
        }

        // Create scrollable content area
        contentWidget = new TosContentWidget(
                field_22787,
                field_22789,
                field_22790,
                topMargin,
                field_22790 - bottomMargin,
                maxSectionHeight
        );
        contentWidget.setSections(sections);
        // The list is added as a child for input only; render draws it explicitly before super
        // draws the other widgets.
        method_25429(contentWidget);

        // Bottom controls
        int buttonY = field_22790 - 30;
        // The checkbox sits 35 pixels above the button row, inside the 75-pixel bottom margin.
        int checkboxY = buttonY - 35;

        // Acceptance checkbox
        acceptCheckbox = new class_4286(
                field_22789 / 2 - 100,
                checkboxY,
                200,
                20,
                class_2561.method_43470(acceptanceText),
                false
        );
        method_37063(acceptCheckbox);

        // Buttons
        acceptButton = class_4185.method_46430(
                class_2561.method_43470("§aI Agree"),
                button -> acceptTos()
        ).method_46434(field_22789 / 2 - 155, buttonY, 100, 20).method_46431();
        // Starts disabled because the checkbox starts unchecked; method_25393 keeps the two in
        // sync afterwards.
        acceptButton.field_22763 = false; // Disabled until checkbox checked
        method_37063(acceptButton);

        // Declining only changes screen; no acceptance is recorded.
        declineButton = class_4185.method_46430(
                class_2561.method_43470("§cDecline"),
                button -> field_22787.method_1507(parent)
        ).method_46434(field_22789 / 2 - 50, buttonY, 100, 20).method_46431();
        method_37063(declineButton);

        exportButton = class_4185.method_46430(
                class_2561.method_43470("§e📄 Export"),
                button -> exportTos()
        ).method_46434(field_22789 / 2 + 55, buttonY, 100, 20).method_46431();
        method_37063(exportButton);
    }

    /**
     * Greedy word wrap on single spaces, measured by the font width. If a word is too wide for an
     * empty line, it is emitted as its own line and the line stays empty. If the line already has
     * text, the line is flushed and the word starts the next line, even when the word alone is
     * still too wide.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String testLine = line + (line.length() > 0 ? " " : "") + word;
            if (field_22793.method_1727(testLine) > maxWidth) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            } else {
                line.append(line.length() > 0 ? " " : "").append(word);
            }
        }

        if (line.length() > 0) {
            lines.add(line.toString());
        }

        return lines;
    }

    /**
     * Same greedy wrap as wrapText, but it splits on newlines first. A blank or whitespace-only
     * paragraph becomes an empty string, which still counts as a line for height and spacing.
     */
    private List<String> wrapContentText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] paragraphs = text.split("\\n");

        for (String paragraph : paragraphs) {
            if (paragraph.trim().isEmpty()) {
                lines.add("");
                continue;
            }

            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();

            for (String word : words) {
                String testLine = line + (line.length() > 0 ? " " : "") + word;
                if (field_22793.method_1727(testLine) > maxWidth) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line = new StringBuilder(word);
                    } else {
                        lines.add(word);
                    }
                } else {
                    line.append(line.length() > 0 ? " " : "").append(word);
                }
            }

            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }

        return lines;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Polls the checkbox state every tick rather than reacting to a click, so the button
        // follows the checkbox even after init rebuilds the widgets.
        acceptButton.field_22763 = acceptCheckbox.method_20372();
    }

    private void acceptTos() {
        System.out.println("[Tunnely] TOS accepted - version " + tosVersion);

        // Recorded as whatever version was loaded, including the "1.0.0" default; this method does
        // not change the screen itself.
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAcceptedTosVersion(tosVersion); // Store the version they accepted

        if (onAccept != null) {
            onAccept.run();
        }
    }

    private void exportTos() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Dots in the version become underscores: version 1.2.0 yields Tunnely_TOS_1_2_0_
            // followed by a yyyy-MM-dd date and .txt.
            String filename = String.format("Tunnely_TOS_%s_%s.txt",
                tosVersion.replace(".", "_"),
                dateFormat.format(new Date()));

            // A relative path, so the file resolves against the process working directory.
            File exportFile = new File(filename);

            // try-with-resources closes and flushes the writer before the success message is
            // logged; an IOException from opening or writing skips that message.
            try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                // Header
                writer.println("=".repeat(80));
                writer.println(tosTitle);
                writer.println("Version: " + tosVersion);
                writer.println("Exported: " + new Date());
                writer.println("=".repeat(80));
                writer.println();

                // Sections
                for (TosSection section : sections) {
                    writer.println("-".repeat(80));
                    writer.println(section.title);
                    writer.println("-".repeat(80));
                    writer.println();
                    // Content is written unwrapped, with its own embedded newlines intact.
                    writer.println(section.content);
                    writer.println();
                }

                // Footer
                if (!footer.isEmpty()) {
                    writer.println("=".repeat(80));
                    writer.println("ACCEPTANCE NOTICE");
                    writer.println("=".repeat(80));
                    writer.println();
                    writer.println(footer);
                    writer.println();
                }

                writer.println("=".repeat(80));
                writer.println("End of Terms of Service");
                writer.println("=".repeat(80));
            }

            System.out.println("[Tunnely] ✓ TOS exported to: " + exportFile.getAbsolutePath());

            // Log the saved file name on the client thread
            field_22787.execute(() -> {
                System.out.println("[Tunnely] TOS saved to game directory: " + filename);
            });

        } catch (IOException e) {
            System.err.println("[Tunnely] ✗ Failed to export TOS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Drawing order matters: background, then the section list, then super draws the registered
     * checkbox and buttons over it, and finally the title and footer text.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        method_25420(graphics);

        // Render content
        contentWidget.method_25394(graphics, mouseX, mouseY, partialTick);

        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.method_25300(field_22793, "§6§l" + tosTitle, field_22789 / 2, 15, 0xFFFFFF);
        graphics.method_25300(field_22793, "§7Version " + tosVersion, field_22789 / 2, 30, 0xAAAAAA);

        // Footer (if exists)
        if (!footer.isEmpty()) {
            List<String> footerLines = wrapText(footer, field_22789 - 40);
            // The footer ends 75 pixels from the bottom, inside the space init reserved. At height
            // 480 with two lines, it starts at 480-75-22 = 383.
            int startY = field_22790 - 75 - (footerLines.size() * 11);
            for (int i = 0; i < footerLines.size(); i++) {
                graphics.method_25300(field_22793, "§7§o" + footerLines.get(i), field_22789 / 2, startY + (i * 11), 0xAAAAAA);
            }
        }
    }

    @Override
    public void method_25419() {
        // Closing behaves like Decline and returns to the parent.
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Simple section data holder
     */
    private static class TosSection {
        /**
         * Title is shown bold in gold; content is raw text whose newlines separate paragraphs.
         */
        final String title;
        final String content;

        TosSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Content widget with proper scrolling
     */
    private class TosContentWidget extends class_4280<TosContentWidget.SectionEntry> {
        /**
         * itemHeight is applied to every row, which is why init passes the tallest section's
         * height.
         */
        public TosContentWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
            super(minecraft, width, height, top, bottom, itemHeight);
        }

        public void setSections(List<TosSection> sections) {
            method_25339(); // Clear
            for (TosSection section : sections) {
                method_25321(new SectionEntry(section)); // addEntry
            }
        }

        @Override
        public int method_25322() {
            // Rows are at most 600 wide and leave a 50-pixel margin on narrow screens;
            // SectionEntry wraps to this minus 30.
            return Math.min(600, field_22742 - 50); // getRowWidth
        }

        @Override
        protected int method_25329() {
            // Places the scrollbar 10 pixels right of the centred row.
            return field_22742 / 2 + method_25322() / 2 + 10; // getScrollbarPosition
        }

        @Override
        public int method_25342() {
            // Centres the row horizontally: at width 854 with a 600 row, the left edge is 127.
            return field_22742 / 2 - method_25322() / 2; // getRowLeft
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            // Delegates to method_25336 on the superclass.
            return super.method_25336(); // getFocused
        }

        /**
         * Entry that renders one section full-width
         */
        class SectionEntry extends class_4280.class_4281<SectionEntry> {
            private final TosSection section;
            private final List<String> wrappedContent;

            public SectionEntry(TosSection section) {
                this.section = section;
                // Wrap content for this entry's width
                this.wrappedContent = wrapContentText(section.content, method_25322() - 30);
            }

            @Override
            public void method_25343(class_332 graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Draw title (bold, gold)
                graphics.method_25303(field_22793, "§6§l" + section.title, left + 10, top + 8, 0xFFFFFF);

                // Draw content
                int yOffset = top + 22;
                for (String line : wrappedContent) {
                    // Empty lines from blank paragraphs draw nothing but still advance yOffset,
                    // leaving a gap.
                    if (!line.isEmpty()) {
                        graphics.method_25303(field_22793, "§7" + line, left + 20, yOffset, 0xFFFFFF);
                    }
                    yOffset += 11;
                }
            }

            @Override
            public class_2561 method_37006() {
                // Only the title is returned here, not the section content.
                return class_2561.method_43470(section.title);
            }
        }
    }
}
