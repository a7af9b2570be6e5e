package org.braretec.tunnelyrefab.worlds.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braretec.tunnelyrefab.worlds.NotificationManager;
import org.braretec.tunnelyrefab.worlds.WorldNotification;

/**
 * The notification bell: keeps the player's world notifications, refreshed in the background.
 */
public class NotificationBell {
    private static final long UPDATE_INTERVAL_MS = 5000;

    // Marked read here but not yet seen read in the backend; shared so a reopened menu agrees
    private static final Set<String> markedRead = ConcurrentHashMap.newKeySet();

    private final NotificationManager notificationManager;
    private volatile List<WorldNotification> notifications = new ArrayList<>();
    private final AtomicBoolean updating = new AtomicBoolean(false);
    private volatile long lastUpdate = 0;

    public NotificationBell(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Called every tick: starts a background refresh when the last one is a few seconds old.
     */
    public void update() {
        if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL_MS) {
            refresh();
        }
    }

    /**
     * Starts a background refresh now.
     */
    public void forceUpdate() {
        refresh();
    }

    private void refresh() {
        if (!updating.compareAndSet(false, true)) {
            return;
        }
        lastUpdate = System.currentTimeMillis();
        new Thread(() -> {
            try {
                List<WorldNotification> fetched = notificationManager.getNotifications();
                if (fetched != null) {
                    for (WorldNotification n : fetched) {
                        if (n.isRead()) {
                            markedRead.remove(n.getId());
                        } else if (markedRead.contains(n.getId())) {
                            n.setRead(true);
                        }
                    }
                    notifications = new ArrayList<>(fetched);
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to refresh notifications: " + e.getMessage());
            } finally {
                lastUpdate = System.currentTimeMillis();
                updating.set(false);
            }
        }, "Tunnely-Notifications").start();
    }

    public boolean shouldShowBadge() {
        return getUnreadCount() > 0;
    }

    /**
     * Unread count for the badge, "9+" above nine.
     */
    public String getBadgeText() {
        int unread = getUnreadCount();
        return unread > 9 ? "9+" : String.valueOf(unread);
    }

    public boolean hasCriticalNotifications() {
        for (WorldNotification n : notifications) {
            if (!n.isRead() && "critical".equals(n.getSeverity())) {
                return true;
            }
        }
        return false;
    }

    public int getUnreadCount() {
        int count = 0;
        for (WorldNotification n : notifications) {
            if (!n.isRead()) {
                count++;
            }
        }
        return count;
    }

    public List<WorldNotification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    /**
     * Marks one notification read here at once and in the backend in the background.
     */
    public void markAsRead(String notificationId) {
        for (WorldNotification n : notifications) {
            if (n.getId().equals(notificationId)) {
                n.setRead(true);
            }
        }
        markedRead.add(notificationId);
        new Thread(() -> {
            if (!notificationManager.markAsRead(notificationId)) {
                System.err.println("[Tunnely] Failed to mark notification as read: " + notificationId);
            }
        }, "Tunnely-Notifications").start();
    }

    /**
     * Marks every notification read here at once and in the backend in the background.
     */
    public void markAllAsRead() {
        for (WorldNotification n : notifications) {
            if (!n.isRead()) {
                n.setRead(true);
                markedRead.add(n.getId());
            }
        }
        new Thread(() -> {
            if (!notificationManager.markAllAsRead()) {
                System.err.println("[Tunnely] Failed to mark all notifications as read");
            }
        }, "Tunnely-Notifications").start();
    }
}
