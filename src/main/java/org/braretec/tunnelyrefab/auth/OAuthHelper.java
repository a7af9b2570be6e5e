/*
 * Signs the user in with Microsoft through the backend's authorize endpoint and a one-shot HTTP
 * listener on loopback. startMicrosoftOAuth binds the listener, arms a five-minute time-out and
 * sends the user to the authorize address, then returns the future at once. handleCallback turns
 * each request on the callback path into an OAuthResult, and finish stops the listener and
 * completes the future. The state string and the listener live in fields, so a second call on the
 * same instance replaces both.
 */
package org.braretec.tunnelyrefab.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_156;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Microsoft sign-in through the backend's OAuth provider: opens the sign-in page in the browser and
 * listens on the local redirect address for the code (or token) the provider sends back.
 */
public class OAuthHelper {

    /**
     * The redirect address is built from this fixed port, so if the port is already in use here,
     * the sign-in fails at once with no fallback port.
     */
    private static final int CALLBACK_PORT = 54321;
    private static final String REDIRECT_URI = "http://localhost:" + CALLBACK_PORT + "/auth/callback";
    private static final int TIMEOUT_MINUTES = 5;

    private HttpServer server;
    private String state;

    /**
     * Start the sign-in; the future completes with the code or token, or with an error on refusal or time-out
     */
    public CompletableFuture<OAuthResult> startMicrosoftOAuth() {
        CompletableFuture<OAuthResult> result = new CompletableFuture<>();
        // A fresh random value for each sign-in. It travels inside redirect_to and must come back
        // on the callback, which is how answers meant for another sign-in are told apart.
        state = UUID.randomUUID().toString();

        try {
            // Binds to loopback only, so only this machine can reach the callback. A bind failure
            // completes the future with success false before the time-out or browser step starts.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), CALLBACK_PORT), 0);
        } catch (IOException e) {
            System.err.println("[Tunnely] Could not listen for the sign-in callback: " + e.getMessage());
            result.complete(new OAuthResult(false, "Could not listen on port " + CALLBACK_PORT + ": " + e.getMessage(), null, false));
            return result;
        }
        server.createContext("/auth/callback", exchange -> handleCallback(exchange, result));
        server.start();

        // The time-out goes through finish, which does nothing if the callback already completed
        // the future and otherwise also stops the listener.
        CompletableFuture.delayedExecutor(TIMEOUT_MINUTES, TimeUnit.MINUTES).execute(() ->
                finish(result, new OAuthResult(false, "Timed out waiting for Microsoft sign-in", null, false)));

        String authUrl = TunnelConfig.getInstance().getSupabaseUrl() + "/auth/v1/authorize?provider=azure&redirect_to="
                + URLEncoder.encode(REDIRECT_URI + "?state=" + state, StandardCharsets.UTF_8);
        System.out.println("[Tunnely] Opening Microsoft sign-in: " + authUrl);
        try {
            class_156.method_668().method_670(authUrl);
        } catch (Exception e) {
            finish(result, new OAuthResult(false, "Could not open the browser: " + e.getMessage(), null, false));
        }
        return result;
    }

    private void handleCallback(HttpExchange exchange, CompletableFuture<OAuthResult> result) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());

        // Example: a redirect to /auth/callback?state=S#access_token=T reaches here with the query
        // state=S only. It passes the state check, matches none of error, code or access_token,
        // and gets the script. The browser then loads /auth/callback?state=S&access_token=T, which
        // takes the access_token branch.
        OAuthResult outcome;
        if (!params.isEmpty() && !state.equals(params.get("state"))) {
            // An answer without this sign-in's state was not sent for it: keep waiting for the right one
            respond(exchange, "Sign-in failed: this answer does not belong to the sign-in Minecraft started", "");
            return;
        } else if (params.containsKey("error")) {
            // The provider's error_description is preferred; the bare error code is used when no
            // description is given.
            outcome = new OAuthResult(false, params.getOrDefault("error_description", params.get("error")), null, false);
        } else if (params.containsKey("code")) {
            // token holds the authorization code here, and isAuthCode tells the caller to exchange
            // it. In the next branch the same field holds an access token.
            outcome = new OAuthResult(true, null, params.get("code"), true);
        } else if (params.containsKey("access_token")) {
            outcome = new OAuthResult(true, null, params.get("access_token"), false);
        } else {
            // A token in the URL fragment never reaches the server: the page sends it back as a query
            respond(exchange, "Completing sign-in...",
                    "<script>if (location.hash.length > 1) location.replace('/auth/callback' + location.search + '&' + location.hash.substring(1));</script>");
            return;
        }

        // The page is fully written before finish stops the listener. finish is handed to its own
        // thread, so the server is stopped from outside the exchange being handled.
        respond(exchange, outcome.success
                ? "Signed in. You can close this window and return to Minecraft."
                : "Sign-in failed: " + outcome.error, "");
        new Thread(() -> finish(result, outcome), "Tunnely-OAuthCallback").start();
    }

    /**
     * Stop listening, then complete the sign-in (once)
     */
    private synchronized void finish(CompletableFuture<OAuthResult> result, OAuthResult outcome) {
        // Three paths call finish: the callback, the time-out and a browser failure. The lock plus
        // this check let only the first one stop the server and complete the future.
        if (result.isDone()) {
            return;
        }
        server.stop(0);
        System.out.println("[Tunnely] Microsoft sign-in " + (outcome.success ? "callback received" : "failed: " + outcome.error));
        result.complete(outcome);
    }

    private static void respond(HttpExchange exchange, String message, String script) throws IOException {
        // Only '<' in the message is escaped. script is inserted as given, and callers pass either
        // an empty string or their own fixed markup.
        String html = "<html><body style=\"font-family:sans-serif;text-align:center;margin-top:80px\"><h2>Tunnely</h2><p>"
                + message.replace("<", "&lt;") + "</p>" + script + "</body></html>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or with an empty name is skipped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * Outcome of the sign-in: an authorization code (isAuthCode) or an access token, or an error
     */
    public static class OAuthResult {
        public final boolean success;
        public final String error;
        public final String token;
        public final boolean isAuthCode;

        public OAuthResult(boolean success, String error, String token, boolean isAuthCode) {
            this.success = success;
            this.error = error;
            this.token = token;
            this.isAuthCode = isAuthCode;
        }
    }
}
