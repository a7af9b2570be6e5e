/*
 * Talks to a Supabase project over HTTP for accounts, profiles, friends, messages, hosted-server
 * listings, relays, relay tickets and encryption keys, using one OkHttp client and Gson for JSON.
 * The password, sign-up, OAuth and code-exchange methods write the access token, refresh token and
 * user ID into the shared TunnelConfig and save it. The table and RPC methods then read those
 * values back, mostly through makeAuthenticatedRequest, which adds the anon key and bearer token,
 * asks for affected rows on POST and PATCH, and returns a response whose body was already read and
 * re-wrapped. So a successful sign-in must come before those calls carry a usable token, and
 * validateAuth or refreshAccessToken replaces the token when the server answers 401 or 403. Apart
 * from makeAuthenticatedRequest, the public methods catch network errors and report them as false,
 * null, zero or a result object with success false and an error text.
 */
package org.braretec.tunnelyrefab.auth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.braretec.tunnelyrefab.config.PortForwardingConfig;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.Message;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Client for interacting with Supabase API
 */
public class SupabaseClient {
    /**
     * One Gson instance is shared by all clients of this class; Gson instances can be used from
     * several threads at once, so the static field needs no locking. It serializes each request
     * body and parses the JSON objects and arrays read from responses.
     */
    private static final Gson GSON = new Gson();
    /**
     * Passed to each RequestBody.create call, so bodies go out labelled as UTF-8 JSON; the
     * explicit Content-Type header that most builders add carries the same media type.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once in the constructor, so its timeouts are fixed at that moment; a timeout changed
     * in the configuration later only affects clients created afterwards.
     */
    private final OkHttpClient httpClient;
    /**
     * The object returned by TunnelConfig.getInstance(). Auth methods write tokens and the user ID
     * into it and call save(), and the other methods read the URL, anon key, token and user ID
     * from it on each call, so a new login or refresh is picked up by the next request without
     * rebuilding this client.
     */
    private final TunnelConfig config;

    /**
     * Takes no arguments: everything comes from the configuration, including one timeout in
     * milliseconds used for both connecting and reading. Example: a configured 10000 gives ten
     * seconds to open the connection and ten seconds of silence allowed while reading.
     */
    public SupabaseClient() {
        this.config = TunnelConfig.getInstance();
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Log debug message only if debug mode is enabled
     */
    private void logDebug(String message) {
        // The flag is read on each call rather than cached, so switching debug mode on or off
        // applies to the very next log line.
        if (config.isDebugMode()) {
            System.out.println(message);
        }
    }

    /**
     * Sign in with email and password
     */
    public AuthResult signIn(String email, String password) {
        // Credentials go in the JSON body rather than the URL; the grant type is chosen by the
        // query string below.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);

        // Password grant on the auth token endpoint. Only the anon key is sent, because no user
        // token exists yet at this point.
        String url = config.getSupabaseUrl() + "/auth/v1/token?grant_type=password";
        logDebug("[Tunnely] Attempting login to: " + url);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();

        // try-with-resources closes the response on every return path. A missing body becomes a
        // placeholder text, which is not a JSON object, so parseSupabaseError returns it unchanged
        // as the error message.
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] Login response code: " + response.code());

            // On any non-2xx status the configuration is left untouched, so tokens stored by an
            // earlier login stay in place and the error text from parseSupabaseError goes back to
            // the caller.
            if (!response.isSuccessful()) {
                String errorMsg = parseSupabaseError(responseBody);
                System.err.println("[Tunnely] Login failed: " + errorMsg);
                return new AuthResult(false, null, null, errorMsg);
            }

            try {
                JsonObject responseJson = GSON.fromJson(responseBody, JsonObject.class);

                // Both access_token and user are required. A missing refresh_token becomes an
                // empty string, which later makes refreshAccessToken give up at once with false.
                if (responseJson.has("access_token") && responseJson.has("user")) {
                    String accessToken = responseJson.get("access_token").getAsString();
                    String refreshToken = responseJson.has("refresh_token") ?
                            responseJson.get("refresh_token").getAsString() : "";
                    JsonObject user = responseJson.getAsJsonObject("user");

                    if (user.has("id")) {
                        String userId = user.get("id").getAsString();

                        // The three values are set before save() so the persisted configuration
                        // holds a matching token, refresh token and user ID; unlike signUp, the
                        // Minecraft UUID is not touched here.
                        config.setUserJwtToken(accessToken);
                        config.setUserRefreshToken(refreshToken);
                        config.setSupabaseUserId(userId);
                        config.save();

                        logDebug("[Tunnely] Login successful for user: " + userId);
                        logDebug("[Tunnely] Refresh token stored: " + !refreshToken.isEmpty());

                        return new AuthResult(true, accessToken, userId, null);
                    } else {
                        return new AuthResult(false, null, null, "Response missing user ID");
                    }
                } else {
                    return new AuthResult(false, null, null, "Response missing access_token or user data");
                }
            } catch (Exception e) {
                // Parse problems such as malformed JSON, a user field that is not an object, or a
                // JSON null id throw inside this block and are caught here, so they return a
                // failed AuthResult carrying the exception text instead of escaping.
                System.err.println("[Tunnely] Failed to parse login response: " + e.getMessage());
                return new AuthResult(false, null, null, "Failed to parse response: " + e.getMessage());
            }
        } catch (IOException e) {
            // Only transport failures (connect, timeout, read) arrive here; the result carries
            // "Network error: " followed by the exception message.
            System.err.println("[Tunnely] Network error during login: " + e.getMessage());
            e.printStackTrace();
            return new AuthResult(false, null, null, "Network error: " + e.getMessage());
        }
    }

    /**
     * Request password reset email
     */
    public boolean requestPasswordReset(String email) {
        // Only the email is sent; the recover endpoint needs no user token, just the anon key.
        JsonObject body = new JsonObject();
        body.addProperty("email", email);

        String url = config.getSupabaseUrl() + "/auth/v1/recover";
        logDebug("[Tunnely] Requesting password reset for: " + email);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] Password reset response code: " + response.code());
            logDebug("[Tunnely] Password reset response: " + responseBody);

            // The return value reflects only the HTTP status; the body is logged but not
            // inspected, so true means the request was accepted and says nothing about whether an
            // account with that email exists.
            if (response.isSuccessful()) {
                logDebug("[Tunnely] Password reset email sent (if account exists)");
                return true;
            } else {
                System.err.println("[Tunnely] Password reset request failed");
                return false;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error during password reset: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sign up with email, password, and minecraft_uuid
     */
    public AuthResult signUp(String email, String password, String minecraftUuid) {
        // Prepare request body with user metadata
        JsonObject data = new JsonObject();
        // The UUID is nested under "data", the sign-up field for user metadata, rather than placed
        // next to email and password.
        data.addProperty("minecraft_uuid", minecraftUuid);

        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.add("data", data);

        // Same anon-key-only request shape as signIn, aimed at the signup endpoint.
        String url = config.getSupabaseUrl() + "/auth/v1/signup";
        logDebug("[Tunnely] Attempting registration to: " + url);
        logDebug("[Tunnely] Registration email: " + email);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();

        // The body is read once here and reused both for the success parsing and for
        // parseSupabaseError on failure.
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] Registration response code: " + response.code());

            // A 2xx answer can take two shapes, checked in order below: a user without a session,
            // meaning confirmation is pending, or a user with an access token, meaning the account
            // is usable at once.
            if (response.isSuccessful()) {
                try {
                    JsonObject responseJson = GSON.fromJson(responseBody, JsonObject.class);

                    // Check if we got user without access_token (email confirmation required)
                    if (responseJson.has("user") && !responseJson.has("access_token")) {
                        // Trace: a body {"user":{"id":"u1"}} without access_token returns success
                        // false with userId "u1" and a message, so callers must look at userId or
                        // the message to tell a pending confirmation from a failure. If that user
                        // object lacks an id, control falls through to the next check, which fails
                        // on the missing token and returns the generic confirmation text.
                        JsonObject user = responseJson.getAsJsonObject("user");
                        if (user.has("id")) {
                            String userId = user.get("id").getAsString();
                            logDebug("[Tunnely] Registration successful but requires email confirmation for user: " + userId);
                            return new AuthResult(false, null, userId,
                                "Registration successful! Please check your email to confirm your account, then login.");
                        }
                    }

                    // Check for access_token and user
                    if (responseJson.has("access_token") && responseJson.has("user")) {
                        // Same token handling as signIn: refresh_token is optional and stored as
                        // an empty string when absent.
                        String accessToken = responseJson.get("access_token").getAsString();
                        String refreshToken = responseJson.has("refresh_token") ?
                                responseJson.get("refresh_token").getAsString() : "";
                        JsonObject user = responseJson.getAsJsonObject("user");

                        if (user.has("id")) {
                            String userId = user.get("id").getAsString();

                            // Store JWT token, refresh token, and user ID
                            config.setUserJwtToken(accessToken);
                            // Unlike signIn, this path also stores the Minecraft UUID given at
                            // sign-up, so it is saved together with the new account's tokens.
                            config.setUserRefreshToken(refreshToken);
                            config.setSupabaseUserId(userId);
                            config.setMinecraftUuid(minecraftUuid);
                            config.save();

                            logDebug("[Tunnely] Registration successful for user: " + userId);
                            logDebug("[Tunnely] Refresh token stored: " + !refreshToken.isEmpty());
                            return new AuthResult(true, accessToken, userId, null);
                        } else {
                            return new AuthResult(false, null, null, "Response missing user ID");
                        }
                    } else {
                        // No usable session in the response
                        return new AuthResult(false, null, null,
                            "Registration may require email confirmation. Check your email and then try logging in.");
                    }
                } catch (Exception e) {
                    // JSON problems in a 2xx body are caught here and reported as a parse failure
                    // rather than a network error.
                    System.err.println("[Tunnely] Failed to parse registration response: " + e.getMessage());
                    e.printStackTrace();
                    return new AuthResult(false, null, null, "Failed to parse response: " + e.getMessage());
                }
            } else {
                // A non-2xx answer, such as an email already in use, is turned into the server's
                // readable message by parseSupabaseError.
                String errorMsg = parseSupabaseError(responseBody);
                System.err.println("[Tunnely] Registration failed: " + errorMsg);
                return new AuthResult(false, null, null, errorMsg);
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error during registration: " + e.getMessage());
            e.printStackTrace();
            return new AuthResult(false, null, null, "Network error: " + e.getMessage());
        }
    }

    /**
     * Create or update user profile in user_profiles table (upsert)
     */
    public boolean createOrUpdateProfile(String userId, String minecraftName, String minecraftUuid) {
        // The profile row is keyed by the auth user ID, so each account has at most one profile
        // that this call creates or overwrites.
        JsonObject body = new JsonObject();
        body.addProperty("id", userId);
        body.addProperty("minecraft_name", minecraftName);
        body.addProperty("minecraft_uuid", minecraftUuid);

        logDebug("[Tunnely] Creating/updating profile:");
        logDebug("  User ID: " + userId);
        logDebug("  Minecraft Name: " + minecraftName);
        logDebug("  Minecraft UUID: " + minecraftUuid);

        // The body is built outside the try because only the HTTP call can throw IOException.
        try {
            // Use POST with resolution=merge-duplicates to upsert
            String url = config.getSupabaseUrl() + "/rest/v1/user_profiles";
            // Built directly on httpClient rather than through makeAuthenticatedRequest so it can
            // send its own Prefer header, which combines the upsert resolution with returning the
            // row. The bearer token must already be stored by an earlier sign-in, since it is read
            // from the configuration here.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", config.getSupabaseAnonKey())
                    .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Prefer", "resolution=merge-duplicates,return=representation")
                    .post(RequestBody.create(JSON, GSON.toJson(body)));

            // The body is read once and reused for both the debug output and the error text below.
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            String responseBody = response.body() != null ? response.body().string() : "No response";

            logDebug("[Tunnely] Profile upsert response code: " + response.code());
            logDebug("[Tunnely] Profile upsert response: " + responseBody);

            boolean success = response.isSuccessful();

            if (!success) {
                System.err.println("[Tunnely] Failed to upsert profile. Error: " + parseSupabaseError(responseBody));
            } else {
                // A 201 is logged as a creation and any other 2xx as an update; the returned
                // boolean is true in both cases.
                if (response.code() == 201) {
                    logDebug("[Tunnely] Profile created successfully");
                } else {
                    logDebug("[Tunnely] Profile updated successfully");
                }
            }

            response.close();
            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to create/update profile: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Update user presence (last_seen timestamp)
     */
    public boolean updatePresence() {
        // Without a stored user ID no request is sent, so calling this before sign-in just returns
        // false.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            return false;
        }

        // Only update last_seen column - not the entire profile
        JsonObject body = new JsonObject();
        // Uses getCurrentTimestamp, so the value is UTC with milliseconds, for example a time part
        // of 14:03:07.250 followed by Z.
        body.addProperty("last_seen", getCurrentTimestamp());

        try {
            // The query-string filter selects the signed-in user's own row; the body carries only
            // the column to change, so the other profile fields keep their values.
            String url = config.getSupabaseUrl() + "/rest/v1/user_profiles?id=eq." + userId;
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("apikey", config.getSupabaseAnonKey())
                    .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                    .addHeader("Content-Type", "application/json")
                    .patch(RequestBody.create(JSON, GSON.toJson(body)));

            // No Prefer header is set, so no row comes back and only the status code is checked.
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            boolean success = response.isSuccessful();

            if (!success) {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to update presence: " + errorBody);
            }

            response.close();
            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to update presence: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get current timestamp in ISO 8601 format for Supabase timestamptz columns
     */
    private String getCurrentTimestamp() {
        // Literal 'T' and 'Z' in the pattern plus the UTC zone give an ISO 8601 UTC string with
        // milliseconds; for example 09:05:03.007 UTC formats with a time part of 09:05:03.007Z. A
        // new formatter per call means no SimpleDateFormat instance is shared between threads,
        // which that class does not support.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Find user by Minecraft name in user_profiles table
     * Returns the Supabase user ID
     */
    public UserLookupResult findUserByMinecraftName(String minecraftName) {
        // Logs the name before the request, whether or not the debug lookup succeeds.
        logDebug("[Tunnely] Looking up user: " + minecraftName);

        try {
            // Query the user_profiles table, not the auth.users table
            String endpoint = "/rest/v1/user_profiles?minecraft_name=eq." + encodeQueryValue(minecraftName) + "&select=*";
            // makeAuthenticatedRequest has already read the body and re-wrapped it, so calling
            // body().string() again below still returns the full text.
            try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    logDebug("[Tunnely] Lookup response: " + responseBody);

                    // The answer is a JSON array of matching rows; only the first row is used, so
                    // if several profiles share a name, whichever the server returns first is the
                    // result.
                    JsonArray results = GSON.fromJson(responseBody, JsonArray.class);

                    if (results.size() > 0) {
                        JsonObject user = results.get(0).getAsJsonObject();
                        // A row lacking id or minecraft_name throws here, and the outer catch
                        // turns that into a failed lookup with the exception text.
                        String userId = user.get("id").getAsString();
                        String foundName = user.get("minecraft_name").getAsString();

                        return new UserLookupResult(true, userId, foundName, null);
                    } else {
                        return new UserLookupResult(false, null, null, "User not found");
                    }
                } else {
                    return new UserLookupResult(false, null, null, "Failed to search users");
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error looking up user: " + e.getMessage());
            e.printStackTrace();
            return new UserLookupResult(false, null, null, "Error: " + e.getMessage());
        }
    }

    /**
     * Check if a Minecraft username is available (not already taken)
     * Returns true if username is available, false if taken
     */
    public boolean isUsernameAvailable(String username) {
        // Returns false for both a taken name and a failed check, so callers cannot tell the two
        // apart from the result alone.
        logDebug("[Tunnely] Checking username availability: " + username);

        try {
            // Query the user_profiles table to see if this username is already taken
            String endpoint = "/rest/v1/user_profiles?minecraft_name=eq." + encodeQueryValue(username) + "&select=id";
            // The name is percent-encoded like in findUserByMinecraftName, and select=id keeps the
            // response to the key column since only the row count matters.
            try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray results = GSON.fromJson(responseBody, JsonArray.class);

                    // Zero rows means the name is free; one or more rows means it is taken.
                    boolean available = results.size() == 0;
                    logDebug("[Tunnely] Username '" + username + "' is " + (available ? "available" : "taken"));
                    return available;
                } else {
                    System.err.println("[Tunnely] Error checking username availability");
                    return false; // Assume taken on error to be safe
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error checking username: " + e.getMessage());
            e.printStackTrace();
            return false; // Assume taken on error to be safe
        }
    }

    /**
     * Get current user's own profile
     * Returns the user's profile including minecraft_name and minecraft_uuid
     */
    public JsonObject getOwnProfile() {
        // The stored user ID, not an argument, selects the row, so this reads the signed-in user's
        // own profile.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely] Cannot get profile: No user ID");
            return null;
        }

        logDebug("[Tunnely] Fetching profile for user: " + userId);

        try {
            // select=* returns every column, including minecraft_name, minecraft_uuid and any
            // others the table holds.
            String endpoint = "/rest/v1/user_profiles?id=eq." + userId + "&select=*";
            try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    JsonArray results = GSON.fromJson(responseBody, JsonArray.class);

                    // Null comes back in three cases: no stored user ID, no matching row, or a
                    // failed request; callers cannot distinguish them from the return value.
                    if (results.size() > 0) {
                        JsonObject profile = results.get(0).getAsJsonObject();
                        logDebug("[Tunnely] Profile found: " + profile.toString());
                        return profile;
                    } else {
                        logDebug("[Tunnely] No profile found for user");
                        return null;
                    }
                } else {
                    System.err.println("[Tunnely] Failed to fetch profile");
                    return null;
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error fetching profile: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Send a friend request to another user by their Minecraft username
     * Looks up the username in user_profiles, then creates a friend request
     */
    public boolean sendFriendRequestByUsername(String minecraftName) {
        // Order matters: the remote lookup runs first, then the local checks for a signed-in user
        // and for sending to oneself, and only then the insert.
        logDebug("\n[Tunnely] === Sending Friend Request by Username ===");
        logDebug("[Tunnely] Target username: " + minecraftName);

        // First, look up the user by Minecraft name
        UserLookupResult lookup = findUserByMinecraftName(minecraftName);

        // A failed lookup covers both "User not found" and a request error; its error text is
        // logged and no row is written.
        if (!lookup.success) {
            System.err.println("[Tunnely] Cannot send friend request: " + lookup.error);
            return false;
        }

        logDebug("[Tunnely] Found user ID: " + lookup.userId);

        // Get current user's ID
        String currentUserId = config.getSupabaseUserId();
        // A missing current user ID stops the request, because the row needs the sender in
        // user_id.
        if (currentUserId == null || currentUserId.isEmpty()) {
            System.err.println("[Tunnely] Cannot send friend request: No current user ID");
            return false;
        }

        // Prevent sending friend request to self
        if (lookup.userId != null && lookup.userId.equals(currentUserId)) {
            System.err.println("[Tunnely] Cannot send friend request to yourself");
            return false;
        }

        // Create the friend request
        JsonObject body = new JsonObject();
        // Row direction carries meaning: user_id is the sender and friend_id the target.
        // getPendingFriendRequests reads rows where friend_id is the current user and
        // getOutgoingFriendRequests those where user_id is, so swapping these two fields would
        // swap incoming and outgoing lists.
        body.addProperty("user_id", currentUserId);
        body.addProperty("friend_id", lookup.userId);
        body.addProperty("status", "pending");

        // makeAuthenticatedRequest adds Prefer: return=representation to this POST, but only the
        // status code is used here.
        try (Response response = makeAuthenticatedRequest("/rest/v1/friends", "POST", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend request sent successfully");
            } else {
                // Reading the body again works because makeAuthenticatedRequest buffered it into
                // the returned response.
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Friend request failed (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to send friend request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Send a friend request to another user by email
     * Creates a pending friendship
     */
    public boolean sendFriendRequest(String friendEmail) {
        // Logs the target email before sending, whether or not the request succeeds.
        logDebug("\n[Tunnely] === Sending Friend Request by Email ===");
        logDebug("[Tunnely] Target email: " + friendEmail);

        // This body names the target only by friend_email and sets no user_id or friend_id, unlike
        // sendFriendRequestByUsername, which writes both IDs.
        JsonObject body = new JsonObject();
        body.addProperty("friend_email", friendEmail);
        body.addProperty("status", "pending");

        try (Response response = makeAuthenticatedRequest("/rest/v1/friends", "POST", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend request sent successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Friend request failed (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to send friend request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Remove a friend relationship
     * Deletes the friendship row
     */
    public boolean removeFriend(String friendshipId) {
        // Takes the ID of a friends row, not a user ID.
        logDebug("\n[Tunnely] === Removing Friend ===");
        logDebug("[Tunnely] Friend ID: " + friendshipId);

        // Deletes the friends row with this id; cancelFriendRequest sends exactly the same
        // request, so the two methods differ only in their log text.
        try (Response response = makeAuthenticatedRequest("/rest/v1/friends?id=eq." + friendshipId, "DELETE", null)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend removed successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to remove friend (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to remove friend: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get list of friends (accepted only)
     *
     * Queries both directions and merges the results:
     * - rows where the current user is user_id
     * - rows where the current user is friend_id
     */
    public FriendListResult getFriends() {
        // Both directions of an accepted friendship are fetched, because the sender of the
        // original request is stored in user_id and the receiver in friend_id.
        logDebug("\n[Tunnely] === Getting Friends List ===");
        
        // Without a stored user ID no query is sent and a "Not authenticated" result comes back.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            return new FriendListResult(false, null, "Not authenticated");
        }

        // Query both directions and combine results
        String endpoint1 = "/rest/v1/friends?select=id,user_id,friend_id,status,created_at,updated_at,friend:friend_id(minecraft_name,minecraft_uuid,last_seen)&user_id=eq." + userId + "&status=eq.accepted";
        String endpoint2 = "/rest/v1/friends?select=id,user_id,friend_id,status,created_at,updated_at,friend:user_id(minecraft_name,minecraft_uuid,last_seen)&friend_id=eq." + userId + "&status=eq.accepted";

        logDebug("[Tunnely] Querying both directions for bidirectional friends");

        try {
            // Fetch direction 1: where current_user sent the request
            String result1 = "[]";
            // If either query fails the method returns an error at once, so a partial list with
            // only one direction is never returned.
            try (Response response = makeAuthenticatedRequest(endpoint1, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    result1 = response.body().string();
                } else {
                    return new FriendListResult(false, null, "Failed to fetch friends (HTTP " + response.code() + ")");
                }
            }
            
            // Fetch direction 2: where current_user received the request
            String result2 = "[]";
            try (Response response = makeAuthenticatedRequest(endpoint2, "GET", null)) {
                if (response.isSuccessful() && response.body() != null) {
                    result2 = response.body().string();
                } else {
                    return new FriendListResult(false, null, "Failed to fetch friends (HTTP " + response.code() + ")");
                }
            }
            
            // Parse both results and merge into a single JSON array
            JsonArray array1 = JsonParser.parseString(result1).getAsJsonArray();
            JsonArray array2 = JsonParser.parseString(result2).getAsJsonArray();
            
            // Merge arrays
            JsonArray merged = new JsonArray();
            // Example: 2 rows where the user sent the request and 3 where the user received it
            // give 5 entries, the count shown in the log; direction-1 rows come first, then
            // direction-2 rows.
            for (JsonElement elem : array1) {
                merged.add(elem);
            }
            for (JsonElement elem : array2) {
                merged.add(elem);
            }
            
            // The merged list is handed back as JSON text in FriendListResult.data, so callers
            // parse it themselves.
            String mergedJson = merged.toString();
            logDebug("[Tunnely] Friends list retrieved: " + merged.size() + " friends");
            return new FriendListResult(true, mergedJson, null);
        } catch (IOException e) {
            String errorMsg = "Network error fetching friends: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new FriendListResult(false, null, errorMsg);
        }
    }

    /**
     * Get pending friend requests (where user is the recipient)
     * Returns requests where current_user is friend_id (incoming requests)
     */
    public FriendListResult getPendingFriendRequests() {
        logDebug("\n[Tunnely] === Getting Pending Friend Requests ===");

        // Incoming requests: rows whose friend_id is the current user and whose status is pending.
        // The requester alias embeds the sender's profile through user_id, and select=* keeps the
        // row id that acceptFriendRequest and rejectFriendRequest take.
        String endpoint = "/rest/v1/friends?" +
                "select=*,requester:user_id(minecraft_name,minecraft_uuid)" +
                "&friend_id=eq." + config.getSupabaseUserId() +
                "&status=eq.pending";
        
        logDebug("[Tunnely] Endpoint: " + endpoint);

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Pending requests retrieved successfully");
                return new FriendListResult(true, data, null);
            } else {
                // The error text includes both the status code and the raw body.
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch pending requests (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new FriendListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching pending requests: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new FriendListResult(false, null, errorMsg);
        }
    }

    /**
     * Get outgoing friend requests (where user sent the request)
     * Returns requests where current_user is user_id (outgoing requests waiting for acceptance)
     */
    public FriendListResult getOutgoingFriendRequests() {
        logDebug("\n[Tunnely] === Getting Outgoing Friend Requests ===");

        // Outgoing requests: rows whose user_id is the current user and still pending. The friend
        // alias embeds the target's profile through friend_id, and the row id here is what
        // cancelFriendRequest deletes by.
        String endpoint = "/rest/v1/friends?" +
                "select=*,friend:friend_id(minecraft_name,minecraft_uuid)" +
                "&user_id=eq." + config.getSupabaseUserId() +
                "&status=eq.pending";
        
        logDebug("[Tunnely] Endpoint: " + endpoint);

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Outgoing requests retrieved successfully");
                return new FriendListResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch outgoing requests (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new FriendListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching outgoing requests: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new FriendListResult(false, null, errorMsg);
        }
    }

    /**
     * Accept a friend request
     */
    public boolean acceptFriendRequest(String friendRequestId) {
        logDebug("\n[Tunnely] === Accepting Friend Request ===");
        logDebug("[Tunnely] Request ID: " + friendRequestId);

        // Only the status changes and the row stays; once it reads "accepted", getFriends returns
        // it to both users.
        JsonObject body = new JsonObject();
        body.addProperty("status", "accepted");

        // Updates the friends row with this id through PATCH, which also gets the Prefer header
        // for returning the row.
        try (Response response = makeAuthenticatedRequest("/rest/v1/friends?id=eq." + friendRequestId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend request accepted");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to accept request (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to accept friend request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reject a friend request
     */
    public boolean rejectFriendRequest(String friendRequestId) {
        logDebug("\n[Tunnely] === Rejecting Friend Request ===");
        logDebug("[Tunnely] Request ID: " + friendRequestId);

        // The row is kept with status "rejected", so it no longer matches the pending filters of
        // the request lists and never matches the accepted filter of getFriends.
        JsonObject body = new JsonObject();
        body.addProperty("status", "rejected");

        try (Response response = makeAuthenticatedRequest("/rest/v1/friends?id=eq." + friendRequestId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend request rejected");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to reject request (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to reject friend request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancel a friend request (deletes the pending request row)
     */
    public boolean cancelFriendRequest(String friendRequestId) {
        logDebug("\n[Tunnely] === Canceling Friend Request ===");
        logDebug("[Tunnely] Request ID: " + friendRequestId);

        // Deleting rather than updating removes the row from both users' pending lists at once.
        try (Response response = makeAuthenticatedRequest("/rest/v1/friends?id=eq." + friendRequestId, "DELETE", null)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Friend request canceled");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to cancel request (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to cancel friend request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ===========================
    // Messaging System
    // ===========================

    /**
     * Send a message to a friend
     * Creates a message row in the Supabase messages table
     *
     * @param recipientId The recipient's user ID
     * @param content The message content
     * @return The message ID if successful, null otherwise
     */
    public String sendMessage(String recipientId, String content) {
        logDebug("\n[Tunnely] === Sending Message ===");
        logDebug("[Tunnely] To: " + recipientId);

        // Without a stored user ID no message is sent and null is returned.
        String senderId = config.getSupabaseUserId();
        if (senderId == null || senderId.isEmpty()) {
            System.err.println("[Tunnely] Not authenticated");
            return null;
        }

        // Generate conversation_id shared by both participants
        String conversationId = Message.createConversationId(senderId, recipientId);

        JsonObject body = new JsonObject();
        body.addProperty("sender_id", senderId);
        body.addProperty("recipient_id", recipientId);
        body.addProperty("content", content);
        body.addProperty("conversation_id", conversationId);

        // The POST carries Prefer: return=representation, so a successful insert answers with a
        // one-element array holding the new row, from which the generated id is read.
        try (Response response = makeAuthenticatedRequest("/rest/v1/messages", "POST", body)) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                JsonArray results = JsonParser.parseString(responseBody).getAsJsonArray();

                // A 2xx with an empty array falls through to the final return, so it yields null
                // just like a failure.
                if (results.size() > 0) {
                    JsonObject message = results.get(0).getAsJsonObject();
                    String messageId = message.get("id").getAsString();
                    logDebug("[Tunnely] Message sent: " + messageId);
                    return messageId;
                }
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to send message (HTTP " + response.code() + "): " + errorBody);
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to send message: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get messages from a conversation
     *
     * @param friendId The friend's user ID
     * @param limit Maximum number of messages to fetch (most recent first)
     * @return MessagesResult with success status and message data
     */
    public MessagesResult getMessages(String friendId, int limit) {
        logDebug("\n[Tunnely] === Getting Messages ===");
        logDebug("[Tunnely] Friend ID: " + friendId);

        // Without a stored user ID no query is sent.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            return new MessagesResult(false, null, "Not authenticated");
        }

        // Generate conversation_id to query
        String conversationId = Message.createConversationId(userId, friendId);

        // Query messages by conversation_id, ordered by sent_at descending (most recent first)
        String endpoint = "/rest/v1/messages?conversation_id=eq." + conversationId +
                         "&order=sent_at.desc&limit=" + limit + "&select=*";

        // Messages come back newest first because of order=sent_at.desc; the limit is appended as
        // given, so a limit of 50 adds "&limit=50" and returns at most the 50 latest rows. Callers
        // that show messages oldest first must reverse the list.
        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Messages retrieved");
                return new MessagesResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to get messages (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new MessagesResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new MessagesResult(false, null, errorMsg);
        }
    }

    /**
     * Mark a message as read
     *
     * @param messageId The message ID
     * @return true if successful
     */
    public boolean markMessageAsRead(String messageId) {
        // getUnreadCount counts rows where read_at is null, so each successful call here lowers
        // that count by one for the recipient of the message.
        JsonObject body = new JsonObject();
        body.addProperty("read_at", getCurrentTimestamp());

        // The row is chosen only by its message id; failures other than network errors return
        // false without a log line.
        try (Response response = makeAuthenticatedRequest("/rest/v1/messages?id=eq." + messageId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Message marked as read: " + messageId);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to mark message as read: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get unread message count for current user
     *
     * @return Number of unread messages
     */
    public int getUnreadCount() {
        // Without a stored user ID the count is 0 and no request is sent.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            return 0;
        }

        // Unread means addressed to the current user with read_at still null; select=id keeps the
        // payload small, since the count is just the length of the returned array.
        String endpoint = "/rest/v1/messages?recipient_id=eq." + userId +
                         "&read_at=is.null&select=id";

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                JsonArray messages = JsonParser.parseString(responseBody).getAsJsonArray();
                return messages.size();
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to get unread count: " + e.getMessage());
        }
        // Zero is also returned for HTTP errors and network failures, so a zero does not prove
        // there are no unread messages.
        return 0;
    }

    /**
     * Get friend servers (servers hosted by friends)
     */
    public ServerListResult getFriendServers() {
        logDebug("\n[Tunnely] === Getting Friend Servers ===");
        
        // Active servers with a heartbeat within the last 90 seconds
        String endpoint = "/rest/v1/servers?" +
                "status=eq.active" +
                "&last_heartbeat=gte." + getTimestamp90SecondsAgo() +
                "&select=*,host:host_id(minecraft_name),minecraft_version,mod_loader,modpack_id,modpack_version" +
                "&order=created_at.desc";
        
        // The cutoff comes from the local clock via getTimestamp90SecondsAgo, so a host that calls
        // updateServerHeartbeat at least every 90 seconds stays listed and one that stops drops
        // out of this list even while its status still reads active. The query filters only on
        // status and heartbeat age, and the host alias embeds the host's profile name through
        // host_id.
        logDebug("[Tunnely] Endpoint: " + endpoint);
        logDebug("[Tunnely] Note: Filtering for active servers with heartbeat within last 90 seconds");

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Friend servers retrieved successfully");
                return new ServerListResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch friend servers (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new ServerListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching friend servers: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new ServerListResult(false, null, errorMsg);
        }
    }

    /**
     * Get pending server invites
     */
    public InviteListResult getPendingInvites() {
        logDebug("\n[Tunnely] === Getting Pending Invites ===");
        
        // Pending invites addressed to the current user; the stored user ID is placed straight
        // into the invitee filter.
        String endpoint = "/rest/v1/invites?" +
                "status=eq.pending" +
                "&invitee_id=eq." + config.getSupabaseUserId() +
                "&select=*";
        
        logDebug("[Tunnely] Endpoint: " + endpoint);

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Invites retrieved successfully");
                return new InviteListResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch invites (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new InviteListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching invites: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new InviteListResult(false, null, errorMsg);
        }
    }

    /**
     * Send a server invite to a friend
     * Creates an invite record in the database
     *
     * @param serverId The server ID
     * @param friendId The friend's user ID
     * @return True if successful
     */
    public boolean sendInvite(String serverId, String friendId) {
        logDebug("\n[Tunnely] === Sending Invite ===");
        logDebug("[Tunnely] Server ID: " + serverId);
        logDebug("[Tunnely] Friend ID: " + friendId);

        // The body holds the server, the invitee and the pending status; getPendingInvites finds
        // it through invitee_id and status.
        JsonObject body = new JsonObject();
        body.addProperty("server_id", serverId);
        body.addProperty("invitee_id", friendId);
        body.addProperty("status", "pending");

        try (Response response = makeAuthenticatedRequest("/rest/v1/invites", "POST", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Invite sent successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Invite failed (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to send invite: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accept a server invite
     *
     * @param inviteId The invite ID
     * @return True if successful
     */
    public boolean acceptInvite(String inviteId) {
        logDebug("\n[Tunnely] === Accepting Invite ===");
        logDebug("[Tunnely] Invite ID: " + inviteId);

        // An accepted invite stays as a row with status "accepted", so it drops out of
        // getPendingInvites, while declineInvite deletes the row instead.
        JsonObject body = new JsonObject();
        body.addProperty("status", "accepted");

        try (Response response = makeAuthenticatedRequest("/rest/v1/invites?id=eq." + inviteId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Invite accepted successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to accept invite (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to accept invite: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decline a server invite
     *
     * @param inviteId The invite ID
     * @return True if successful
     */
    public boolean declineInvite(String inviteId) {
        logDebug("\n[Tunnely] === Declining Invite ===");
        logDebug("[Tunnely] Invite ID: " + inviteId);

        // Declining removes the invite row entirely rather than recording a declined status.
        try (Response response = makeAuthenticatedRequest("/rest/v1/invites?id=eq." + inviteId, "DELETE", null)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Invite declined successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to decline invite (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to decline invite: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get public servers
     */
    public ServerListResult getPublicServers() {
        logDebug("\n[Tunnely] === Getting Public Servers ===");
        
        // Query for public servers (visibility = 'public' OR is_public = true)
        // Also fetch compatibility and capacity fields
        String endpoint = "/rest/v1/servers?" +
                "status=eq.active" +
                "&or=(visibility.eq.public,is_public.eq.true)" +
                "&last_heartbeat=gte." + getTimestamp90SecondsAgo() +
                "&select=*,host:host_id(minecraft_name),minecraft_version,mod_loader,modpack_id,modpack_version,relay_region,relay_id,relay_url,current_players,max_players" +
                "&order=created_at.desc";
        
        // The or-filter matches a row marked public through either the visibility column or the
        // is_public flag; registerServer and updateServerVisibility write both columns together.
        // The select adds relay and player-count columns to what getFriendServers fetches, and the
        // same 90-second heartbeat cutoff applies.
        logDebug("[Tunnely] Endpoint: " + endpoint);
        logDebug("[Tunnely] Note: Filtering for active servers with heartbeat within last 90 seconds");
        logDebug("[Tunnely] Note: Fetching compatibility fields (minecraft_version, mod_loader, modpack_id, modpack_version)");
        logDebug("[Tunnely] Note: Fetching player capacity fields (current_players, max_players)");

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Public servers retrieved successfully");
                return new ServerListResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch public servers (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new ServerListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching public servers: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new ServerListResult(false, null, errorMsg);
        }
    }

    /**
     * Get available relays
     */
    public RelayListResult getAvailableRelays() {
        logDebug("\n[Tunnely] === Getting Available Relays ===");
        
        // Query for active relays, ordered by priority
        String endpoint = "/rest/v1/relays?status=eq.active&select=id,region,url,priority&order=priority.asc";
        
        // Only active relays are returned, with id, region, url and priority, sorted by priority
        // ascending so the lowest number comes first.
        logDebug("[Tunnely] Endpoint: " + endpoint);

        try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String data = response.body().string();
                logDebug("[Tunnely] Relays retrieved successfully");
                return new RelayListResult(true, data, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch relays (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new RelayListResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching relays: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            e.printStackTrace();
            return new RelayListResult(false, null, errorMsg);
        }
    }

    /**
     * Get timestamp for 90 seconds ago in ISO 8601 format
     */
    private String getTimestamp90SecondsAgo() {
        // 90 * 1000 is 90000 ms. Example: at 12:00:00.000 UTC the result has a time part of
        // 11:58:30.000Z, in the same format as getCurrentTimestamp.
        long currentTimeMillis = System.currentTimeMillis();
        long ninetySecondsAgo = currentTimeMillis - (90 * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(ninetySecondsAgo));
    }
    
    // ===========================
    // Server Heartbeat Methods
    // ===========================
    
    /**
     * Update server heartbeat to indicate server is still alive
     */
    public boolean updateServerHeartbeat(String serverId, int currentPlayers, int maxPlayers) {
        // Instant.toString() gives ISO 8601 in UTC, but with a variable number of fraction digits
        // (none on a whole second), unlike the fixed milliseconds of getCurrentTimestamp. Status
        // is set back to active on each beat, so a server marked inactive by markServerInactive is
        // listed again by its next successful heartbeat.
        JsonObject body = new JsonObject();
        body.addProperty("last_heartbeat", Instant.now().toString());
        body.addProperty("status", "active");
        body.addProperty("current_players", currentPlayers);
        body.addProperty("max_players", maxPlayers);

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?id=eq." + serverId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (!success) {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to update heartbeat (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to update heartbeat: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Mark server as inactive
     */
    public boolean markServerInactive(String serverId) {
        // Sends the same PATCH as unregisterServer; only the log text differs.
        JsonObject body = new JsonObject();
        body.addProperty("status", "inactive");

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?id=eq." + serverId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (!success) {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to mark inactive (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to mark server inactive: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Call the database function to clean up stale servers
     */
    public boolean cleanupStaleServers() {
        logDebug("[Tunnely] Triggering cleanup of stale servers...");

        // An empty JSON object calls the database function with no arguments; what it changes is
        // defined by that function, not here.
        try (Response response = makeAuthenticatedRequest("/rest/v1/rpc/cleanup_stale_servers", "POST", new JsonObject())) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Cleanup completed successfully");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Cleanup failed (HTTP " + response.code() + "): " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to cleanup stale servers: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Make an authenticated request to Supabase
     * Uses the user's JWT token
     */
    public Response makeAuthenticatedRequest(String endpoint, String method, JsonObject body) throws IOException {
        // The endpoint must start with "/" and carry its own query string, since it is appended to
        // the base URL as is.
        String url = config.getSupabaseUrl() + endpoint;

        logDebug("=== [Tunnely] Making Authenticated Request ===");
        logDebug("URL: " + url);
        logDebug("Method: " + method);
        logDebug("Endpoint: " + endpoint);
        logDebug("Has JWT Token: " + (config.getUserJwtToken() != null && !config.getUserJwtToken().isEmpty()));
        logDebug("JWT Token (first 20 chars): " + (config.getUserJwtToken() != null && config.getUserJwtToken().length() > 20 ? config.getUserJwtToken().substring(0, 20) + "..." : "null"));

        // The anon key identifies the project and the bearer token the user; both are read from
        // the configuration at each call, so a token stored by refreshAccessToken is used on the
        // next request.
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .addHeader("Content-Type", "application/json");

        String requestBodyJson = "";
        // Three cases: a non-GET call with a body sends it as JSON; a GET ignores any body passed
        // in; a non-GET call without a body sends an empty JSON-typed body, because OkHttp rejects
        // POST and PATCH requests built with no body at all.
        if (body != null && !method.equals("GET")) {
            requestBodyJson = GSON.toJson(body);
            logDebug("Request Body: " + requestBodyJson);
            requestBuilder.method(method, RequestBody.create(JSON, requestBodyJson));
        } else if (method.equals("GET")) {
            logDebug("Request Body: (none - GET request)");
            requestBuilder.get();
        } else {
            // Non-GET requests without a payload send an empty body
            logDebug("Request Body: (empty)");
            requestBuilder.method(method, RequestBody.create(JSON, ""));
        }

        // Asking for the representation makes POST and PATCH answer with the affected rows as a
        // JSON array; sendMessage and registerServer read the new id from that array. GET and
        // DELETE do not get the header.
        if (method.equals("POST") || method.equals("PATCH")) {
            requestBuilder.addHeader("Prefer", "return=representation");
        }

        // Network failures throw IOException to the caller; HTTP error statuses do not throw, so
        // each caller checks isSuccessful itself.
        Response response = httpClient.newCall(requestBuilder.build()).execute();

        // Read the response body once and store it
        String responseBody = response.body() != null ? response.body().string() : "No response body";

        // The body read just above is wrapped in a new ResponseBody in the return below, keeping
        // the original content type, so callers can call body().string() once more even though the
        // network stream has been consumed. A missing body reaches callers as the placeholder
        // text, and callers close the returned copy with try-with-resources.
        logDebug("Response Code: " + response.code());
        logDebug("Response Message: " + response.message());
        logDebug("Response Body: " + responseBody);
        logDebug("=== [Tunnely] Request Complete ===\n");

        // Create a new Response object with the body that can be read again
        return response.newBuilder()
                .body(ResponseBody.create(response.body().contentType(), responseBody))
                .build();
    }

    /**
     * Register a server session in the servers table (signature without ports list)
     * Delegates to the full method with null ports
     */
    public ServerRegistrationResult registerServer(String minecraftUuid, int serverPort, String gameMode, String visibility, String serverName, String minecraftVersion, String modLoader, String modpackId, String modpackVersion, String relayId, String relayRegion, String relayUrl, int maxPlayers) {
        // Passing null for the port list means no forwarded_ports key is sent at all.
        return registerServer(minecraftUuid, serverPort, gameMode, visibility, serverName, minecraftVersion, modLoader, modpackId, modpackVersion, relayId, relayRegion, relayUrl, maxPlayers, null);
    }

    /**
     * Register a server session in the servers table
     * @param minecraftUuid The Minecraft UUID
     * @param serverPort The server port
     * @param gameMode The game mode
     * @param visibility The visibility level
     * @param serverName The server name
     * @param minecraftVersion The Minecraft version (e.g., "1.20.1")
     * @param modLoader The mod loader name (e.g., "fabric", "forge") or null for vanilla
     * @param modpackId The modpack identifier or null
     * @param modpackVersion The modpack version or null
     * @param relayId The ID of the selected relay
     * @param relayRegion The region of the selected relay
     * @param relayUrl The URL of the selected relay
     * @param maxPlayers The maximum number of players
     * @param portForwards Optional list of additional PortForwardingConfig entries to include in `forwarded_ports` (may be null)
     * @return ServerRegistrationResult with session ID
     */
    public ServerRegistrationResult registerServer(String minecraftUuid, int serverPort, String gameMode, String visibility, String serverName, String minecraftVersion, String modLoader, String modpackId, String modpackVersion, String relayId, String relayRegion, String relayUrl, int maxPlayers, List<PortForwardingConfig> portForwards) {
        // host_id comes from the stored user ID, and each new row starts active with zero current
        // players; updateServerHeartbeat later overwrites the status and both player counts.
        JsonObject body = new JsonObject();
        body.addProperty("host_id", config.getSupabaseUserId());
        body.addProperty("minecraft_uuid", minecraftUuid);
        body.addProperty("server_port", serverPort);
        body.addProperty("game_mode", gameMode);
        body.addProperty("status", "active");
        body.addProperty("current_players", 0);
        body.addProperty("max_players", maxPlayers);
        
        // Set visibility (defaulting to invite_only if invalid)
        // Valid values: "public", "friends_only", "invite_only"
        String validVisibility = visibility;
        // Example: "friends_only" is kept, while "Public" with a capital letter or "private"
        // become "invite_only". is_public is computed from the raw argument, but it is true only
        // for exactly "public", which is also the only input that stays "public", so the two
        // columns agree.
        if (!visibility.equals("public") && !visibility.equals("friends_only") && !visibility.equals("invite_only")) {
            validVisibility = "invite_only";
        }
        body.addProperty("visibility", validVisibility);
        // Also set is_public
        body.addProperty("is_public", visibility.equals("public"));
        
        // server_name is sent even when it is null; the version, loader, modpack and relay fields
        // that follow are added only when non-null and non-empty, so an empty string leaves the
        // key out of the insert entirely.
        body.addProperty("server_name", serverName);
        
        // Store Minecraft version and mod loader info
        if (minecraftVersion != null && !minecraftVersion.isEmpty()) {
            body.addProperty("minecraft_version", minecraftVersion);
        }
        if (modLoader != null && !modLoader.isEmpty()) {
            body.addProperty("mod_loader", modLoader);
        }
        // Store modpack info if provided
        if (modpackId != null && !modpackId.isEmpty()) {
            body.addProperty("modpack_id", modpackId);
        }
        if (modpackVersion != null && !modpackVersion.isEmpty()) {
            body.addProperty("modpack_version", modpackVersion);
        }

        if (relayId != null && !relayId.isEmpty()) {
            body.addProperty("relay_id", relayId);
        }

        if (relayRegion != null && !relayRegion.isEmpty()) {
            body.addProperty("relay_region", relayRegion);
        }

        if (relayUrl != null && !relayUrl.isEmpty()) {
            body.addProperty("relay_url", relayUrl);
        }
        
        // Add forwarded_ports for the enabled port forwarding configs
        if (portForwards != null && !portForwards.isEmpty()) {
            // Only enabled entries are copied, each as an object with port, protocol via
            // toString() and service. Example: three configs with one disabled give two entries;
            // if all are disabled an empty array is still sent, while a null or empty list sends
            // no key.
            JsonArray forwardedPortsArray = new JsonArray();
            
            for (PortForwardingConfig portConfig : portForwards) {
                if (portConfig.isEnabled()) {
                    JsonObject portObj = new JsonObject();
                    portObj.addProperty("port", portConfig.getPort());
                    portObj.addProperty("protocol", portConfig.getProtocol().toString());
                    portObj.addProperty("service", portConfig.getServiceName());
                    forwardedPortsArray.add(portObj);
                }
            }
            
            body.add("forwarded_ports", forwardedPortsArray);
            logDebug("[Tunnely] Forwarding " + forwardedPortsArray.size() + " additional port(s)");
        }
        
        // Log text only: a null modLoader prints as "vanilla", and the modpack part appears
        // whenever modpackId is non-null, even if it is empty.
        logDebug("[Tunnely] Server compatibility: MC " + minecraftVersion + ", Loader: " + (modLoader != null ? modLoader : "vanilla") + 
                (modpackId != null ? ", Modpack: " + modpackId + " v" + modpackVersion : ""));

        // Because makeAuthenticatedRequest adds Prefer: return=representation to this POST, a
        // successful insert answers with an array holding the new row.
        try (Response response = makeAuthenticatedRequest("/rest/v1/servers", "POST", body)) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                
                // Check for empty response
                if (responseBody == null || responseBody.trim().isEmpty()) {
                    return new ServerRegistrationResult(false, null, 
                        "Server created but response body is empty. Check Supabase response headers.");
                }
                
                // The id read below becomes the session ID, the value that updateServerHeartbeat,
                // updateServerEndpoint, updateServerVisibility and unregisterServer filter on with
                // id=eq.
                JsonArray jsonArray = GSON.fromJson(responseBody, JsonArray.class);
                
                // Check for empty array
                if (jsonArray == null || jsonArray.size() == 0) {
                    return new ServerRegistrationResult(false, null, 
                        "Server created but response is empty array. Response: " + responseBody);
                }
                
                JsonObject jsonResponse = jsonArray.get(0).getAsJsonObject();
                
                if (!jsonResponse.has("id")) {
                    return new ServerRegistrationResult(false, null, 
                        "Server created but response missing 'id' field. Response: " + responseBody);
                }
                
                String sessionId = jsonResponse.get("id").getAsString();
                return new ServerRegistrationResult(true, sessionId, null);
            } else {
                // On HTTP failure the raw body becomes the error text without parseSupabaseError
                // and without a log line, unlike most other methods here.
                String errorMsg = response.body() != null ? response.body().string() : "Unknown error";
                return new ServerRegistrationResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            return new ServerRegistrationResult(false, null, "Failed to register server: " + e.getMessage());
        }
    }

    /**
     * Mark server session as inactive
     */
    public boolean unregisterServer(String sessionId) {
        // The row is kept and only its status changes, so it drops out of getFriendServers and
        // getPublicServers, which both require status active.
        JsonObject body = new JsonObject();
        body.addProperty("status", "inactive");

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?id=eq." + sessionId, "PATCH", body)) {
            return response.isSuccessful();
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to unregister server: " + e.getMessage());
            return false;
        }
    }

    /**
     * Update server session with public endpoint
     */
    public boolean updateServerEndpoint(String sessionId, String publicEndpoint) {
        // Only public_endpoint is changed; the rest of the server row is left as registered.
        JsonObject body = new JsonObject();
        body.addProperty("public_endpoint", publicEndpoint);

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?id=eq." + sessionId, "PATCH", body)) {
            if (response.isSuccessful()) {
                logDebug("[Tunnely] Updated server endpoint in database: " + publicEndpoint);
                return true;
            } else {
                String errorMsg = response.body() != null ? response.body().string() : "Unknown error";
                System.err.println("[Tunnely] Failed to update server endpoint: " + errorMsg);
                return false;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to update server endpoint: " + e.getMessage());
            return false;
        }
    }

    /**
     * Update server visibility
     * @param sessionId Server session ID
     * @param visibility New visibility level (public, friends_only, invite_only)
     * @return True if successful
     */
    public boolean updateServerVisibility(String sessionId, String visibility) {
        // Both visibility and is_public are written, so the or-filter in getPublicServers matches
        // through either column. The value is sent as given, without the invite_only fallback that
        // registerServer applies.
        JsonObject body = new JsonObject();
        body.addProperty("visibility", visibility);
        body.addProperty("is_public", visibility.equals("public"));

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?id=eq." + sessionId, "PATCH", body)) {
            if (response.isSuccessful()) {
                logDebug("[Tunnely] Updated server visibility in database: " + visibility);
                return true;
            } else {
                String errorMsg = response.body() != null ? response.body().string() : "Unknown error";
                System.err.println("[Tunnely] Failed to update server visibility: " + errorMsg);
                return false;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to update server visibility: " + e.getMessage());
            return false;
        }
    }

    /**
     * Request a one-time connection ticket from Supabase Edge Function
     */
    public String requestConnectionTicket(String sessionId) {
        // Calls the generate-ticket edge function with the session ID and reads the "ticket"
        // string from the JSON answer; null comes back on a non-2xx status or a network error.
        JsonObject body = new JsonObject();
        body.addProperty("session_id", sessionId);

        try (Response response = makeAuthenticatedRequest("/functions/v1/generate-ticket", "POST", body)) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                JsonObject jsonResponse = GSON.fromJson(responseBody, JsonObject.class);
                return jsonResponse.get("ticket").getAsString();
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to request ticket: " + e.getMessage());
        }
        return null;
    }

    /**
     * Validate auth token - refreshes it when the server rejects it
     */
    public boolean validateAuth() {
        // Without stored auth no request is sent and the result is false.
        if (!config.isAuthenticated()) {
            return false;
        }

        // Try a simple authenticated request to check if token is valid
        try {
            // Try to fetch user profile - this is a lightweight auth check
            String endpoint = "/rest/v1/user_profiles?select=id&limit=1";
            // A light check: one row with only the id column from user_profiles is enough to see
            // whether the token is accepted.
            try (Response response = makeAuthenticatedRequest(endpoint, "GET", null)) {
                if (response.isSuccessful()) {
                    // Token is still valid
                    return true;
                }
                
                // If we get 401/403, token is expired - try to refresh
                if (response.code() == 401 || response.code() == 403) {
                    // The refresh runs while the first response is still open, and the original
                    // query is not repeated; a caller that needs its own request to succeed must
                    // send it again after this returns true.
                    System.out.println("[Tunnely] Access token expired, attempting to refresh...");
                    
                    if (refreshAccessToken()) {
                        System.out.println("[Tunnely] Token refreshed successfully");
                        return true;
                    } else {
                        // On a failed refresh the stored auth is cleared before returning false,
                        // so the next validateAuth or needsLogin starts from cleared data.
                        System.err.println("[Tunnely] Token refresh failed - please log in again");
                        // Clear invalid auth data
                        config.clearAuth();
                        return false;
                    }
                }
                
                // Other errors - assume token is still valid
                return true;
            }
        } catch (Exception e) {
            // Exceptions, such as network errors, give false without clearing stored auth, unlike
            // the failed-refresh path above.
            System.err.println("[Tunnely] Auth validation error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Refresh the access token using the refresh token
     * Stores the new refresh token when one is returned
     */
    public boolean refreshAccessToken() {
        // The refresh token is empty after signInWithOAuth, or after a sign-in whose response had
        // none, and then this returns false at once without a request.
        String refreshToken = config.getUserRefreshToken();
        if (refreshToken == null || refreshToken.isEmpty()) {
            System.err.println("[Tunnely] No refresh token available");
            return false;
        }

        JsonObject body = new JsonObject();
        body.addProperty("refresh_token", refreshToken);

        // Refresh grant: only the anon key and the refresh token are sent; the old access token is
        // not included.
        String url = config.getSupabaseUrl() + "/auth/v1/token?grant_type=refresh_token";
        logDebug("[Tunnely] Attempting to refresh access token");

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] Token refresh response code: " + response.code());

            if (!response.isSuccessful()) {
                String errorMsg = parseSupabaseError(responseBody);
                System.err.println("[Tunnely] Token refresh failed: " + errorMsg);
                return false;
            }

            try {
                JsonObject responseJson = GSON.fromJson(responseBody, JsonObject.class);

                // A 2xx answer without access_token counts as a failure, and nothing is stored.
                if (responseJson.has("access_token")) {
                    String newAccessToken = responseJson.get("access_token").getAsString();
                    // Keep the old refresh token if no new one is returned
                    String newRefreshToken = responseJson.has("refresh_token") ?
                            responseJson.get("refresh_token").getAsString() : refreshToken;

                    // Saving both values replaces the pair that makeAuthenticatedRequest reads on
                    // its next call; the stored user ID is left as it was.
                    config.setUserJwtToken(newAccessToken);
                    config.setUserRefreshToken(newRefreshToken);
                    config.save();

                    logDebug("[Tunnely] Access token refreshed successfully");
                    return true;
                } else {
                    System.err.println("[Tunnely] Token refresh response missing access_token");
                    return false;
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to parse token refresh response: " + e.getMessage());
                return false;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error during token refresh: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if user needs to log in
     * Returns true if login is required
     */
    public boolean needsLogin() {
        // Without stored auth this returns true with no request; otherwise it runs validateAuth,
        // which may refresh the token or clear stored auth as a side effect.
        if (!config.isAuthenticated()) {
            return true;
        }

        // If have tokens, check if they're still valid
        return !validateAuth();
    }

    /**
     * Check whether the current token is accepted, using a simple servers query
     */
    public boolean isTokenValid() {
        // Unlike validateAuth this never refreshes or clears anything, and any non-2xx status
        // counts as invalid, while validateAuth reports true for errors other than 401 and 403.
        if (!config.isAuthenticated()) {
            return false;
        }

        try (Response response = makeAuthenticatedRequest("/rest/v1/servers?limit=1", "GET", null)) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Record user's acceptance of Terms of Service
     * Calls the add_tos_acceptance RPC function
     * @param tosVersion The TOS version being accepted
     * @return True if successfully recorded
     */
    public boolean recordTosAcceptance(String tosVersion) {
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely] Cannot record TOS acceptance: No user ID available");
            return false;
        }

        if (tosVersion == null || tosVersion.isEmpty()) {
            System.err.println("[Tunnely] Cannot record TOS acceptance: No version provided");
            return false;
        }

        logDebug("[Tunnely] Recording TOS acceptance: version " + tosVersion + " for user " + userId);

        try {
            // The JSON keys p_user_id and p_version are passed to the database function as named
            // arguments, so they must match its parameter names.
            String endpoint = "/rest/v1/rpc/add_tos_acceptance";
            
            JsonObject body = new JsonObject();
            body.addProperty("p_user_id", userId);
            body.addProperty("p_version", tosVersion);

            try (Response response = makeAuthenticatedRequest(endpoint, "POST", body)) {
                if (response.isSuccessful()) {
                    logDebug("[Tunnely] TOS acceptance recorded in database");
                    return true;
                } else {
                    String errorBody = response.body() != null ? response.body().string() : "No error body";
                    System.err.println("[Tunnely] Failed to record TOS acceptance (HTTP " + response.code() + "): " + errorBody);
                    return false;
                }
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error recording TOS acceptance: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sign in with an OAuth access token
     * Validates the token by fetching the user from Supabase
     */
    public AuthResult signInWithOAuth(String accessToken) {
        logDebug("[Tunnely] Validating OAuth token with Supabase...");

        // Get user information using the access token
        String url = config.getSupabaseUrl() + "/auth/v1/user";

        // The OAuth access token is checked by asking the auth user endpoint whom it belongs to; a
        // 2xx answer with an id means the server accepted it.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] OAuth user info response code: " + response.code());

            if (!response.isSuccessful()) {
                String errorMsg = parseSupabaseError(responseBody);
                System.err.println("[Tunnely] OAuth validation failed: " + errorMsg);
                return new AuthResult(false, null, null, errorMsg);
            }

            try {
                JsonObject user = GSON.fromJson(responseBody, JsonObject.class);

                if (user.has("id")) {
                    String userId = user.get("id").getAsString();

                    // Store the validated token and user info; the previous account's refresh token goes
                    config.setUserJwtToken(accessToken);
                    // With an empty refresh token, refreshAccessToken returns false at once, so
                    // when this access token expires validateAuth clears the stored auth and a new
                    // sign-in is needed.
                    config.setUserRefreshToken("");
                    config.setSupabaseUserId(userId);
                    config.save();

                    logDebug("[Tunnely] OAuth login successful for user: " + userId);
                    return new AuthResult(true, accessToken, userId, null);
                } else {
                    return new AuthResult(false, null, null, "Response missing user ID");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to parse user response: " + e.getMessage());
                return new AuthResult(false, null, null, "Failed to parse response: " + e.getMessage());
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error during OAuth validation: " + e.getMessage());
            e.printStackTrace();
            return new AuthResult(false, null, null, "Network error: " + e.getMessage());
        }
    }

    /**
     * Exchange authorization code for JWT token
     * This is the second step of the OAuth flow
     */
    public AuthResult exchangeCodeForToken(String code, String redirectUri) {
        // Passing null for the verifier means no code_verifier key is added to the body.
        return exchangeCodeForToken(code, redirectUri, null);
    }

    /**
     * Exchange authorization code for JWT token with optional PKCE code_verifier.
     * This is the second step of the OAuth flow and automatically retries
     * with an alternative grant_type when the server reports "unsupported_grant_type".
     */
    public AuthResult exchangeCodeForToken(String code, String redirectUri, String codeVerifier) {
        logDebug("[Tunnely] Exchanging OAuth code for token..." + (codeVerifier != null ? " (PKCE)" : ""));

        JsonObject body = new JsonObject();
        // The PKCE grant uses the keys auth_code and redirect_to; code_verifier is added only when
        // it is non-null and non-empty.
        body.addProperty("auth_code", code);
        body.addProperty("redirect_to", redirectUri);
        if (codeVerifier != null && !codeVerifier.isEmpty()) {
            body.addProperty("code_verifier", codeVerifier);
        }

        String url = config.getSupabaseUrl() + "/auth/v1/token?grant_type=pkce";

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, GSON.toJson(body)))
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Content-Type", "application/json")
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "No response body";
            logDebug("[Tunnely] Token exchange response code: " + response.code());

            if (!response.isSuccessful()) {
                String errorMsg = parseSupabaseError(responseBody);
                System.err.println("[Tunnely] Token exchange failed: " + errorMsg);
                logDebug("[Tunnely] Token exchange response body: " + responseBody);

                // If server reports unsupported grant type, retry with authorization_code
                if (responseBody.toLowerCase().contains("unsupported_grant_type")) {
                    // The match is a case-insensitive substring search on the whole error body.
                    // There is a single retry with the keys renamed to code and redirect_uri, and
                    // its outcome is final, whether it succeeds or fails.
                    logDebug("[Tunnely] Retrying token exchange with grant_type=authorization_code");

                    JsonObject altBody = new JsonObject();
                    altBody.addProperty("code", code);
                    altBody.addProperty("redirect_uri", redirectUri);
                    if (codeVerifier != null && !codeVerifier.isEmpty()) {
                        altBody.addProperty("code_verifier", codeVerifier);
                    }

                    String altUrl = config.getSupabaseUrl() + "/auth/v1/token?grant_type=authorization_code";
                    Request altRequest = new Request.Builder()
                            .url(altUrl)
                            .post(RequestBody.create(JSON, GSON.toJson(altBody)))
                            .addHeader("apikey", config.getSupabaseAnonKey())
                            .addHeader("Content-Type", "application/json")
                            .build();

                    try (Response altResponse = httpClient.newCall(altRequest).execute()) {
                        String altRespBody = altResponse.body() != null ? altResponse.body().string() : "No response body";
                        logDebug("[Tunnely] Alt token exchange response code: " + altResponse.code());

                        // A 2xx retry lacking access_token, user or a user id returns the generic
                        // "missing" message, while the main path below gives a separate message
                        // for a missing id.
                        if (altResponse.isSuccessful()) {
                            JsonObject responseJson = GSON.fromJson(altRespBody, JsonObject.class);
                            if (responseJson.has("access_token") && responseJson.has("user")) {
                                String accessToken = responseJson.get("access_token").getAsString();
                                JsonObject user = responseJson.getAsJsonObject("user");

                                if (user.has("id")) {
                                    String userId = user.get("id").getAsString();
                                    config.setUserJwtToken(accessToken);
                                    config.setUserRefreshToken(responseJson.has("refresh_token") ?
                                            responseJson.get("refresh_token").getAsString() : "");
                                    config.setSupabaseUserId(userId);
                                    config.save();
                                    logDebug("[Tunnely] Alt token exchange successful for user: " + userId);
                                    return new AuthResult(true, accessToken, userId, null);
                                }
                            }
                            return new AuthResult(false, null, null, "Response missing access_token or user data");
                        } else {
                            String altErr = parseSupabaseError(altRespBody);
                            System.err.println("[Tunnely] Alt token exchange failed: " + altErr);
                            logDebug("[Tunnely] Alt token exchange response body: " + altRespBody);
                            return new AuthResult(false, null, null, altErr);
                        }
                    }
                }

                // Any other failure of the first request returns its parsed error with no retry.
                return new AuthResult(false, null, null, errorMsg);
            }

            try {
                JsonObject responseJson = GSON.fromJson(responseBody, JsonObject.class);

                if (responseJson.has("access_token") && responseJson.has("user")) {
                    String accessToken = responseJson.get("access_token").getAsString();
                    JsonObject user = responseJson.getAsJsonObject("user");

                    if (user.has("id")) {
                        String userId = user.get("id").getAsString();

                        // Store JWT token, refresh token and user ID
                        config.setUserJwtToken(accessToken);
                        // A missing refresh_token is stored as an empty string, so later refreshes
                        // fail at once and a new login is needed when the access token expires.
                        config.setUserRefreshToken(responseJson.has("refresh_token") ?
                                responseJson.get("refresh_token").getAsString() : "");
                        config.setSupabaseUserId(userId);
                        config.save();

                        logDebug("[Tunnely] Token exchange successful for user: " + userId);
                        return new AuthResult(true, accessToken, userId, null);
                    } else {
                        return new AuthResult(false, null, null, "Response missing user ID");
                    }
                } else {
                    return new AuthResult(false, null, null, "Response missing access_token or user data");
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Failed to parse token response: " + e.getMessage());
                return new AuthResult(false, null, null, "Failed to parse response: " + e.getMessage());
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Network error during token exchange: " + e.getMessage());
            e.printStackTrace();
            return new AuthResult(false, null, null, "Network error: " + e.getMessage());
        }
    }

    /**
     * Get user email from Supabase using current JWT token
     */
    public String getUserEmail() {
        // Uses the stored token without refreshing it, and returns null when the status is not
        // 2xx, when the user object has no email key, or on any exception.
        String url = config.getSupabaseUrl() + "/auth/v1/user";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("apikey", config.getSupabaseAnonKey())
                .addHeader("Authorization", "Bearer " + config.getUserJwtToken())
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                JsonObject user = GSON.fromJson(responseBody, JsonObject.class);

                if (user.has("email")) {
                    return user.get("email").getAsString();
                }
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Error getting user email: " + e.getMessage());
        }
        return null;
    }

    /**
     * Percent-encode a value for use inside a query string parameter
     */
    private static String encodeQueryValue(String value) {
        try {
            // URLEncoder uses form encoding, which turns a space into "+"; the replace turns that
            // into %20 for a query value. Example: "Steve Jones" becomes "Steve%20Jones". A null
            // value becomes the text "null" through String.valueOf.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parse Supabase error response and extract readable error message
     */
    private String parseSupabaseError(String responseBody) {
        try {
            // Keys are tried in a fixed order and the first present wins. Example:
            // {"error":"invalid_grant","error_description":"Invalid login credentials"} returns
            // "Invalid login credentials".
            JsonObject errorResponse = GSON.fromJson(responseBody, JsonObject.class);
            // Supabase error responses typically have: {"error": "...", "error_description": "..."}
            if (errorResponse.has("error_description")) {
                return errorResponse.get("error_description").getAsString();
            } else if (errorResponse.has("error")) {
                return errorResponse.get("error").getAsString();
            } else if (errorResponse.has("msg")) {
                return errorResponse.get("msg").getAsString();
            } else if (errorResponse.has("message")) {
                return errorResponse.get("message").getAsString();
            }
        } catch (Exception e) {
            // Fallback to raw response if JSON parsing fails
        }
        // The raw body is also returned when it is a JSON object with none of the four keys, or
        // not JSON at all; an empty body makes Gson return null, the has call then throws, and the
        // empty string is returned.
        return responseBody;
    }

    /**
     * Result of authentication attempt
     */
    public static class AuthResult {
        /**
         * On success accessToken and userId are set and error is null. After a sign-up that still
         * needs email confirmation, success is false while userId is set and error holds the
         * message.
         */
        public final boolean success;
        public final String accessToken;
        public final String userId;
        public final String error;

        public AuthResult(boolean success, String accessToken, String userId, String error) {
            this.success = success;
            this.accessToken = accessToken;
            this.userId = userId;
            this.error = error;
        }
    }

    /**
     * Result of server registration
     */
    public static class ServerRegistrationResult {
        /**
         * sessionId is the id of the new server row; it is null whenever success is false.
         */
        public final boolean success;
        public final String sessionId;
        public final String error;

        public ServerRegistrationResult(boolean success, String sessionId, String error) {
            this.success = success;
            this.sessionId = sessionId;
            this.error = error;
        }
    }

    /**
     * Result of fetching friends list
     */
    public static class FriendListResult {
        /**
         * data holds raw JSON array text: the merged array for getFriends, or the response body as
         * returned for the pending and outgoing lists. It is null whenever success is false.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public FriendListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Result of fetching servers list
     */
    public static class ServerListResult {
        /**
         * data is the raw JSON array of server rows from getFriendServers or getPublicServers,
         * null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public ServerListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Result of fetching invites list
     */
    public static class InviteListResult {
        /**
         * data is the raw JSON array of pending invite rows, null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public InviteListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Result of looking up a user by Minecraft name
     */
    public static class UserLookupResult {
        /**
         * minecraftName is the name as stored in the returned row, not the text the caller
         * searched for.
         */
        public final boolean success;
        public final String userId;
        public final String minecraftName;
        public final String error;

        public UserLookupResult(boolean success, String userId, String minecraftName, String error) {
            this.success = success;
            this.userId = userId;
            this.minecraftName = minecraftName;
            this.error = error;
        }
    }

    /**
     * Result of fetching available relays
     */
    public static class RelayListResult {
        /**
         * data is the raw JSON array of active relays in priority order, null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public RelayListResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Result of fetching messages
     */
    public static class MessagesResult {
        /**
         * data is the raw JSON array from getMessages, newest first, null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public MessagesResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    // ==================== E2EE / Encryption Methods ====================

    /**
     * Upload public encryption key to Supabase.
     *
     * @param publicKey The public key to store in the user's profile
     * @return true if successful
     */
    public boolean uploadPublicKey(String publicKey) {
        logDebug("\n[Tunnely] === Uploading Public Key ===");

        // Without a stored user ID nothing is uploaded and false is returned.
        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely] Not authenticated");
            return false;
        }

        JsonObject body = new JsonObject();
        body.addProperty("public_key", publicKey);

        // Updates only the public_key column of the signed-in user's own profile row.
        try (Response response = makeAuthenticatedRequest("/rest/v1/user_profiles?id=eq." + userId, "PATCH", body)) {
            boolean success = response.isSuccessful();

            if (success) {
                logDebug("[Tunnely] Public key uploaded");
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to upload public key: " + errorBody);
            }

            return success;
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to upload public key: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetch another user's public encryption key from Supabase.
     *
     * @param userId The user ID to fetch the public key for
     * @return The public key, or null if not found or not set
     */
    public String fetchPublicKey(String userId) {
        logDebug("[Tunnely] Fetching public key for user: " + userId);

        // select=public_key asks for that single column of the given user's row.
        try (Response response = makeAuthenticatedRequest("/rest/v1/user_profiles?id=eq." + userId + "&select=public_key", "GET", null)) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                JsonArray results = JsonParser.parseString(responseBody).getAsJsonArray();

                if (results.size() > 0) {
                    JsonObject user = results.get(0).getAsJsonObject();
                    // A missing row, a missing key and a JSON null all give null, as does a failed
                    // request, so callers cannot tell them apart.
                    if (user.has("public_key") && !user.get("public_key").isJsonNull()) {
                        String publicKey = user.get("public_key").getAsString();
                        logDebug("[Tunnely] Public key fetched");
                        return publicKey;
                    }
                }

                logDebug("[Tunnely] User has no public key (E2EE not enabled)");
                return null;
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to fetch public key: " + errorBody);
                return null;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to fetch public key: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Generate a one-time connection ticket for relay authentication.
     * The ticket is stored in relay_tickets together with the challenge.
     *
     * @param challenge The challenge nonce provided by the relay
     * @return The generated ticket, or null on failure
     */
    public String generateRelayConnectionTicket(String challenge) {
        logDebug("\n[Tunnely] === Generating Relay Connection Ticket ===");
        // Logs at most the first 20 characters of the challenge; a shorter challenge is printed
        // whole.
        logDebug("[Tunnely] Challenge: " + challenge.substring(0, Math.min(20, challenge.length())) + "...");

        String userId = config.getSupabaseUserId();
        if (userId == null || userId.isEmpty()) {
            System.err.println("[Tunnely] Not authenticated - cannot generate ticket");
            return null;
        }

        // Ticket built from two random UUIDs
        String ticket = UUID.randomUUID().toString() + UUID.randomUUID().toString().replace("-", "");

        // The ticket is two random UUIDs joined, the first with hyphens (36 characters) and the
        // second without (32), giving 68 characters; UUID.randomUUID draws from a
        // cryptographically strong generator. The ticket is returned only after the insert with
        // this user and challenge succeeds.
        JsonObject body = new JsonObject();
        body.addProperty("user_id", userId);
        body.addProperty("ticket", ticket);
        body.addProperty("challenge", challenge);

        try (Response response = makeAuthenticatedRequest("/rest/v1/relay_tickets", "POST", body)) {
            if (response.isSuccessful()) {
                logDebug("[Tunnely] Relay connection ticket generated successfully");
                return ticket;
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                System.err.println("[Tunnely] Failed to generate relay ticket: " + errorBody);
                return null;
            }
        } catch (IOException e) {
            System.err.println("[Tunnely] Failed to generate relay ticket: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the relay mesh topology.
     *
     * @return RelayMeshResult with the topology JSON, or the error on failure
     */
    public RelayMeshResult getRelayMeshTopology() {
        logDebug("\n[Tunnely] === Getting Relay Mesh Topology ===");

        // The RPC is called with POST and an empty object, meaning no arguments; the response body
        // is handed back as raw JSON text.
        try (Response response = makeAuthenticatedRequest("/rest/v1/rpc/get_relay_mesh_topology", "POST", new JsonObject())) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                logDebug("[Tunnely] Relay mesh topology retrieved");
                return new RelayMeshResult(true, responseBody, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch relay mesh (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new RelayMeshResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching relay mesh: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            return new RelayMeshResult(false, null, errorMsg);
        }
    }

    /**
     * Get relay mesh statistics.
     *
     * @return RelayMeshStatsResult with the stats JSON, or the error on failure
     */
    public RelayMeshStatsResult getRelayMeshStats() {
        logDebug("\n[Tunnely] === Getting Relay Mesh Stats ===");

        // Same RPC pattern as getRelayMeshTopology, calling the stats function instead; the raw
        // body is returned.
        try (Response response = makeAuthenticatedRequest("/rest/v1/rpc/get_relay_mesh_stats", "POST", new JsonObject())) {
            if (response.isSuccessful() && response.body() != null) {
                String responseBody = response.body().string();
                logDebug("[Tunnely] Relay mesh stats retrieved");
                return new RelayMeshStatsResult(true, responseBody, null);
            } else {
                String errorBody = response.body() != null ? response.body().string() : "No error body";
                String errorMsg = "Failed to fetch relay mesh stats (HTTP " + response.code() + "): " + errorBody;
                System.err.println("[Tunnely] " + errorMsg);
                return new RelayMeshStatsResult(false, null, errorMsg);
            }
        } catch (IOException e) {
            String errorMsg = "Network error fetching relay mesh stats: " + e.getMessage();
            System.err.println("[Tunnely] " + errorMsg);
            return new RelayMeshStatsResult(false, null, errorMsg);
        }
    }

    /**
     * Result of fetching relay mesh topology
     */
    public static class RelayMeshResult {
        /**
         * data is the raw JSON text returned by the topology function, null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public RelayMeshResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }

    /**
     * Result of fetching relay mesh stats
     */
    public static class RelayMeshStatsResult {
        /**
         * data is the raw JSON text returned by the stats function, null on failure.
         */
        public final boolean success;
        public final String data;
        public final String error;

        public RelayMeshStatsResult(boolean success, String data, String error) {
            this.success = success;
            this.data = data;
            this.error = error;
        }
    }
}
