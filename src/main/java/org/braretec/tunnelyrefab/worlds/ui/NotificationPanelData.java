/*
 * Maps each world notification, in input order, to a panel row with an icon, text colour, optional
 * tinted background and a short age, and supplies the panel's header and empty-list text.
 * formatNotifications picks the style from the severity, then greys out read rows. formatTime
 * turns an ISO-8601 timestamp with an offset into that age, and ScanReportData also uses it for
 * the scan time. Rows are holders with final fields, built fresh on every call.
 */
package org.braretec.tunnelyrefab.worlds.ui;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.braretec.tunnelyrefab.worlds.WorldNotification;

/**
 * Turns world notifications into the rows of the notification panel.
 */
public class NotificationPanelData {

    /**
     * A null list gives an empty list; otherwise there is one row per notification, in the same
     * order.
     */
    public static List<NotificationItem> formatNotifications(List<WorldNotification> notifications) {
        List<NotificationItem> items = new ArrayList<>();
        if (notifications == null) {
            return items;
        }
        for (WorldNotification n : notifications) {
            String severity = n.getSeverity();
            boolean critical = "critical".equals(severity);
            boolean read = n.isRead();

            String icon;
            int color;
            int background = 0;
            // Only critical and warning rows get a translucent background, and only while unread;
            // any other severity gets the info icon, white text and background 0.
            switch (severity) {
                case "critical":
                    icon = "\u26d4";
                    color = 0xFFFF5555;
                    if (!read) background = 0x40FF0000;
                    break;
                case "warning":
                    icon = "\u26a0";
                    color = 0xFFFFAA00;
                    if (!read) background = 0x40FFAA00;
                    break;
                default:
                    icon = "\u2139";
                    color = 0xFFFFFFFF;
                    break;
            }
            // Read rows always end grey, overriding the severity colour, so only the icon still
            // shows their severity.
            if (read) {
                color = 0xFF888888;
            }

            items.add(new NotificationItem(n.getId(), icon,
                n.getTitle(), n.getMessage(),
                formatTime(n.getCreatedAt()), color, background, read, critical));
        }
        return items;
    }

    public static String getPanelHeader(int unreadCount) {
        if (unreadCount > 0) {
            return "\ud83d\udd14 Notifications (" + unreadCount + " unread)";
        }
        return "\ud83d\udd14 Notifications";
    }

    public static String getEmptyMessage() {
        return "No notifications yet";
    }

    /**
     * Relative time of an ISO-8601 timestamp ("5m ago").
     */
    static String formatTime(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        try {
            Instant instant = OffsetDateTime.parse(createdAt).toInstant();
            // Clamped at zero so a time later than now reads as just now; whole units truncate,
            // e.g. 150 seconds gives 150 / 60 = 2m ago.
            long seconds = Math.max(0, Duration.between(instant, Instant.now()).getSeconds());
            if (seconds < 60) return "just now";
            if (seconds < 3600) return (seconds / 60) + "m ago";
            if (seconds < 86400) return (seconds / 3600) + "h ago";
            if (seconds < 86400 * 30) return (seconds / 86400) + "d ago";
            // From 30 days on, the first ten characters, the date part of the text, are shown as
            // given, in the timestamp's own offset.
            return createdAt.substring(0, 10);
        } catch (Exception e) {
            // Text that doesn't parse, such as a time with no offset, is shown unchanged instead
            // of failing the row.
            return createdAt;
        }
    }

    /**
     * One row of the panel. A background colour of 0 means the panel's default.
     */
    public static class NotificationItem {
        public final String id;
        public final String icon;
        public final String title;
        public final String message;
        public final String time;
        public final int textColor;
        public final int backgroundColor;
        public final boolean isRead;
        /**
         * True only when the severity is exactly "critical", whatever the read state.
         */
        public final boolean isCritical;

        public NotificationItem(String id, String icon, String title, String message, String time,
                                int textColor, int backgroundColor, boolean isRead, boolean isCritical) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.message = message;
            this.time = time;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.isRead = isRead;
            this.isCritical = isCritical;
        }
    }
}
