/*
 * Lists and updates the player's rows in the backend's world_notifications table over HTTP,
 * parsing replies with Gson. Each request goes through authorized, which adds the user token and
 * anon key. getUserId decides whether anyone is signed in: when no one is, the listing and
 * mark-all calls return at once without a request. Failures are logged to stderr and turned into
 * an empty list or false instead of being thrown.
 */
package org.braretec.tunnelyrefab.worlds;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Reads the player's world notifications from the backend and marks them read.
 * Calls block on the network: run them off the client thread.
 */
public class NotificationManager {
    private static final Gson GSON = new Gson();
    /**
     * Media type of the PATCH body sent by patchRead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Where the backend is and who the player is
     */
    public interface SupabaseConfig {
        String getSupabaseUrl();
        String getSupabaseAnonKey();
        String getUserToken();
    }

    private final OkHttpClient httpClient;
    private final SupabaseConfig config;

    public NotificationManager(OkHttpClient httpClient, SupabaseConfig config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    /**
     * The player's notifications, newest first (empty when signed out or unreachable)
     */
    public List<WorldNotification> getNotifications() {
        try {
            String user = getUserId();
            // Signed out, so no request is made.
            if (user == null) return Collections.emptyList();

            // The query keeps only this player's rows and sorts them by created_at, newest first.
            Request request = authorized(new Request.Builder()
                .url(config.getSupabaseUrl() + "/rest/v1/world_notifications?user_id=eq." + user + "&order=created_at.desc")
                .get());
            // The try-with-resources closes the response on every path, including the early
            // return.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // The TypeToken keeps the generic element type, so Gson builds
                    // WorldNotification objects.
                    List<WorldNotification> list = GSON.fromJson(response.body().string(),
                        new TypeToken<List<WorldNotification>>(){}.getType());
                    // Gson can return null, for example for an empty body, so the empty list
                    // stands in.
                    return list != null ? list : Collections.emptyList();
                }
                // A non-2xx status or a missing body ends up here and falls through to the empty
                // list below.
                System.err.println("[NotificationManager] Failed to load notifications: " + response.code());
            }
        } catch (Exception e) {
            System.err.println("[NotificationManager] Failed to load notifications: " + e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Mark one notification read
     */
    public boolean markAsRead(String notificationId) {
        // Unlike markAllAsRead, this sends the request without first checking for a signed-in
        // user.
        return patchRead("id=eq." + notificationId);
    }

    /**
     * Mark all the player's unread notifications read
     */
    public boolean markAllAsRead() {
        String user = getUserId();
        // The && skips the request and returns false when signed out. The read=eq.false filter
        // limits the update to unread rows.
        return user != null && patchRead("user_id=eq." + user + "&read=eq.false");
    }

    /**
     * Sends {"read":true} as a PATCH for the rows the filter selects. It returns true only on a
     * 2xx status, and false on any other status or exception.
     */
    private boolean patchRead(String filter) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("read", true);
            Request request = authorized(new Request.Builder()
                .url(config.getSupabaseUrl() + "/rest/v1/world_notifications?" + filter)
                .patch(RequestBody.create(JSON, GSON.toJson(body))));
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    System.err.println("[NotificationManager] Failed to mark read: " + response.code());
                }
                return response.isSuccessful();
            }
        } catch (Exception e) {
            System.err.println("[NotificationManager] Failed to mark read: " + e.getMessage());
            return false;
        }
    }

    /**
     * The signed-in user's id, as stored at sign-in; null when signed out
     */
    private String getUserId() {
        String token = config.getUserToken();
        // The token comes from the injected config but the id from the TunnelConfig singleton, so
        // both must be set.
        String userId = TunnelConfig.getInstance().getSupabaseUserId();
        // A null or empty value in either one counts as signed out.
        return token == null || token.isEmpty() || userId == null || userId.isEmpty() ? null : userId;
    }

    /**
     * Headers are read from config on each call, so a token changed after construction is used by
     * the next request.
     */
    private Request authorized(Request.Builder builder) {
        return builder
            .addHeader("Authorization", "Bearer " + config.getUserToken())
            .addHeader("apikey", config.getSupabaseAnonKey())
            .addHeader("Content-Type", "application/json")
            .build();
    }
}
