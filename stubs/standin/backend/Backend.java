// Stand-in for the mod's Supabase-style backend (auth, tables, RPCs, functions, storage) and its relay, in memory on loopback.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The backend the mod talks to: {@code /auth/v1}, {@code /rest/v1} (a PostgREST subset over in-memory
 * tables, with the rows each user may see), {@code /rest/v1/rpc}, {@code /functions/v1}
 * ({@code generate-ticket}, {@code scan-world}) and {@code /storage/v1}; plus the websocket {@link Relay}.
 */
public final class Backend {

    static final String ANON_KEY = "tunnelyrefab-standin-anon-key";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Tables, their key columns, and the column naming the user who owns a row. */
    private static final Map<String, String[]> KEYS = new HashMap<>();
    private static final Map<String, String> OWNER = new HashMap<>();
    /** The other party of a row, who may also change or delete it. */
    private static final Map<String, String> PARTY = Map.of("friends", "friend_id", "invites", "invitee_id", "messages", "recipient_id");
    private static final String VIEW = "public_worlds_view";
    private static final Set<String> EXECUTABLE = Set.of("exe", "dll", "bat", "cmd", "com", "scr", "msi", "ps1", "vbs",
            "jar", "class", "sh", "py", "js", "so", "dylib", "app");
    private static final Set<String> NATIVE = Set.of("exe", "dll", "com", "scr", "msi", "so", "dylib", "app");

    static {
        String[] byId = {"id"};
        for (String t : List.of("user_profiles", "friends", "messages", "servers", "invites", "relays", "relay_tickets",
                "worlds", "world_comments", "world_notifications", "tos_acceptances")) {
            KEYS.put(t, byId);
        }
        KEYS.put("world_ratings", new String[]{"world_id", "user_id"});
        OWNER.putAll(Map.of("user_profiles", "id", "friends", "user_id", "messages", "sender_id", "servers", "host_id",
                "invites", "inviter_id", "relay_tickets", "user_id", "worlds", "author_id", "world_ratings", "user_id",
                "world_comments", "user_id", "world_notifications", "user_id"));
    }

    private final HttpServer http;
    private final Relay relay;
    private final TlsFront tls;
    private final String supabaseUrl;

    // guarded by this
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();      // user id -> {id, email, password, user_metadata, created_at}
    private final Map<String, String> accessTokens = new HashMap<>();      // token -> user id
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> authCodes = new HashMap<>();         // one-time sign-in codes
    private final List<String> mails = new ArrayList<>();

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>(); // "bucket/path" -> bytes
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();

    private Backend(int httpPort, int relayPort, int tlsPort) throws IOException {
        KEYS.keySet().forEach(t -> tables.put(t, new ArrayList<>()));
        relay = new Relay(this, relayPort);
        try {
            tls = new TlsFront(tlsPort, relay.getPort());
        } catch (IOException e) {
            relay.shutdown();
            throw e;
        }
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        } catch (IOException e) {
            relay.shutdown();
            tls.close();
            throw e;
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        supabaseUrl = "http://127.0.0.1:" + http.getAddress().getPort();

        JsonObject seed = new JsonObject();
        seed.addProperty("id", "local-relay");
        seed.addProperty("name", "Local relay");
        seed.addProperty("region", "local");
        seed.addProperty("url", relayUrl());
        seed.addProperty("priority", 1);
        seed.addProperty("status", "active");
        seed.addProperty("created_at", now());
        tables.get("relays").add(seed);
    }

    /**
     * Starts the backend and the relay on loopback; a port of 0 takes a free one.
     */
    public static Backend start(int httpPort, int relayPort) {
        return start(httpPort, relayPort, 0);
    }

    /** Starts them with the relay's TLS side ({@code wss://}) on {@code tlsPort}. */
    public static Backend start(int httpPort, int relayPort, int tlsPort) {
        try {
            return new Backend(httpPort, relayPort, tlsPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String supabaseUrl() { return supabaseUrl; }
    public String anonKey() { return ANON_KEY; }
    public String relayUrl() { return "ws://127.0.0.1:" + relay.getPort(); }
    public String tlsRelayUrl() { return "wss://127.0.0.1:" + tls.port(); }
    /** The key store a JVM trusts the relay's TLS side with, and its password. */
    public String trustStore() { return tls.trustStore(); }
    public String trustStorePassword() { return TlsFront.PASSWORD; }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        relay.shutdown();
        tls.close();
    }

    /** A copy of a table's rows (or of the public worlds view), for looking at what the mod stored. */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        source(table).forEach(r -> out.add(r.deepCopy()));
        return out;
    }

    /** A copy of the rows of a table (or view) whose column holds the value. */
    public synchronized List<JsonObject> rows(String table, String column, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : source(table)) if (value.equals(str(r, column))) out.add(r.deepCopy());
        return out;
    }

    /** Puts a row into a table as the service's operator does (e.g. a relay), replacing the row with the same id. */
    public synchronized void put(String table, JsonObject row) {
        tables.get(table).removeIf(r -> Objects.equals(str(r, "id"), str(row, "id")));
        tables.get(table).add(row.deepCopy());
    }

    /** The mails the backend has sent (password resets), oldest first. */
    public synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    // ---------------------------------------------------------------- HTTP

    /** An HTTP answer: status, JSON (or raw) body, extra headers. */
    private record Reply(int status, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object json) {
            return new Reply(status, (json instanceof JsonElement e ? e.toString() : GSON.toJson(json)).getBytes(StandardCharsets.UTF_8),
                    Map.of("Content-Type", "application/json; charset=utf-8"));
        }
        static Reply empty(int status) { return new Reply(status, new byte[0], Map.of()); }
    }

    /** A refusal carrying the error JSON the mod reads. */
    private static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;
        Fail(int status, String... pairs) {
            super(pairs[pairs.length - 1]);
            this.status = status;
            this.body = new JsonObject();
            for (int i = 0; i < pairs.length; i += 2) body.addProperty(pairs[i], pairs[i + 1]);
        }
    }

    private static Fail restError(int status, String code, String message) {
        return new Fail(status, "code", code, "message", message);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            boolean open = path.startsWith("/storage/v1/object/public/") || path.equals("/auth/v1/authorize");
            // Only the apikey header is looked at; the Supabase gateway also takes the key as an
            // apikey URL parameter, as the hint text says.
            if (!open && !ANON_KEY.equals(ex.getRequestHeaders().getFirst("apikey"))) {
                throw new Fail(401, "message", "No API key found in request",
                        "hint", "No `apikey` request header or url param was found.");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/auth/v1/")) {
                reply = auth(ex, path.substring(9), query, body);
            } else if (path.startsWith("/rest/v1/rpc/")) {
                reply = rpc(path.substring(13), user(ex), json(body));
            } else if (path.startsWith("/rest/v1/")) {
                reply = rest(ex, method, decode(path.substring(9)), query, body);
            } else if (path.startsWith("/functions/v1/")) {
                reply = function(path.substring(14), user(ex), json(body));
            } else if (path.startsWith("/storage/v1/object/")) {
                reply = storage(ex, method, decode(path.substring(19)), body);
            } else {
                throw new Fail(404, "message", "Not found: " + path);
            }
        } catch (Fail f) {
            reply = Reply.json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, restError(500, "XX000", String.valueOf(e)).body);
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        // Each answer closes its connection: past its idle limit the JDK server closes kept-alive connections
        // just after answering, and a client reusing one then reads nothing.
        ex.getResponseHeaders().add("Connection", "close");
        boolean noBody = reply.body().length == 0 || reply.status() == 204 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    /** The query parameters in order, decoded. */
    private static Map<String, String> query(String raw) {
        // Each key keeps only its last value, so two filters on one column
        // (created_at=gte.x&created_at=lt.y) leave just the second, where PostgREST applies both.
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            out.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw restError(400, "PGRST102", "Invalid JSON body");
        }
    }

    /** The signed-in user named by the Bearer token; null for the anon key or none; refused for an unknown token. */
    private synchronized String user(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7).trim();
        if (token.isEmpty() || token.equals(ANON_KEY)) return null;
        String id = accessTokens.get(token);
        if (id == null) throw restError(401, "PGRST301", "JWT expired");
        return id;
    }

    private static String signedIn(String uid) {
        if (uid == null) throw restError(401, "42501", "permission denied: sign in first");
        return uid;
    }

    static String now() {
        return Instant.now().toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String str(JsonObject row, String col) {
        JsonElement e = row == null ? null : row.get(col);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject row, String col) {
        return "true".equals(str(row, col));
    }

    // ---------------------------------------------------------------- auth

    private synchronized Reply auth(HttpExchange ex, String op, Map<String, String> q, byte[] raw) {
        JsonObject body = op.equals("authorize") || op.equals("user") ? new JsonObject() : json(raw);
        switch (op) {
            case "signup": {
                String email = str(body, "email"), password = str(body, "password");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                    throw new Fail(400, "code", "400", "error_code", "validation_failed", "msg", "Unable to validate email address: invalid format");
                }
                if (password == null || password.length() < 6) {
                    throw new Fail(422, "code", "422", "error_code", "weak_password", "msg", "Password should be at least 6 characters.");
                }
                if (accountByEmail(email) != null) {
                    throw new Fail(422, "code", "422", "error_code", "user_already_exists", "msg", "User already registered");
                }
                JsonObject account = newAccount(email, password, body.has("data") && body.get("data").isJsonObject()
                        ? body.getAsJsonObject("data") : new JsonObject());
                System.out.println("[Backend] Signed up " + email);
                return Reply.json(200, session(str(account, "id")));
            }
            case "token": {
                String grant = q.getOrDefault("grant_type", "");
                String uid;
                switch (grant) {
                    case "password": {
                        JsonObject account = accountByEmail(str(body, "email"));
                        if (account == null || !str(account, "password").equals(str(body, "password"))) {
                            throw new Fail(400, "error", "invalid_grant", "error_description", "Invalid login credentials");
                        }
                        uid = str(account, "id");
                        break;
                    }
                    case "refresh_token":
                        uid = refreshTokens.remove(String.valueOf(str(body, "refresh_token")));
                        if (uid == null) {
                            throw new Fail(400, "error", "invalid_grant", "error_description", "Invalid Refresh Token: Refresh Token Not Found");
                        }
                        break;
                    case "pkce":
                    case "authorization_code":
                        uid = authCodes.remove(String.valueOf(str(body, grant.equals("pkce") ? "auth_code" : "code")));
                        if (uid == null) {
                            throw new Fail(400, "error", "invalid_grant", "error_description", "Invalid or already used authorization code");
                        }
                        break;
                    default:
                        throw new Fail(400, "error", "unsupported_grant_type", "error_description", "unsupported_grant_type: " + grant);
                }
                return Reply.json(200, session(uid));
            }
            case "recover": {
                JsonObject account = accountByEmail(str(body, "email"));
                if (account != null) {
                    String mail = "To: " + str(account, "email") + "\nSubject: Reset your password\n\n"
                            + "Follow this link to reset the password of your Tunnely account:\n"
                            + supabaseUrl + "/auth/v1/verify?type=recovery&token=" + randomHex(16) + "\n";
                    mails.add(mail);
                    System.out.println("[Backend] Mail sent:\n" + mail);
                }
                return Reply.json(200, new JsonObject());
            }
            case "user": {
                String uid = user(ex);
                if (uid == null) throw new Fail(401, "code", "401", "error_code", "no_authorization", "msg", "This endpoint requires a Bearer token");
                return Reply.json(200, userJson(accounts.get(uid)));
            }
            case "authorize": {
                // The sign-in service: signs the player in at once and sends the browser back with a one-time code
                String redirect = q.get("redirect_to");
                if (redirect == null || redirect.isEmpty()) throw new Fail(400, "code", "400", "msg", "redirect_to is required");
                String sep = redirect.contains("?") ? "&" : "?";
                String provider = q.getOrDefault("provider", "");
                if (!provider.equals("azure")) {
                    return redirect(redirect + sep + "error=validation_failed&error_description="
                            + URLEncoder.encode("Unsupported provider: " + provider, StandardCharsets.UTF_8));
                }
                String email = q.getOrDefault("login_hint", "player@azure.standin");
                JsonObject account = accountByEmail(email);
                if (account == null) {
                    JsonObject meta = new JsonObject();
                    meta.addProperty("provider", provider);
                    account = newAccount(email, randomHex(16), meta);
                }
                String code = UUID.randomUUID().toString();
                authCodes.put(code, str(account, "id"));
                System.out.println("[Backend] Signed in " + email + " through " + provider);
                return redirect(redirect + sep + "code=" + code);
            }
            default:
                throw new Fail(404, "code", "404", "msg", "Unknown auth endpoint: " + op);
        }
    }

    private static Reply redirect(String location) {
        return new Reply(302, new byte[0], Map.of("Location", location));
    }

    private JsonObject accountByEmail(String email) {
        if (email == null) return null;
        return accounts.values().stream().filter(a -> str(a, "email").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private JsonObject newAccount(String email, String password, JsonObject metadata) {
        JsonObject account = new JsonObject();
        account.addProperty("id", UUID.randomUUID().toString());
        account.addProperty("email", email.trim().toLowerCase(Locale.ROOT));
        account.addProperty("password", password);
        account.add("user_metadata", metadata);
        account.addProperty("created_at", now());
        accounts.put(str(account, "id"), account);
        return account;
    }

    private JsonObject userJson(JsonObject account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", str(account, "id"));
        user.addProperty("aud", "authenticated");
        user.addProperty("role", "authenticated");
        user.addProperty("email", str(account, "email"));
        user.add("user_metadata", account.get("user_metadata"));
        user.addProperty("created_at", str(account, "created_at"));
        return user;
    }

    private JsonObject session(String uid) {
        // Supabase access tokens are signed JWTs that expire; these are random hex strings held in
        // accessTokens and never removed, so they stay valid while the backend runs, although
        // expires_in reports 3600 seconds.
        String access = randomHex(24), refresh = randomHex(16);
        accessTokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        JsonObject s = new JsonObject();
        s.addProperty("access_token", access);
        s.addProperty("token_type", "bearer");
        s.addProperty("expires_in", 3600);
        s.addProperty("expires_at", Instant.now().getEpochSecond() + 3600);
        s.addProperty("refresh_token", refresh);
        s.add("user", userJson(accounts.get(uid)));
        return s;
    }

    // ---------------------------------------------------------------- REST

    private List<JsonObject> source(String table) {
        if (table.equals(VIEW)) {
            List<JsonObject> view = new ArrayList<>();
            for (JsonObject w : tables.get("worlds")) {
                if (bool(w, "is_public") && str(w, "deleted_at") == null) view.add(w);
            }
            return view;
        }
        List<JsonObject> rows = tables.get(table);
        if (rows == null) throw restError(404, "42P01", "relation \"public." + table + "\" does not exist");
        return rows;
    }

    private synchronized Reply rest(HttpExchange ex, String method, String table, Map<String, String> q, byte[] raw) {
        String uid = user(ex);
        String prefer = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"));
        boolean representation = prefer.contains("return=representation");
        List<JsonObject> rows = source(table);
        if (!method.equals("GET") && (table.equals(VIEW) || !OWNER.containsKey(table))) {
            throw restError(403, "42501", "permission denied for table " + table);
        }

        if (method.equals("GET")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject row : rows) {
                if (visible(table, row, uid) && matches(row, q)) out.add(row);
            }
            if (q.containsKey("order")) out.sort(order(q.get("order")));
            // PostgREST also pages through the Range request header and reports a Content-Range
            // total when asked through Prefer count; here only the limit and offset parameters
            // count and no total is sent.
            int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
            List<String> select = split(q.getOrDefault("select", "*"));
            JsonArray result = new JsonArray();
            out.stream().skip(offset).limit(limit).forEach(r -> result.add(project(r, select)));
            // The answer is always a JSON array; PostgREST gives a single object, or a 406, when
            // the Accept header asks for application/vnd.pgrst.object+json, as supabase-js does
            // for single().
            return Reply.json(200, result);
        }

        signedIn(uid);
        JsonArray changed = new JsonArray();
        switch (method) {
            case "POST": {
                JsonElement parsed = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                List<JsonObject> incoming = new ArrayList<>();
                if (parsed.isJsonArray()) parsed.getAsJsonArray().forEach(e -> incoming.add(e.getAsJsonObject()));
                else incoming.add(parsed.getAsJsonObject());
                for (JsonObject row : incoming) {
                    String owner = OWNER.get(table);
                    if (!row.has(owner)) row.addProperty(owner, uid);
                    if (!uid.equals(str(row, owner))) {
                        throw restError(403, "42501", "new row violates row-level security policy for table \"" + table + "\"");
                    }
                    JsonObject existing = find(table, row);
                    if (existing != null) {
                        // The on_conflict parameter is ignored (matches skips it) and the table's
                        // key columns decide what is a duplicate; a Prefer of
                        // resolution=ignore-duplicates, which PostgREST honours by skipping the
                        // row, still gets a 409 here.
                        if (!prefer.contains("merge-duplicates") || !uid.equals(str(existing, owner))) {
                            throw restError(409, "23505", "duplicate key value violates unique constraint \"" + table + "_pkey\"");
                        }
                        checkUnique(table, row, existing);
                        row.entrySet().forEach(e -> existing.add(e.getKey(), e.getValue()));
                        touch(existing);
                        changed.add(existing.deepCopy());
                    } else {
                        checkUnique(table, row, null);
                        insertDefaults(table, row, uid);
                        rows.add(row);
                        changed.add(row.deepCopy());
                    }
                    afterWrite(table, row);
                }
                return representation ? Reply.json(201, changed) : Reply.empty(201);
            }
            case "PATCH": {
                JsonObject patch = json(raw);
                patch.remove("id");
                for (JsonObject row : rows) {
                    if (writable(table, row, uid) && matches(row, q)) {
                        checkUnique(table, patch, row);
                        patch.entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
                        touch(row);
                        afterWrite(table, row);
                        changed.add(row.deepCopy());
                    }
                }
                return representation ? Reply.json(200, changed) : Reply.empty(204);
            }
            case "DELETE": {
                List<JsonObject> gone = new ArrayList<>();
                for (JsonObject row : rows) {
                    if (writable(table, row, uid) && matches(row, q)) gone.add(row);
                }
                rows.removeAll(gone);
                gone.forEach(r -> {
                    afterWrite(table, r);
                    changed.add(r);
                });
                return representation ? Reply.json(200, changed) : Reply.empty(204);
            }
            default:
                throw restError(405, "PGRST117", "Unsupported HTTP method: " + method);
        }
    }

    /** The row with the same key, if any. */
    private JsonObject find(String table, JsonObject row) {
        String[] key = KEYS.get(table);
        for (String k : key) if (str(row, k) == null) return null;
        for (JsonObject r : tables.get(table)) {
            boolean same = true;
            for (String k : key) same &= str(row, k).equals(str(r, k));
            if (same) return r;
        }
        return null;
    }

    private void checkUnique(String table, JsonObject values, JsonObject self) {
        if (table.equals("friends") && str(values, "friend_id") != null) {
            String a = str(values, "user_id"), b = str(values, "friend_id");
            for (JsonObject r : tables.get(table)) {
                if (r != self && (a.equals(str(r, "user_id")) && b.equals(str(r, "friend_id"))
                        || b.equals(str(r, "user_id")) && a.equals(str(r, "friend_id")))) {
                    throw restError(409, "23505", "duplicate key value violates unique constraint \"friends_pair_key\"");
                }
            }
        }
        if (!table.equals("user_profiles") || str(values, "minecraft_name") == null) return;
        for (JsonObject r : tables.get(table)) {
            if (r != self && str(values, "minecraft_name").equals(str(r, "minecraft_name"))) {
                throw restError(409, "23505", "duplicate key value violates unique constraint \"user_profiles_minecraft_name_key\"");
            }
        }
    }

    /** Column defaults and what the database's triggers fill in. */
    private void insertDefaults(String table, JsonObject row, String uid) {
        if (KEYS.get(table)[0].equals("id") && !row.has("id")) row.addProperty("id", UUID.randomUUID().toString());
        if (!row.has("created_at")) row.addProperty("created_at", now());
        switch (table) {
            case "friends":
                defaults(row, "updated_at", now());
                break;
            case "world_comments":
                defaults(row, "updated_at", now(), "is_edited", false);
                break;
            case "messages":
                defaults(row, "sent_at", now());
                break;
            case "servers":
                defaults(row, "status", "active", "current_players", 0, "last_heartbeat", now());
                break;
            case "invites": {
                defaults(row, "status", "pending");
                JsonObject profile = byId("user_profiles", uid);
                if (str(profile, "minecraft_name") != null) row.addProperty("inviter_name", str(profile, "minecraft_name"));
                JsonObject server = byId("servers", str(row, "server_id"));
                if (str(server, "server_name") != null) row.addProperty("server_name", str(server, "server_name"));
                JsonObject invitee = accountByEmail(str(row, "invitee_email"));
                if (!row.has("invitee_id") && invitee != null) row.addProperty("invitee_id", str(invitee, "id"));
                break;
            }
            case "relay_tickets":
                defaults(row, "used", false);
                break;
            case "worlds":
                defaults(row, "download_count", 0, "rating_avg", 0.0, "rating_count", 0, "is_public", true, "is_verified", false,
                        "is_featured", false, "scan_status", "pending", "is_quarantined", false, "updated_at", now());
                if (!row.has("tags")) row.add("tags", new JsonArray());
                break;
            case "world_notifications":
                defaults(row, "read", false, "severity", "info");
                break;
            default:
        }
    }

    private static void defaults(JsonObject row, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            String col = (String) pairs[i];
            if (row.has(col)) continue;
            Object v = pairs[i + 1];
            if (v instanceof Boolean b) row.addProperty(col, b);
            else if (v instanceof Number n) row.addProperty(col, n);
            else row.addProperty(col, (String) v);
        }
    }

    private static void touch(JsonObject row) {
        if (row.has("updated_at")) row.addProperty("updated_at", now());
    }

    /** What follows a change: a world's rating average and count follow its ratings. */
    private void afterWrite(String table, JsonObject row) {
        if (!table.equals("world_ratings")) return;
        JsonObject world = byId("worlds", str(row, "world_id"));
        if (world == null) return;
        int count = 0;
        double sum = 0;
        for (JsonObject r : tables.get("world_ratings")) {
            if (str(world, "id").equals(str(r, "world_id"))) {
                count++;
                sum += r.get("rating").getAsDouble();
            }
        }
        world.addProperty("rating_count", count);
        world.addProperty("rating_avg", count == 0 ? 0 : Math.round(sum / count * 100) / 100.0);
    }

    JsonObject byId(String table, String id) {
        if (id == null) return null;
        for (JsonObject r : tables.get(table)) if (id.equals(str(r, "id"))) return r;
        return null;
    }

    /** The rows a user may see, as the database's row-level security decides. */
    private boolean visible(String table, JsonObject row, String uid) {
        switch (table) {
            case "servers":
                return "public".equals(str(row, "visibility")) || bool(row, "is_public") || mayJoin(row, uid);
            case "worlds":
                return bool(row, "is_public") || (uid != null && uid.equals(str(row, "author_id")));
            case "invites":
            case "friends":
            case "messages":
                return uid != null && (uid.equals(str(row, OWNER.get(table))) || isParty(table, row, uid));
            case "relay_tickets":
            case "world_notifications":
            case "tos_acceptances":
                return uid != null && uid.equals(str(row, "user_id"));
            default:
                return true;
        }
    }

    private boolean writable(String table, JsonObject row, String uid) {
        return visible(table, row, uid) && (uid.equals(str(row, OWNER.get(table))) || isParty(table, row, uid));
    }

    private static boolean isParty(String table, JsonObject row, String uid) {
        return PARTY.containsKey(table) && uid.equals(str(row, PARTY.get(table)));
    }

    /** Whether a user may see and join a server that is not public: its host, a friend of the host, or invited. */
    private boolean mayJoin(JsonObject server, String uid) {
        if (uid == null) return false;
        String host = str(server, "host_id");
        return uid.equals(host) || areFriends(uid, host) || isInvited(uid, str(server, "id"));
    }

    private boolean areFriends(String a, String b) {
        for (JsonObject f : tables.get("friends")) {
            if ("accepted".equals(str(f, "status")) && ((a.equals(str(f, "user_id")) && b != null && b.equals(str(f, "friend_id")))
                    || (a.equals(str(f, "friend_id")) && b != null && b.equals(str(f, "user_id"))))) return true;
        }
        return false;
    }

    private boolean isInvited(String uid, String serverId) {
        JsonObject account = accounts.get(uid);
        for (JsonObject i : tables.get("invites")) {
            if (serverId != null && serverId.equals(str(i, "server_id")) && !"declined".equals(str(i, "status"))
                    && (uid.equals(str(i, "invitee_id")) || str(account, "email").equalsIgnoreCase(String.valueOf(str(i, "invitee_email"))))) {
                return true;
            }
        }
        return false;
    }

    /** All filters of the query: {@code col=op.value} and {@code or=(a.op.x,b.op.y)}. */
    private static boolean matches(JsonObject row, Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet()) {
            switch (e.getKey()) {
                case "select", "order", "limit", "offset", "on_conflict", "columns":
                    continue;
                // PostgREST also parses nested and(...) groups and not. prefixes inside or; here
                // each condition is split at its first dot as col.op.value, so such a group never
                // matches.
                case "or": {
                    String list = e.getValue().replaceAll("^\\(|\\)$", "");
                    boolean any = false;
                    for (String cond : split(list)) {
                        int dot = cond.indexOf('.');
                        any |= test(row, cond.substring(0, dot), cond.substring(dot + 1));
                    }
                    if (!any) return false;
                    continue;
                }
                default:
                    if (!test(row, e.getKey(), e.getValue())) return false;
            }
        }
        return true;
    }

    private static boolean test(JsonObject row, String col, String expr) {
        int dot = expr.indexOf('.');
        if (dot < 0) throw restError(400, "PGRST100", "failed to parse filter (" + expr + ")");
        String op = expr.substring(0, dot), value = expr.substring(dot + 1);
        String actual = str(row, col);
        // Values compare as text, so eq.0 misses a world whose default rating_avg 0.0 PostgreSQL
        // would call equal; the not. prefix, cs, cd, fts and other PostgREST operators end in the
        // unknown-operator 400.
        switch (op) {
            case "eq": return value.equals(actual);
            case "neq": return actual != null && !value.equals(actual);
            case "gt": return actual != null && compare(actual, value) > 0;
            case "gte": return actual != null && compare(actual, value) >= 0;
            case "lt": return actual != null && compare(actual, value) < 0;
            case "lte": return actual != null && compare(actual, value) <= 0;
            case "is": return value.equals("null") ? actual == null : value.equals(actual);
            // Items are split at commas only, so PostgREST's double-quoted items such as
            // in.("a,b") keep their quotes and are split at the inner comma.
            case "in": return actual != null && split(value.replaceAll("^\\(|\\)$", "")).contains(actual);
            case "like":
            case "ilike": {
                // Only * and % become wildcards; SQL's _ single-character wildcard is matched
                // literally.
                String regex = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q");
                int flags = op.equals("ilike") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                return actual != null && Pattern.compile(regex, flags | Pattern.DOTALL).matcher(actual).matches();
            }
            default:
                throw restError(400, "PGRST100", "unknown operator: " + op);
        }
    }

    /** Numbers as numbers, timestamps as instants, the rest as text. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException ignored) {
        }
        try {
            return Instant.parse(a).compareTo(Instant.parse(b));
        } catch (RuntimeException ignored) {
        }
        return a.compareTo(b);
    }

    private static Comparator<JsonObject> order(String spec) {
        Comparator<JsonObject> result = (x, y) -> 0;
        for (String part : spec.split(",")) {
            String[] bits = part.split("\\.");
            // A third part such as nullsfirst or nullslast, which PostgREST honours, is ignored;
            // nulls sort last ascending and first descending, as PostgreSQL does by default.
            boolean desc = bits.length > 1 && bits[1].equals("desc");
            Comparator<JsonObject> c = (x, y) -> {
                String a = str(x, bits[0]), b = str(y, bits[0]);
                if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1; // nulls are the largest
                return compare(a, b);
            };
            result = result.thenComparing(desc ? c.reversed() : c);
        }
        return result;
    }

    /** Splits at the commas that are not inside parentheses. */
    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (start < list.length()) out.add(list.substring(start).trim());
        return out;
    }

    /** The selected columns, with embedded profiles for {@code alias:fk_column(cols)}. */
    private JsonObject project(JsonObject row, List<String> select) {
        JsonObject out = new JsonObject();
        for (String item : select) {
            int paren = item.indexOf('(');
            if (item.equals("*")) {
                row.deepCopy().entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
            } else if (paren > 0) {
                String head = item.substring(0, paren);
                String alias = head.contains(":") ? head.substring(0, head.indexOf(':')) : head;
                String fk = head.contains(":") ? head.substring(head.indexOf(':') + 1) : head;
                // PostgREST embeds through the foreign key's own target table; here every embed,
                // whatever its alias or column, looks the id up in user_profiles and gives null
                // when none is found.
                JsonObject target = byId("user_profiles", str(row, fk));
                out.add(alias, target == null ? JsonNull.INSTANCE
                        : project(target, split(item.substring(paren + 1, item.lastIndexOf(')')))));
            } else if (row.has(item)) {
                out.add(item, row.get(item).deepCopy());
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- RPC and functions

    private synchronized Reply rpc(String name, String uid, JsonObject args) {
        switch (name) {
            case "add_tos_acceptance": {
                if (!signedIn(uid).equals(str(args, "p_user_id"))) throw restError(403, "42501", "may only record your own acceptance");
                JsonObject row = new JsonObject();
                row.addProperty("id", UUID.randomUUID().toString());
                row.addProperty("user_id", uid);
                row.addProperty("version", str(args, "p_version"));
                row.addProperty("accepted_at", now());
                tables.get("tos_acceptances").add(row);
                return Reply.json(200, true);
            }
            case "cleanup_stale_servers": {
                Instant cutoff = Instant.now().minusSeconds(90);
                int count = 0;
                for (JsonObject s : tables.get("servers")) {
                    String beat = str(s, "last_heartbeat");
                    if ("active".equals(str(s, "status")) && (beat == null || Instant.parse(beat).isBefore(cutoff))) {
                        s.addProperty("status", "inactive");
                        count++;
                    }
                }
                return Reply.json(200, count);
            }
            case "increment_world_downloads": {
                JsonObject world = byId("worlds", str(args, "world_id"));
                if (world == null || str(world, "deleted_at") != null) throw restError(404, "P0002", "world not found");
                world.addProperty("download_count", world.get("download_count").getAsInt() + 1);
                return Reply.json(200, world.get("download_count"));
            }
            case "get_scan_statistics": {
                Map<String, Integer> counts = new HashMap<>();
                int total = 0, quarantined = 0;
                for (JsonObject w : tables.get("worlds")) {
                    if (str(w, "deleted_at") != null) continue;
                    total++;
                    counts.merge(String.valueOf(str(w, "scan_status")), 1, Integer::sum);
                    if (bool(w, "is_quarantined")) quarantined++;
                }
                JsonObject stats = new JsonObject();
                stats.addProperty("total_worlds", total);
                stats.addProperty("pending_scans", counts.getOrDefault("pending", 0));
                for (String s : List.of("scanning", "clean", "infected", "failed")) stats.addProperty(s, counts.getOrDefault(s, 0));
                stats.addProperty("quarantined", quarantined);
                stats.addProperty("last_updated", now());
                return Reply.json(200, stats);
            }
            case "get_relay_mesh_topology": {
                JsonArray nodes = new JsonArray(), links = new JsonArray();
                List<JsonObject> active = activeRelays();
                for (JsonObject r : active) {
                    JsonObject node = new JsonObject();
                    for (String c : List.of("id", "region", "url", "status")) node.addProperty(c, str(r, c));
                    boolean local = relayUrl().equals(str(r, "url"));
                    node.addProperty("sessions", local ? relay.sessionCount() : 0);
                    node.addProperty("clients", local ? relay.clientCount() : 0);
                    nodes.add(node);
                }
                for (int i = 0; i < active.size(); i++) {
                    for (int j = i + 1; j < active.size(); j++) {
                        JsonObject link = new JsonObject();
                        link.addProperty("from", str(active.get(i), "id"));
                        link.addProperty("to", str(active.get(j), "id"));
                        links.add(link);
                    }
                }
                JsonObject topology = new JsonObject();
                topology.add("relays", nodes);
                topology.add("links", links);
                return Reply.json(200, topology);
            }
            case "get_relay_mesh_stats": {
                JsonObject stats = new JsonObject();
                stats.addProperty("total_relays", tables.get("relays").size());
                List<JsonObject> active = activeRelays();
                stats.addProperty("active_relays", active.size());
                stats.addProperty("active_sessions", relay.sessionCount());
                stats.addProperty("connected_clients", relay.clientCount());
                JsonArray regions = new JsonArray();
                active.stream().map(r -> str(r, "region")).distinct().forEach(regions::add);
                stats.add("regions", regions);
                return Reply.json(200, stats);
            }
            default:
                throw restError(404, "PGRST202", "Could not find the function public." + name + " in the schema cache");
        }
    }

    private List<JsonObject> activeRelays() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : tables.get("relays")) if ("active".equals(str(r, "status"))) out.add(r);
        return out;
    }

    private Reply function(String name, String uid, JsonObject args) {
        if (uid == null) throw new Fail(401, "error", "unauthorized", "message", "Not authorized: sign in first");
        switch (name) {
            case "generate-ticket": {
                String session = str(args, "session_id");
                if (session == null || session.isEmpty()) throw new Fail(400, "error", "bad_request", "message", "session_id is required");
                JsonObject row = new JsonObject();
                row.addProperty("id", UUID.randomUUID().toString());
                row.addProperty("user_id", uid);
                row.addProperty("ticket", randomHex(32));
                row.addProperty("session_id", session);
                row.addProperty("used", false);
                row.addProperty("expires_at", Instant.now().plusSeconds(60).toString());
                row.addProperty("created_at", now());
                synchronized (this) {
                    tables.get("relay_tickets").add(row);
                }
                JsonObject out = new JsonObject();
                for (String c : List.of("ticket", "session_id", "expires_at")) out.addProperty(c, str(row, c));
                return Reply.json(200, out);
            }
            case "scan-world":
                return Reply.json(200, scanWorld(uid, str(args, "world_id"), str(args, "file_url")));
            default:
                throw new Fail(404, "error", "not_found", "message", "Function not found: " + name);
        }
    }

    /**
     * The scanning service: opens the world's uploaded archive, reads its entry names, and marks the world
     * infected (quarantined, naming the executable files) or clean; the author gets a notification.
     */
    private JsonObject scanWorld(String uid, String worldId, String fileUrl) {
        JsonObject world;
        synchronized (this) {
            world = byId("worlds", worldId);
            if (world == null) throw new Fail(404, "error", "not_found", "message", "World not found: " + worldId);
            if (!uid.equals(str(world, "author_id"))) throw new Fail(403, "error", "forbidden", "message", "Not authorized: not the world's author");
            world.addProperty("scan_status", "scanning");
            world.addProperty("scan_started_at", now());
            if (fileUrl == null) fileUrl = str(world, "file_url");
        }
        long started = System.currentTimeMillis();
        JsonObject result = new JsonObject();
        String status;
        List<String> infected = new ArrayList<>();
        JsonArray threats = new JsonArray();
        boolean nativeCode = false;
        int files = 0;
        String marker = "/storage/v1/object/public/";
        byte[] archive = fileUrl == null || !fileUrl.contains(marker) ? null : objects.get(decode(fileUrl.substring(fileUrl.indexOf(marker) + marker.length())));
        try {
            if (archive == null) throw new IOException("archive not found in storage: " + fileUrl);
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(archive)))) {
                for (TarArchiveEntry e; (e = tar.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    files++;
                    String name = e.getName(), ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                    if (EXECUTABLE.contains(ext)) {
                        boolean isNative = NATIVE.contains(ext);
                        nativeCode |= isNative;
                        infected.add(name);
                        JsonObject t = new JsonObject();
                        t.addProperty("file", name);
                        t.addProperty("type", isNative ? "native_executable" : "script_or_code");
                        t.addProperty("severity", isNative ? "critical" : "high");
                        t.addProperty("reason", "Executable file (." + ext + ") does not belong in a world");
                        threats.add(t);
                    }
                }
            }
            status = infected.isEmpty() ? "clean" : "infected";
        } catch (IOException | RuntimeException e) {
            status = "failed";
            result.addProperty("error", e.getMessage());
        }
        String threat = status.equals("infected") ? (nativeCode ? "critical" : "high") : "none";
        result.addProperty("threat_level", threat);
        result.addProperty("files_scanned", files);
        result.addProperty("threats_found", infected.size());
        JsonArray names = new JsonArray();
        infected.forEach(names::add);
        result.add("infected_files", names);
        result.add("threats", threats);
        result.addProperty("scanner", "tunnely-scan");
        result.addProperty("scan_duration_ms", System.currentTimeMillis() - started);
        result.addProperty("scanned_at", now());

        synchronized (this) {
            world.addProperty("scan_status", status);
            world.add("scan_result", result);
            world.addProperty("is_quarantined", status.equals("infected"));
            world.addProperty("scan_completed_at", now());
            world.addProperty("updated_at", now());
            String name = str(world, "name");
            JsonObject n = new JsonObject();
            n.addProperty("user_id", str(world, "author_id"));
            n.addProperty("world_id", worldId);
            switch (status) {
                case "clean" -> notification(n, "scan_clean", "info", "Scan complete: " + name,
                        "Your world '" + name + "' passed the security scan and is available for download.");
                case "infected" -> notification(n, "scan_infected", "critical", "World quarantined: " + name,
                        "Your world '" + name + "' was quarantined: " + infected.size() + " executable file(s) found ("
                                + String.join(", ", infected) + ").");
                default -> notification(n, "scan_failed", "warning", "Scan failed: " + name,
                        "The security scan of '" + name + "' could not be completed: " + str(result, "error"));
            }
            insertDefaults("world_notifications", n, null);
            tables.get("world_notifications").add(n);
        }
        System.out.println("[Backend] Scanned world " + worldId + ": " + status + " (" + files + " files)");
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("world_id", worldId);
        out.addProperty("scan_status", status);
        out.addProperty("threat_level", threat);
        out.addProperty("threats_found", infected.size());
        return out;
    }

    private static void notification(JsonObject n, String type, String severity, String title, String message) {
        n.addProperty("type", type);
        n.addProperty("severity", severity);
        n.addProperty("title", title);
        n.addProperty("message", message);
    }

    // ---------------------------------------------------------------- storage

    private Reply storage(HttpExchange ex, String method, String path, byte[] body) {
        if (path.startsWith("public/") && method.equals("GET")) {
            String key = path.substring(7);
            byte[] data = objects.get(key);
            if (data == null) throw new Fail(404, "statusCode", "404", "error", "not_found", "message", "Object not found");
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", objectTypes.getOrDefault(key, "application/octet-stream"));
            headers.put("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range == null || !range.startsWith("bytes=")) return new Reply(200, data, headers);
            String[] span = range.substring(6).split("-", -1);
            // Only a single bytes=start- or bytes=start-end range is served; HTTP's suffix form
            // (bytes=-500) fails to parse its empty start and a multi-range request fails to parse
            // too, both ending in a 500.
            long from = Long.parseLong(span[0]);
            long to = span.length > 1 && !span[1].isEmpty() ? Math.min(Long.parseLong(span[1]), data.length - 1L) : data.length - 1L;
            if (from >= data.length || from > to) {
                headers.put("Content-Range", "bytes */" + data.length);
                return new Reply(416, new byte[0], headers);
            }
            headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            return new Reply(206, java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1), headers);
        }
        if (method.equals("POST") || method.equals("PUT")) {
            if (user(ex) == null) throw new Fail(401, "statusCode", "401", "error", "Unauthorized", "message", "Sign in to upload");
            // Any signed-in user may write any path, and an existing object is replaced; Supabase
            // Storage checks the bucket's policies and refuses an existing path unless the
            // x-upsert header is true.
            objects.put(path, body);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null) objectTypes.put(path, type);
            System.out.println("[Backend] Stored " + path + " (" + body.length + " bytes)");
            JsonObject out = new JsonObject();
            out.addProperty("Key", path);
            out.addProperty("Id", UUID.randomUUID().toString());
            return Reply.json(200, out);
        }
        // Objects are read only through the public URL; Supabase's signed-in download from
        // /storage/v1/object/bucket/path and its object deletion both end here with a 404.
        throw new Fail(404, "statusCode", "404", "error", "not_found", "message", "Object not found");
    }

    // ---------------------------------------------------------------- for the relay

    /**
     * Takes an unused ticket (marking it used) that matches the challenge a host was given, or the session a
     * joiner asked for; returns the ticket's user id, or null.
     */
    synchronized String takeTicket(String ticket, String column, String value) {
        for (JsonObject t : tables.get("relay_tickets")) {
            if (ticket != null && ticket.equals(str(t, "ticket")) && value.equals(str(t, column)) && !bool(t, "used")) {
                String expires = str(t, "expires_at");
                if (expires != null && Instant.parse(expires).isBefore(Instant.now())) return null;
                t.addProperty("used", true);
                return str(t, "user_id");
            }
        }
        return null;
    }

    /**
     * Why a user may not join a relay session, or null when they may: the session's server must be listed
     * (active, with the session's endpoint), open to this user by its visibility, and not full.
     */
    synchronized String joinRefusal(String sessionId, String uid) {
        JsonObject server = null;
        for (JsonObject s : tables.get("servers")) {
            String endpoint = str(s, "public_endpoint");
            if ("active".equals(str(s, "status")) && endpoint != null && endpoint.endsWith("/" + sessionId)) server = s;
        }
        if (server == null) return "Session not found: no active server has this endpoint";
        String visibility = String.valueOf(str(server, "visibility"));
        boolean allowed = visibility.equals("invite_only") // friendship alone doesn't open an invite-only server
                ? uid.equals(str(server, "host_id")) || isInvited(uid, str(server, "id")) : mayJoin(server, uid);
        if (!visibility.equals("public") && !bool(server, "is_public") && !allowed) {
            return "Not authorized (" + visibility + "): " + (visibility.equals("friends_only")
                    ? "only the host's friends may join" : "an invite from the host is needed");
        }
        int players = server.has("current_players") ? server.get("current_players").getAsInt() : 0;
        int max = server.has("max_players") ? server.get("max_players").getAsInt() : 0;
        if (max > 0 && players >= max) return "Server is full (capacity " + players + "/" + max + ")";
        return null;
    }
}
