package org.braretec.tunnelyrefab.ui.screens;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.worlds.WorldNotification;
import org.braretec.tunnelyrefab.worlds.ui.NotificationBell;
import org.braretec.tunnelyrefab.worlds.ui.NotificationPanelData;

/**
 * Displays list of all notifications with read/unread status,
 * allows marking as read.
 */
public class NotificationPanelScreen extends class_437 {
    private final class_437 parent;
    private final NotificationBell notificationBell;
    /**
     * Built once per instance. Read-state changes are shown by opening a fresh instance instead of
     * editing this list.
     */
    private List<NotificationPanelData.NotificationItem> items;
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    
    private NotificationPanelData.NotificationItem hoveredItem = null;
    
    public NotificationPanelScreen(class_437 parent, NotificationBell notificationBell) {
        super(class_2561.method_43470("Notifications"));
        this.parent = parent;
        this.notificationBell = notificationBell;
        
        // Format notifications for display
        List<WorldNotification> notifications = notificationBell.getNotifications();
        // This is a snapshot; notifications arriving while the panel is open are not shown until
        // it is rebuilt.
        this.items = NotificationPanelData.formatNotifications(notifications);
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int centerX = this.field_22789 / 2;
        
        // Action buttons at bottom
        int buttonY = this.field_22790 - 30;
        
        // Checked only when init runs, so the button appears only if unread items existed at that
        // moment.
        if (notificationBell.getUnreadCount() > 0) {
            this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Mark All Read"),
                button -> markAllRead()
            )
            .method_46434(centerX - 105, buttonY, 100, 20)
            .method_46431());
        }
        
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Close"),
            button -> this.field_22787.method_1507(parent)
        )
        .method_46434(centerX + 5, buttonY, 100, 20)
        .method_46431());
        
        // Depends on the screen height, so it is recomputed on every init, including resizes.
        updateMaxScroll();
    }
    
    private void markAllRead() {
        notificationBell.markAllAsRead();
        // The new instance starts scrolled to the top, unlike the single-item refresh on click.
        this.field_22787.method_1507(new NotificationPanelScreen(parent, notificationBell));
    }
    
    private void updateMaxScroll() {
        // Each item takes 70 pixels: a 65 high box plus a 5 pixel gap. A height of 360 gives 240
        // visible; 5 items take 350, so the maximum offset is 110.
        int contentHeight = items.size() * 70;
        int visibleHeight = this.field_22790 - 120;
        maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(graphics);
        
        // Header
        String title = NotificationPanelData.getPanelHeader(notificationBell.getUnreadCount());
        graphics.method_25300(this.field_22793, title,
            this.field_22789 / 2, 15, 0xFFFFFF);
        
        // Render notification list
        renderNotifications(graphics, mouseX, mouseY);
        
        super.method_25394(graphics, mouseX, mouseY, partialTicks);
        
        // Scroll hint if needed
        if (maxScrollOffset > 0) {
            graphics.method_25303(this.field_22793, 
                "↕ Scroll for more", 
                this.field_22789 / 2 - 40, this.field_22790 - 50, 0x888888);
        }
    }
    
    private void renderNotifications(class_332 graphics, int mouseX, int mouseY) {
        int startY = 40;
        int endY = this.field_22790 - 60;
        int centerX = this.field_22789 / 2;
        // Capped at 500 wide, with at least 20 pixels of margin each side on narrow screens.
        int contentWidth = Math.min(500, this.field_22789 - 40);
        int contentX = centerX - contentWidth / 2;
        
        // Enable scissor for scrolling
        graphics.method_44379(0, startY, this.field_22789, endY);
        
        if (items.isEmpty()) {
            graphics.method_25300(this.field_22793,
                NotificationPanelData.getEmptyMessage(),
                centerX, startY + 30, 0x888888);
            // The scissor must be disabled before this early return, or later drawing such as
            // buttons and hints would be clipped.
            graphics.method_44380();
            return;
        }
        
        // Render each notification
        int y = startY - scrollOffset;
        hoveredItem = null;
        
        // Every item is drawn; the scissor hides those outside the view.
        for (NotificationPanelData.NotificationItem item : items) {
            // Only the visible part of the list counts as hovered
            boolean hovered = mouseX >= contentX && mouseX <= contentX + contentWidth &&
                            mouseY >= y && mouseY <= y + 65 &&
                            mouseY >= startY && mouseY <= endY;
            
            if (hovered) {
                hoveredItem = item;
            }
            
            renderNotificationItem(graphics, item, contentX, y, contentWidth, hovered);
            
            y += 70;
        }
        
        graphics.method_44380();
    }
    
    private void renderNotificationItem(class_332 graphics, NotificationPanelData.NotificationItem item,
                                       int x, int y, int width, boolean hovered) {
        // Background
        int bgColor = item.backgroundColor;
        // A value of 0 means no colour was given, so the hover-dependent default is used. Fully
        // transparent black therefore cannot be chosen.
        if (bgColor == 0) {
            bgColor = hovered ? 0x40404040 : 0x40202020;
        }
        graphics.method_25294(x, y, x + width, y + 65, bgColor);
        
        // Border line at top
        graphics.method_25294(x, y, x + width, y + 1, 0xFF404040);
        
        // Icon and title
        graphics.method_25303(this.field_22793, item.icon, x + 5, y + 5, item.textColor);
        graphics.method_25303(this.field_22793, item.title, x + 25, y + 5, item.textColor);
        
        // Unread indicator
        if (!item.isRead) {
            graphics.method_25294(x + width - 10, y + 5, x + width - 5, y + 10, 0xFF3366FF);
        }
        
        // Message (truncated)
        String message = item.message;
        // Characters are dropped one at a time until the text plus "..." fits in width - 30. The
        // length check stops at the empty string, leaving just "...".
        if (this.field_22793.method_1727(message) > width - 30) {
            while (this.field_22793.method_1727(message + "...") > width - 30 && message.length() > 0) {
                message = message.substring(0, message.length() - 1);
            }
            message = message + "...";
        }
        graphics.method_25303(this.field_22793, message, x + 25, y + 20, 0xAAAAAA);
        
        // Timestamp
        graphics.method_25303(this.field_22793, "§7" + item.time, x + 25, y + 35, 0x888888);
        
        // Critical badge
        if (item.isCritical) {
            graphics.method_25303(this.field_22793, "§c§l!", x + width - 20, y + 5, 0xFFFF3333);
        }
        
        // Click hint if hovered
        if (hovered) {
            graphics.method_25303(this.field_22793, "§7Click to mark as read",
                x + 5, y + 50, 0x666666);
        }
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Uses the item hovered in the last render. Clicking an already read item is consumed
        // without effect.
        if (button == 0 && hoveredItem != null) {
            // Mark as read if not already
            if (!hoveredItem.isRead) {
                this.notificationBell.markAsRead(hoveredItem.id);
                // Refresh screen to show updated read status, at the same place in the list
                NotificationPanelScreen refreshed = new NotificationPanelScreen(parent, notificationBell);
                // Carries the scroll position over, so the list does not jump after marking one
                // item.
                refreshed.scrollOffset = scrollOffset;
                this.field_22787.method_1507(refreshed);
            }
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        // Same as the worlds list: 20 pixels per notch, clamped to 0..maxScrollOffset, and the
        // event is always consumed.
        scrollOffset -= (int)(scrollDelta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }
}
