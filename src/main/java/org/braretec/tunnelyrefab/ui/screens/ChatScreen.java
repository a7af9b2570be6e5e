/*
 * Shows one conversation with a friend: background threads fetch history, set up end-to-end
 * encryption and send messages, and each hands its result back through field_22787.execute, so the
 * screen's fields are changed only from those posted runnables. New messages arrive through a
 * MessageManager subscription made when the widgets are built and dropped on Back or close, and
 * are merged into the same list by id. A message is sent only once encryption setup has succeeded
 * and its encryption works; otherwise the text is put back in the input with a reason. Drawing
 * keeps a scroll offset, a fading status line and two-line word wrap that leaves room for the
 * timestamp.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.Message;
import org.braretec.tunnelyrefab.messaging.MessageManager;

/**
 * Holds the visible message list and the scroll, status and encryption state that the worker
 * callbacks update and the draw method reads.
 */
public class ChatScreen extends class_437 {

    private final class_437 parent;
    private final String friendId;
    private final String friendName;
    private final TunnelConfig config;

    private class_342 messageInput;
    private List<Message> messages = new ArrayList<>();
    /**
     * Pixels scrolled down from the top of the list, kept between 0 and maxScrollOffset by the
     * wheel handler.
     */
    private int scrollOffset = 0;

    /**
     * Vertical pitch of one message row; each box is drawn 30 px tall, leaving a 5 px gap before
     * the next row.
     */
    private final int MESSAGE_HEIGHT = 35;
    private int maxScrollOffset = 0;
    /**
     * True while the view follows the newest message; incoming messages then scroll to the bottom
     * instead of showing a status notice.
     */
    private boolean autoScroll = true;
    private long lastMessageTime = 0;

    private String statusMessage = "";
    private int statusColor = 0xAAAAAA;
    private long statusMessageTime = 0;
    /**
     * Status text is shown for 3000 ms, fading out over the last 500 ms.
     */
    private final long STATUS_DISPLAY_DURATION = 3000;

    /**
     * Gates sending: set only by the key-sync result, so until that arrives every send attempt is
     * refused.
     */
    private boolean encryptionReady = false;
    private String encryptionStatus = "Initializing encryption...";

    public ChatScreen(class_437 parent, String friendId, String friendName) {
        super(class_2561.method_43470("Chat with " + friendName));
        this.parent = parent;
        this.friendId = friendId;
        this.friendName = friendName;
        this.config = TunnelConfig.getInstance();
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;

        // Input sits left of centre at 250 px wide so the 45 px Send button fits beside it at
        // centerX + 105.
        messageInput = new class_342(
                this.field_22793,
                centerX - 150,
                this.field_22790 - 45,
                250,
                20,
                class_2561.method_43470("Message"));
        // The 1000 here matches the length limit checked in sendMessage.
        messageInput.method_1880(1000);
        messageInput.method_47404(class_2561.method_43470("Type a message..."));
        this.method_37063(messageInput);

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Send"),
                button -> sendMessage())
                .method_46434(centerX + 105, this.field_22790 - 45, 45, 20)
                .method_46431());

        // Back unsubscribes before switching screens so the closed screen stops receiving
        // conversation callbacks, the same as method_25419.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Back"),
                button -> {
                    MessageManager.getInstance().unsubscribeFromConversation(friendId);
                    this.field_22787.method_1507(parent);
                })
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 25, 100, 20)
                .method_46431());

        // History loading starts before the subscription, so live messages can arrive first;
        // loadMessages merges them in by id rather than overwriting them.
        loadMessages();

        MessageManager.getInstance().subscribeToConversation(friendId, this::onNewMessage);

        // Initialize encryption for this conversation
        initializeEncryption();
    }

    /**
     * Fetches up to 50 messages for this friend on a worker thread, parses each and drops entries
     * that parseMessage rejects.
     */
    private void loadMessages() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                SupabaseClient.MessagesResult result = client.getMessages(friendId, 50);

                if (result.success && result.data != null) {
                    List<Message> loadedMessages = new ArrayList<>();
                    JsonArray messagesArray = JsonParser.parseString(result.data).getAsJsonArray();

                    for (JsonElement element : messagesArray) {
                        JsonObject msgObj = element.getAsJsonObject();
                        Message msg = parseMessage(msgObj);
                        if (msg != null) {
                            loadedMessages.add(msg);
                        }
                    }

                    // Reverses the fetched order before display; messages added later are appended
                    // after these.
                    Collections.reverse(loadedMessages);

                    // Runs on the posted runnable so the current list is read there: anything
                    // already added by onNewMessage or sendMessage whose id is not in the fetched
                    // set is appended, then the list is replaced and scrolled to the bottom.
                    this.field_22787.execute(() -> {
                        for (Message msg : messages) {
                            if (loadedMessages.stream().noneMatch(m -> m.getId().equals(msg.getId()))) {
                                loadedMessages.add(msg);
                            }
                        }
                        this.messages = loadedMessages;
                        updateScrollBounds();
                        scrollToBottom();
                        // Only after the merged list is in place is it marked as read, so the
                        // snapshot taken there includes the fetched messages.
                        markMessagesAsRead();
                    });
                } else {
                    this.field_22787.execute(() -> setStatusMessage("\u00a7cFailed to load messages", 0xFF5555));
                }
            } catch (Exception e) {
                this.field_22787.execute(() -> setStatusMessage("\u00a7cFailed to load messages", 0xFF5555));
                System.err.println("[Tunnely Chat] Error loading messages: " + e.getMessage());
            }
        }, "Tunnely-LoadMessages").start();
    }

    /**
     * Initialize E2EE encryption for this conversation.
     * Runs in background thread to avoid blocking UI.
     */
    private void initializeEncryption() {
        // Own keys must be ready before syncing with the friend; if that fails the sync is skipped
        // and encryptionReady stays false with an explanatory status.
        new Thread(() -> {
            System.out.println("[Tunnely E2EE] Initializing encryption for chat with: " + friendName);

            // Initialize own keys
            if (!EncryptionKeyManager.initializeKeys()) {
                this.field_22787.execute(() -> {
                    encryptionReady = false;
                    encryptionStatus = "Failed to initialize your encryption keys";
                    System.err.println("[Tunnely E2EE] Failed to initialize own keys");
                });
                return;
            }

            // Synchronize keys with friend
            EncryptionKeyManager.SyncResult syncResult = EncryptionKeyManager.synchronizeKeysWithFriend(friendId);

            // The sync outcome sets both the gate and encryptionStatus, which sendMessage shows as
            // the reason when it refuses to send.
            this.field_22787.execute(() -> {
                encryptionReady = syncResult.success;
                encryptionStatus = syncResult.message;

                if (syncResult.success) {
                    System.out.println("[Tunnely E2EE] \u2713 Encryption ready for chat");
                    setStatusMessage("\ud83d\udd12 End-to-end encryption enabled", 0x55FF55);
                } else {
                    System.out.println("[Tunnely E2EE] \u26a0 Encryption not available: " + syncResult.message);
                    setStatusMessage("\u26a0 " + syncResult.message, 0xFFAA00);
                }
            });
        }, "Tunnely-InitE2EE").start();
    }

    /**
     * Validates on the calling thread, clears the input and shows Sending, then encrypts and posts
     * on a worker; every refusal path puts the original text back into the input.
     */
    private void sendMessage() {
        String content = messageInput.method_1882().trim();
        if (content.isEmpty()) {
            return;
        }

        // 1000 characters is counted after trimming; empty or whitespace-only input returns
        // without any status.
        if (content.length() > 1000) {
            setStatusMessage("\u00a7cMessage too long (max 1000 chars)", 0xFF5555);
            return;
        }

        messageInput.method_1852("");
        setStatusMessage("\u00a7eSending...", 0xFFFF55);

        new Thread(() -> {
            try {
                // Encrypt message: it is never sent unencrypted
                String contentToSend;
                boolean isEncrypted = false;

                // encryptionReady is read from the worker thread; if setup has not finished yet
                // this takes the not-sent branch.
                if (encryptionReady) {
                    EncryptionKeyManager.EncryptionResult encResult = EncryptionKeyManager.encryptMessage(content,
                            friendId);
                    if (encResult.success) {
                        contentToSend = encResult.encryptedMessage;
                        isEncrypted = true;
                        System.out.println("[Tunnely E2EE] \u2713 Message encrypted before sending");
                    } else {
                        // Encryption failed: keep the message and tell the user
                        System.err.println("[Tunnely E2EE] \u2717 Encryption failed: " + encResult.errorMessage);
                        this.field_22787.execute(() -> {
                            messageInput.method_1852(content);
                            setStatusMessage("\u00a7c\u26a0 Not sent: " + encResult.errorMessage, 0xFF5555);
                        });
                        return;
                    }
                } else {
                    // Encryption not ready: the message is not sent
                    System.out.println("[Tunnely E2EE] Not sending (encryption not ready)");
                    this.field_22787.execute(() -> {
                        messageInput.method_1852(content);
                        setStatusMessage("\u00a7c\u26a0 Not sent: " + encryptionStatus, 0xFF5555);
                    });
                    return;
                }

                SupabaseClient client = new SupabaseClient();
                // A null id from sendMessage is treated as failure in the posted runnable below.
                String messageId = client.sendMessage(friendId, contentToSend);
                boolean finalIsEncrypted = isEncrypted;

                this.field_22787.execute(() -> {
                    if (messageId != null) {
                        if (finalIsEncrypted) {
                            setStatusMessage("\ud83d\udd12 Sent (encrypted)", 0x55FF55);
                        } else {
                            setStatusMessage("\u00a7aSent", 0x55FF55);
                        }

                        // Echoes the sent message locally with the plaintext, since the server
                        // copy is encrypted; readAt is null so it shows a single tick until it is
                        // read.
                        String userId = config.getSupabaseUserId();
                        String conversationId = generateConversationId(userId, friendId);
                        // Timestamp is ISO 8601 in UTC with milliseconds, e.g.
                        // 2024-01-01T12:00:00.000Z in form.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Message sentMessage = new Message(
                                messageId,
                                userId,
                                friendId,
                                content, // Display plaintext to user
                                dateFormat.format(new Date()),
                                null,
                                conversationId);
                        // If the subscription also delivers this message, onNewMessage finds the
                        // same id and skips it.
                        messages.add(sentMessage);
                        updateScrollBounds();
                        scrollToBottom();
                    } else {
                        setStatusMessage("\u00a7cFailed to send", 0xFF5555);
                    }
                });
            } catch (Exception e) {
                this.field_22787.execute(() -> {
                    setStatusMessage("\u00a7cError: " + e.getMessage(), 0xFF5555);
                });
                e.printStackTrace();
            }
        }, "Tunnely-SendMessage").start();
    }

    /**
     * Ignores a message whose id is already in the list, then appends it and either follows it or,
     * when scrolled up, shows a notice.
     */
    private void onNewMessage(Message message) {
        this.field_22787.execute(() -> {
            for (Message existingMsg : messages) {
                if (existingMsg.getId().equals(message.getId())) {
                    return;
                }
            }

            messages.add(message);
            lastMessageTime = System.currentTimeMillis();
            updateScrollBounds();

            if (autoScroll) {
                scrollToBottom();
            } else {
                setStatusMessage("\u00a7eNew message received", 0xFFFF55);
            }

            // Only messages from the friend are marked read, each on its own short-lived thread.
            if (!message.isSentByUser(config.getSupabaseUserId())) {
                new Thread(() -> {
                    SupabaseClient client = new SupabaseClient();
                    client.markMessageAsRead(message.getId());
                }, "Tunnely-MarkRead").start();
            }
        });
    }

    /**
     * Copies the list first because the worker iterates while the screen thread may replace or
     * append to messages; only unread messages from the friend are sent.
     */
    private void markMessagesAsRead() {
        List<Message> toMark = new ArrayList<>(messages);
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                String userId = config.getSupabaseUserId();

                for (Message msg : toMark) {
                    if (!msg.isSentByUser(userId) && !msg.isRead()) {
                        client.markMessageAsRead(msg.getId());
                    }
                }
            } catch (Exception e) {
                System.err.println("[Tunnely Chat] Error marking messages as read: " + e.getMessage());
            }
        }, "Tunnely-MarkRead").start();
    }

    /**
     * Any missing field, wrong type or exception from decryption returns null, and loadMessages
     * then skips that entry; read_at alone may be absent or JSON null.
     */
    public static Message parseMessage(JsonObject json) {
        try {
            String id = json.get("id").getAsString();
            String senderId = json.get("sender_id").getAsString();
            String recipientId = json.get("recipient_id").getAsString();
            String content = json.get("content").getAsString();
            String sentAt = json.get("sent_at").getAsString();
            String readAt = json.has("read_at") && !json.get("read_at").isJsonNull()
                    ? json.get("read_at").getAsString()
                    : null;
            String conversationId = json.get("conversation_id").getAsString();

            // The stored content is passed through decryptMessage before it is kept, so the list
            // holds displayable text.
            String decryptedContent = EncryptionKeyManager.decryptMessage(content);

            return new Message(id, senderId, recipientId, decryptedContent, sentAt, readAt, conversationId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Orders the two ids so both users derive the same value: ("b", "a") and ("a", "b") both give
     * "a_b".
     */
    private String generateConversationId(String userId1, String userId2) {
        if (userId1.compareTo(userId2) < 0) {
            return userId1 + "_" + userId2;
        } else {
            return userId2 + "_" + userId1;
        }
    }

    /**
     * Example: 10 messages give 350 px; with a 300 px screen the visible height is 190, so
     * maxScrollOffset is 160; fewer rows than fit give 0.
     */
    private void updateScrollBounds() {
        int totalHeight = messages.size() * MESSAGE_HEIGHT;
        int visibleHeight = this.field_22790 - 110;
        maxScrollOffset = Math.max(0, totalHeight - visibleHeight);
    }

    /**
     * Jumping to the bottom also re-enables following new messages.
     */
    private void scrollToBottom() {
        scrollOffset = maxScrollOffset;
        autoScroll = true;
    }

    private void setStatusMessage(String message, int color) {
        this.statusMessage = message;
        this.statusColor = color;
        this.statusMessageTime = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        int centerX = this.field_22789 / 2;

        context.method_25300(
                this.field_22793,
                "\u00a76\u00a7l\ud83d\udcac Chat with " + friendName,
                centerX,
                10,
                0xFFFFFF);

        super.method_25394(context, mouseX, mouseY, delta);

        int messagesTop = 30;
        int messagesBottom = this.field_22790 - 70;
        // Confines message drawing to the band between messagesTop and messagesBottom, so rows
        // scrolled partly out are clipped; method_44380 ends it.
        context.method_44379(0, messagesTop, this.field_22789, messagesBottom);

        renderMessages(context, messagesTop, messagesBottom);

        context.method_44380();

        if (maxScrollOffset > 0) {
            renderScrollbar(context, messagesTop, messagesBottom);
        }

        // Fade example: at 2750 ms alpha is 250 / 500 = 0.5, giving 127 in the top byte; past 3000
        // ms the text is cleared so the check stops running.
        if (!statusMessage.isEmpty()) {
            long timeSinceStatus = System.currentTimeMillis() - statusMessageTime;
            if (timeSinceStatus < STATUS_DISPLAY_DURATION) {
                float alpha = 1.0f;
                if (timeSinceStatus > STATUS_DISPLAY_DURATION - 500) {
                    alpha = (STATUS_DISPLAY_DURATION - timeSinceStatus) / 500.0f;
                }
                int alphaInt = (int) (alpha * 255);
                int colorWithAlpha = (alphaInt << 24) | (statusColor & 0xFFFFFF);
                context.method_25300(
                        this.field_22793,
                        statusMessage,
                        centerX,
                        this.field_22790 - 60,
                        colorWithAlpha);
            } else {
                statusMessage = "";
            }
        }

        // Shown whenever the user has scrolled away from the bottom, whether or not a new message
        // actually arrived.
        if (!autoScroll && maxScrollOffset > 0) {
            context.method_25300(
                    this.field_22793,
                    "\u00a7e\u25bc New messages below",
                    centerX,
                    messagesBottom - 15,
                    0xFFFF55);
        }
    }

    /**
     * Thumb size is the visible share in whole percent, at least 20 px; only called when
     * maxScrollOffset > 0, which keeps the division below defined.
     */
    private void renderScrollbar(class_332 context, int top, int bottom) {
        int scrollbarX = this.field_22789 - 10;
        int scrollbarHeight = bottom - top;

        // Example: band 230 px and maxScrollOffset 160 give 23000 / 390 = 58 percent, so the thumb
        // is 133 px; at offset 80 it starts 97 * 0.5 = 48 px below top.
        int visibleRatio = (scrollbarHeight * 100) / (scrollbarHeight + maxScrollOffset);
        int thumbHeight = Math.max(20, (scrollbarHeight * visibleRatio) / 100);

        int thumbY = top + (int) ((scrollbarHeight - thumbHeight) * ((float) scrollOffset / maxScrollOffset));

        context.method_25294(scrollbarX, top, scrollbarX + 6, bottom, 0x40FFFFFF);
        context.method_25294(scrollbarX, thumbY, scrollbarX + 6, thumbY + thumbHeight, 0xAAFFFFFF);
    }

    private void renderMessages(class_332 context, int top, int bottom) {
        // Rows are laid out from the list start shifted up by the scroll offset; y still advances
        // for rows that are skipped so later rows keep their place.
        int y = top - scrollOffset;
        int centerX = this.field_22789 / 2;
        String userId = config.getSupabaseUserId();

        if (messages.isEmpty()) {
            context.method_25300(
                    this.field_22793,
                    "\u00a77No messages yet",
                    centerX,
                    top + 50,
                    0xAAAAAA);
            context.method_25300(
                    this.field_22793,
                    "\u00a77Send a message to start chatting!",
                    centerX,
                    top + 65,
                    0xAAAAAA);
            return;
        }

        for (Message msg : messages) {
            // Draws a row if any part of it lies inside the band: its top is below top - 35 and
            // above bottom.
            if (y > top - MESSAGE_HEIGHT && y < bottom) {
                boolean sentByMe = msg.isSentByUser(userId);
                renderMessage(context, msg, y, centerX, sentByMe);
            }
            y += MESSAGE_HEIGHT;
        }
    }

    /**
     * Own messages sit right of centre, the friend's left, both 220 px wide; friend rows start
     * text 10 px lower to make room for the name.
     */
    private void renderMessage(class_332 context, Message msg, int y, int centerX, boolean sentByMe) {
        int messageWidth = 220;
        int messageX = sentByMe ? centerX + 10 : centerX - 230;
        int bgColor = sentByMe ? 0x804477AA : 0x80555555;
        int borderColor = sentByMe ? 0xFF5588CC : 0xFF777777;

        context.method_25294(messageX - 1, y - 1, messageX + messageWidth + 1, y + MESSAGE_HEIGHT - 4, borderColor);
        context.method_25294(messageX, y, messageX + messageWidth, y + MESSAGE_HEIGHT - 5, bgColor);

        if (!sentByMe) {
            context.method_25303(this.field_22793, "\u00a7e" + friendName, messageX + 5, y + 3, 0xFFFF55);
        }

        String content = msg.getContent();
        int contentY = sentByMe ? y + 5 : y + 15;

        String timeStr = msg.getFormattedTime();
        String readReceipt = "";
        if (sentByMe) {
            readReceipt = msg.isRead() ? " \u00a7a\u2713\u2713" : " \u00a77\u2713";
        }
        String timeDisplay = "\u00a77" + timeStr + readReceipt;
        int timeWidth = this.field_22793.method_1727(timeDisplay);

        // The first line may use the full inner width; a second line must leave room for the
        // timestamp drawn at the bottom right.
        int textAreaWidth = messageWidth - 10;
        int textWithTimestampWidth = messageWidth - timeWidth - 15;
        List<String> lines = wrapTextWithTimestampSpace(content, textAreaWidth, textWithTimestampWidth);
        // At most two lines fit in a row; further wrapped text is not drawn.
        for (int i = 0; i < Math.min(lines.size(), 2); i++) {
            context.method_25303(this.field_22793, "\u00a7f" + lines.get(i), messageX + 5, contentY + i * 10,
                    0xFFFFFF);
        }

        context.method_25303(this.field_22793, timeDisplay, messageX + messageWidth - timeWidth - 5,
                y + MESSAGE_HEIGHT - 15, 0x888888);
    }

    private List<String> wrapText(String text, int maxWidth) {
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
                    currentLine = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }

    /**
     * Returns one line if the whole text fits beside the timestamp; otherwise line one fills the
     * full width and line two takes words up to the narrower width, dropping the rest.
     */
    private List<String> wrapTextWithTimestampSpace(String text, int fullWidth, int widthWithTimestamp) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");

        // split on spaces yields an empty array only for text made entirely of spaces.
        if (words.length == 0) {
            return lines;
        }

        StringBuilder line1 = new StringBuilder();
        StringBuilder line2 = new StringBuilder();

        // Trial pass: greedily fills one line at the narrower width to see whether the whole
        // message fits next to the timestamp.
        for (String word : words) {
            String testLine = line1.length() == 0 ? word : line1 + " " + word;
            if (this.field_22793.method_1727(testLine) <= widthWithTimestamp) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(word);
            } else {
                break;
            }
        }

        // Both checks compare line1 with the original text, so text with repeated spaces does not
        // match and falls through to the two-line layout.
        if (line1.toString().equals(text) || line1.length() == text.length()) {
            lines.add(line1.toString());
            return lines;
        }

        // Second pass restarts from the first word; the first word that overflows the full width
        // starts line two.
        line1 = new StringBuilder();
        line2 = new StringBuilder();
        boolean onLine2 = false;

        for (String word : words) {
            if (!onLine2) {
                String testLine = line1.length() == 0 ? word : line1 + " " + word;
                if (this.field_22793.method_1727(testLine) <= fullWidth) {
                    if (line1.length() > 0) {
                        line1.append(" ");
                    }
                    line1.append(word);
                } else {
                    onLine2 = true;
                    line2.append(word);
                }
            } else {
                String testLine = line2.length() == 0 ? word : line2 + " " + word;
                if (this.field_22793.method_1727(testLine) <= widthWithTimestamp) {
                    if (line2.length() > 0) {
                        line2.append(" ");
                    }
                    line2.append(word);
                } else {
                    // Words after the first one that does not fit on line two are dropped.
                    break;
                }
            }
        }

        lines.add(line1.toString());
        if (line2.length() > 0) {
            lines.add(line2.toString());
        }

        return lines;
    }

    /**
     * Enter sends only while the message input has focus; other keys go to the default handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter
        if (keyCode == 257 && messageInput.method_25370()) {
            sendMessage();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Each wheel step moves 20 px, clamped to 0..maxScrollOffset; with nothing to scroll the event
     * is left unhandled.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollDelta) {
        if (maxScrollOffset == 0) {
            return false;
        }

        int oldOffset = scrollOffset;
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int) (scrollDelta * 20)));

        // Following resumes within 10 px of the bottom: with maximum 160, one step up to 140 turns
        // it off, returning to 150 or more turns it back on.
        autoScroll = scrollOffset >= maxScrollOffset - 10;

        // Reports the event handled only if the offset actually changed, so scrolling past either
        // end returns false.
        return oldOffset != scrollOffset;
    }

    /**
     * Closing unsubscribes and returns to the parent screen, the same steps as the Back button.
     */
    @Override
    public void method_25419() {
        MessageManager.getInstance().unsubscribeFromConversation(friendId);
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
