/*
 * Runs one background poll every few seconds while started. Each poll first hands the fetched
 * messages of every subscribed conversation to that conversation's listener, skipping any already
 * delivered. It then fetches the user's unread messages and toasts new ones whose sender has no
 * subscribed conversation. Finally, it passes the unread total to its listeners when the total
 * changed. The id sets kept between polls stop the same message from being delivered or toasted
 * twice.
 */
package org.braretec.tunnelyrefab.messaging;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Response;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.ToastNotificationManager;
import org.braretec.tunnelyrefab.ui.screens.ChatScreen;

/**
 * Polls the backend for messages while the mod is open: delivers new messages to the open
 * conversations, the unread count to its listeners, and shows a toast for a message whose
 * conversation is not open.
 */
public class MessageManager {

    /**
     * The interval is used with a fixed delay, so a slow poll pushes the next one back instead of
     * overlapping it.
     */
    private static final int POLL_INTERVAL_SECONDS = 3;
    private static final int CONVERSATION_FETCH_LIMIT = 50;

    private static MessageManager instance;

    /**
     * One listener per friend id; subscribing again for the same friend replaces the earlier
     * listener.
     */
    private final Map<String, Consumer<Message>> conversationSubscribers = new ConcurrentHashMap<>();
    /**
     * Message ids already handed to each friend's listener. The set is dropped on subscribe and
     * unsubscribe, so a new listener receives the full fetched history.
     */
    private final Map<String, Set<String>> deliveredIds = new ConcurrentHashMap<>();
    private final Set<Consumer<Integer>> unreadCountSubscribers = new CopyOnWriteArraySet<>();
    /**
     * Ids of unread messages that notifyNewMessages has already seen, whether toasted or not. Only
     * start() clears this set.
     */
    private final Set<String> notifiedIds = ConcurrentHashMap.newKeySet();
    /**
     * Only successful lookups are cached, so a sender whose name can't be found is looked up again
     * on every toast.
     */
    private final Map<String, String> senderNames = new ConcurrentHashMap<>();

    private ScheduledExecutorService scheduler;
    /**
     * -1 never equals a real count, so after a reset the next poll always reports to the
     * listeners.
     */
    private volatile int lastUnreadCount = -1;
    /**
     * While this is true, unread messages are recorded without toasts, so the backlog present when
     * polling starts doesn't produce a burst of toasts.
     */
    private volatile boolean firstPoll = true;

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Start polling (does nothing when already running)
     */
    public synchronized void start() {
        if (scheduler != null) {
            return;
        }

        System.out.println("[Tunnely Messages] Starting message polling every " + POLL_INTERVAL_SECONDS + "s");
        // State is reset here rather than in stop(), so a restarted manager treats the existing
        // backlog as already seen again.
        firstPoll = true;
        lastUnreadCount = -1;
        notifiedIds.clear();
        deliveredIds.clear();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Tunnely-Messages");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(this::poll, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Stop polling
     */
    public synchronized void stop() {
        if (scheduler == null) {
            return;
        }

        System.out.println("[Tunnely Messages] Stopping message polling");
        scheduler.shutdown();
        scheduler = null;
    }

    public void subscribeToConversation(String friendId, Consumer<Message> listener) {
        deliveredIds.remove(friendId);
        conversationSubscribers.put(friendId, listener);
    }

    public void unsubscribeFromConversation(String friendId) {
        conversationSubscribers.remove(friendId);
        deliveredIds.remove(friendId);
    }

    public void subscribeToUnreadCount(Consumer<Integer> listener) {
        unreadCountSubscribers.add(listener);
        // Every listener, not only the new one, receives the count again.
        lastUnreadCount = -1; // the new listener gets the count at the next poll
    }

    public void unsubscribeFromUnreadCount(Consumer<Integer> listener) {
        unreadCountSubscribers.remove(listener);
    }

    private void poll() {
        try {
            // When signed out, the poll returns before notifyNewMessages, so firstPoll stays true
            // and the backlog is still skipped once the user signs in.
            if (!TunnelConfig.getInstance().isAuthenticated()) {
                return;
            }
            SupabaseClient client = new SupabaseClient();

            for (Map.Entry<String, Consumer<Message>> entry : conversationSubscribers.entrySet()) {
                pollConversation(client, entry.getKey(), entry.getValue());
            }

            int unreadCount = notifyNewMessages(client);
            // This is set only after the unread fetch succeeds, so a failed first fetch leaves the
            // next poll treated as the first.
            firstPoll = false;

            if (unreadCount != lastUnreadCount) {
                lastUnreadCount = unreadCount;
                for (Consumer<Integer> listener : unreadCountSubscribers) {
                    listener.accept(unreadCount);
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the scheduled task alive, because an exception escaping a
            // scheduleWithFixedDelay task cancels all its later runs.
            System.err.println("[Tunnely Messages] Poll failed: " + e.getMessage());
        }
    }

    /**
     * Hand the conversation's messages that its subscriber has not had yet to it, oldest first
     */
    private void pollConversation(SupabaseClient client, String friendId, Consumer<Message> listener) {
        SupabaseClient.MessagesResult result = client.getMessages(friendId, CONVERSATION_FETCH_LIMIT);
        if (!result.success || result.data == null) {
            return;
        }

        Set<String> delivered = deliveredIds.computeIfAbsent(friendId, id -> ConcurrentHashMap.newKeySet());
        JsonArray messages = JsonParser.parseString(result.data).getAsJsonArray();
        // Walks the array from its end, so a list returned newest first is delivered oldest first.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject json = messages.get(i).getAsJsonObject();
            // If the listener is replaced or removed while this loop runs, the rest of the batch
            // is not handed to the old listener.
            if (conversationSubscribers.get(friendId) != listener || delivered.contains(json.get("id").getAsString())) {
                continue;
            }
            Message message = ChatScreen.parseMessage(json);
            // A row that parseMessage rejects is not recorded and is tried again on the next poll.
            // add returning false stops a duplicate delivery.
            if (message != null && delivered.add(message.getId())) {
                listener.accept(message);
            }
        }
    }

    /**
     * Show a toast for each unread message received since polling started whose conversation is not open;
     * returns the number of unread messages
     */
    private int notifyNewMessages(SupabaseClient client) throws Exception {
        String userId = TunnelConfig.getInstance().getSupabaseUserId();
        // PostgREST filters select unread rows addressed to this user, oldest first, so toasts
        // appear in the order the messages were sent.
        String endpoint = "/rest/v1/messages?recipient_id=eq." + userId
                + "&read_at=is.null&order=sent_at.asc&select=id,sender_id,content";

        JsonArray unread;
        try (Response response = client.makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Unread messages request failed (HTTP " + response.code() + ")");
            }
            unread = JsonParser.parseString(response.body().string()).getAsJsonArray();
        }

        for (JsonElement element : unread) {
            JsonObject message = element.getAsJsonObject();
            String senderId = message.get("sender_id").getAsString();
            // add runs first, so the id is recorded even when the toast is skipped, and a message
            // from a friend whose chat is open is never toasted later. Example: on the first poll,
            // ids A and B are recorded silently. If C then arrives from a sender with no open
            // chat, only C is toasted.
            if (!notifiedIds.add(message.get("id").getAsString())
                    || firstPoll
                    || conversationSubscribers.containsKey(senderId)) {
                continue;
            }

            String content = EncryptionKeyManager.decryptMessage(message.get("content").getAsString());
            ToastNotificationManager.getInstance().showMessageNotification(getSenderName(client, senderId), content);
        }
        // The total counts every unread message, including those in open conversations.
        return unread.size();
    }

    private String getSenderName(SupabaseClient client, String senderId) {
        String cached = senderNames.get(senderId);
        if (cached != null) {
            return cached;
        }

        try (Response response = client.makeAuthenticatedRequest(
                "/rest/v1/user_profiles?id=eq." + senderId + "&select=minecraft_name", "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                JsonArray profiles = JsonParser.parseString(response.body().string()).getAsJsonArray();
                if (profiles.size() > 0 && profiles.get(0).getAsJsonObject().has("minecraft_name")) {
                    String name = profiles.get(0).getAsJsonObject().get("minecraft_name").getAsString();
                    senderNames.put(senderId, name);
                    return name;
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely Messages] Failed to look up sender: " + e.getMessage());
        }
        // Fallback name used when the lookup fails or finds no minecraft_name.
        return "Friend";
    }
}
