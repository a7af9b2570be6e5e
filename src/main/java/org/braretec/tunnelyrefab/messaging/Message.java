/*
 * Holds one message row as strings and formats its send time for display. createConversationId
 * builds the key that two users share for their conversation.
 */
package org.braretec.tunnelyrefab.messaging;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A chat message between two users, as stored in the messages table.
 */
public class Message {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private final String id;
    private final String senderId;
    private final String recipientId;
    private final String content;
    private final String sentAt;
    private final String readAt;
    private final String conversationId;

    public Message(String id, String senderId, String recipientId, String content, String sentAt, String readAt, String conversationId) {
        this.id = id;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.content = content;
        this.sentAt = sentAt;
        this.readAt = readAt;
        this.conversationId = conversationId;
    }

    /**
     * The id both participants share: the two user ids in sorted order, joined by "_".
     */
    public static String createConversationId(String userId1, String userId2) {
        // Example: ids "b" and "a" give "a_b" in either argument order. Equal ids give the id
        // twice, joined by "_".
        return userId1.compareTo(userId2) < 0 ? userId1 + "_" + userId2 : userId2 + "_" + userId1;
    }

    public String getId() { return id; }
    public String getContent() { return content; }

    public boolean isSentByUser(String userId) {
        return senderId != null && senderId.equals(userId);
    }

    public boolean isRead() {
        // A null read time counts as unread.
        return readAt != null;
    }

    /**
     * The local time the message was sent, as HH:mm.
     */
    public String getFormattedTime() {
        if (sentAt == null) {
            return "";
        }
        try {
            return LocalDateTime.ofInstant(Instant.parse(sentAt), ZoneId.systemDefault()).format(TIME_FORMAT);
        } catch (Exception e) {
            // When the text is not an ISO instant, characters 11 to 15 are shown as they stand. In
            // an ISO timestamp these are the hours and minutes in the stored offset, not local
            // time. A text shorter than 16 characters is shown whole.
            return sentAt.length() >= 16 ? sentAt.substring(11, 16) : sentAt;
        }
    }
}
