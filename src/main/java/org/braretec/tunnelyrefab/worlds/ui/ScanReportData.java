/*
 * Wraps one WorldInfo and the scan details it holds at construction, and turns them into header
 * values (name, author, threat level, status and their colours) and an ordered list of report
 * sections. getAllSections builds a summary, then the flagged files if any, then a scan error if
 * any, and last a piece of advice chosen from quarantine, high threat, failed scan and threat
 * level. Colours come from ScanStatusColors, and the scan time goes through
 * NotificationPanelData.formatTime. The details reference is taken once, in the constructor.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.ScanResultDetails;
import org.braretec.tunnelyrefab.worlds.WorldInfo;

/**
 * The contents of a world's security scan report, built from its scan result.
 */
public class ScanReportData {
    private final WorldInfo world;
    private final ScanResultDetails details;

    public ScanReportData(WorldInfo world) {
        this.world = world;
        // May be null; the threat level then reads Unknown, the threat colour is grey and
        // getAllSections returns an empty list.
        this.details = world.getScanResultDetails();
    }

    public boolean isQuarantined() {
        // Either the quarantine flag or an infected scan status counts, so an infected world gets
        // the quarantine advice even without the flag.
        return world.isQuarantined() || "infected".equals(world.getScanStatus());
    }

    public String getWorldName() { return world.getName(); }

    public String getAuthor() { return world.getAuthorUsername(); }

    public String getThreatLevel() {
        return details != null ? details.getFormattedThreatLevel() : "Unknown";
    }

    public int getThreatColor() {
        return details != null ? ScanStatusColors.getThreatColor(details.getThreatLevel()) : 0xFFAAAAAA;
    }

    public String getStatus() { return world.getFormattedScanStatus(); }

    public int getStatusColor() { return ScanStatusColors.getStatusColor(world); }

    public boolean hasDetails() { return details != null; }

    /**
     * Summary, flagged files, scan error and what to do next; empty without scan details.
     */
    public List<ScanReportSection> getAllSections() {
        List<ScanReportSection> sections = new ArrayList<>();
        if (details == null) {
            return sections;
        }

        ScanReportSection summary = new ScanReportSection("\ud83d\udccb Summary", 0xFFFFFFFF);
        if (details.getScanner() != null) {
            summary.items.add(new ScanReportItem("Scanner: " + details.getScanner(), 0xFFCCCCCC));
        }
        summary.items.add(new ScanReportItem("Files scanned: " + details.getFilesScanned(), 0xFFCCCCCC));
        // The larger of the reported count and the number of listed infected files, so e.g.
        // threatsFound 0 with 2 infected files shows 2.
        summary.items.add(new ScanReportItem("Threats found: " + Math.max(details.getThreatsFound(), details.getInfectedFiles().size()), 0xFFCCCCCC));
        // The time in the details is preferred, falling back to the world's scan completion time;
        // with neither, the line is left out.
        String scannedAt = details.getScannedAt() != null ? details.getScannedAt() : world.getScanCompletedAt();
        if (scannedAt != null) {
            summary.items.add(new ScanReportItem("Scanned " + NotificationPanelData.formatTime(scannedAt), 0xFFCCCCCC));
        }
        sections.add(summary);

        ScanReportSection threats = new ScanReportSection("\u26a0 Threats", ScanStatusColors.INFECTED);
        for (ScanResultDetails.Threat threat : details.getThreats()) {
            // A missing reason leaves just the file name; each line takes the colour of its own
            // severity.
            String text = threat.getFile() + (threat.getReason() != null ? ": " + threat.getReason() : "");
            threats.items.add(new ScanReportItem(text, ScanStatusColors.getThreatColor(threat.getSeverity())));
        }
        // Infected file names are used only when no structured threats were listed, so a file in
        // both lists is not shown twice; with neither, the section is dropped.
        if (threats.items.isEmpty()) {
            for (String file : details.getInfectedFiles()) {
                threats.items.add(new ScanReportItem(file, ScanStatusColors.INFECTED));
            }
        }
        if (!threats.items.isEmpty()) {
            sections.add(threats);
        }

        // A null or empty error text both skip this section.
        if (details.getError() != null && !details.getError().isEmpty()) {
            ScanReportSection error = new ScanReportSection("\u274c Scan Error", ScanStatusColors.FAILED);
            error.items.add(new ScanReportItem(details.getError(), 0xFFFFBB77));
            sections.add(error);
        }

        ScanReportSection next = new ScanReportSection("\ud83d\udca1 What To Do", 0xFF55AAFF);
        // The first matching case wins: quarantine, then high threat, then a failed scan, then any
        // level other than none. For example, a failed scan with a low level gets the re-scan
        // advice, not the download warning.
        if (isQuarantined()) {
            next.items.add(new ScanReportItem("This world is quarantined: no one can download it.", 0xFFCCCCCC));
            next.items.add(new ScanReportItem("Remove the flagged files from the world folder and upload it again with Update, or delete it.", 0xFFCCCCCC));
        } else if (world.isHighThreat()) {
            next.items.add(new ScanReportItem("Downloads of this world are blocked.", 0xFFCCCCCC));
            next.items.add(new ScanReportItem("Remove the flagged files from the world folder and upload it again with Update.", 0xFFCCCCCC));
        } else if ("failed".equals(world.getScanStatus())) {
            next.items.add(new ScanReportItem("Use Re-scan in My Worlds to try the scan again.", 0xFFCCCCCC));
        } else if (!"none".equals(details.getThreatLevel())) {
            next.items.add(new ScanReportItem("Players are warned before downloading this world.", 0xFFCCCCCC));
        } else {
            next.items.add(new ScanReportItem("No threats found. Nothing to do.", 0xFFCCCCCC));
        }
        // The advice section is always added once details exist, so the list then holds at least
        // the summary and this section.
        sections.add(next);

        return sections;
    }

    /**
     * A titled group of report lines.
     */
    public static class ScanReportSection {
        public final String title;
        public final int titleColor;
        /**
         * getAllSections fills this public list after the section is constructed.
         */
        public final List<ScanReportItem> items = new ArrayList<>();

        public ScanReportSection(String title, int titleColor) {
            this.title = title;
            this.titleColor = titleColor;
        }
    }

    /**
     * One line of a report section.
     */
    public static class ScanReportItem {
        public final String text;
        public final int color;

        public ScanReportItem(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
