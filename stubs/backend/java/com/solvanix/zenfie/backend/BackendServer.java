/*
 * Runs an in-memory imitation of the backend. The constructor reads the content, rewrites each
 * "media/..." string into a URL under baseUrl with generated bytes behind it, adds post_count to
 * categories, swaps post category slugs for those category objects, and counts each post's
 * sessionN custom fields so phase and session numbers can be checked. Each request goes through
 * handle, which serves media directly or merges query and POST form fields and dispatches on the
 * endpoint in answer; a null reply becomes 404, an exception 500. Register and login need a nonce
 * from get_nonce first, and start runs the server.
 */
package com.solvanix.zenfie.backend;

// Small replacement for the app's backend: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that
// answers every request ClientManager builds. Content comes from backend/content.json; accounts, listened
// sessions, ratings and preferences live in memory. Coupons and subscriptions are never valid.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class BackendServer {

    private static final String API = "/api/";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final String baseUrl;
    private final JsonObject data;
    private final JsonArray categories = new JsonArray();
    private final List<JsonObject> posts = new CopyOnWriteArrayList<>();
    private final Map<Long, Integer> sessionCounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();

    // State below is touched only by the server's single dispatcher thread (default executor).
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Long> lastActivity = new HashMap<>();
    private final Map<String, String> newsletter = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1;

    private static class Account {
        long id;
        String firstName, lastName, email, passwordHash;
        final List<long[]> listens = new ArrayList<>();   // {time, phase, session}
        final List<long[]> completed = new ArrayList<>(); // {time, phase, session, duration in seconds}
        final Map<Long, TreeSet<Integer>> preferred = new TreeMap<>();
        final Map<String, JsonObject> ratings = new LinkedHashMap<>();
        final List<String> subscriptions = new ArrayList<>();
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + API;
        data = prepare(load()).getAsJsonObject();
        Map<String, Integer> counts = new HashMap<>();
        for (JsonElement p : data.getAsJsonArray("posts")) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("categories")) {
                counts.merge(c.getAsString(), 1, Integer::sum);
            }
        }
        Map<String, JsonObject> bySlug = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("post_count", counts.getOrDefault(c.get("slug").getAsString(), 0));
            categories.add(c);
            bySlug.put(c.get("slug").getAsString(), c);
        }
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonArray cats = new JsonArray();
            for (JsonElement c : p.getAsJsonArray("categories")) {
                cats.add(bySlug.get(c.getAsString()));
            }
            p.add("categories", cats);
            posts.add(p);
            JsonObject fields = p.getAsJsonObject("custom_fields");
            int n = 0;
            while (fields != null && fields.has("session" + (n + 1))) {
                n++;
            }
            sessionCounts.put(p.get("id").getAsLong(), n);
        }
        server.createContext(API, exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "application/json", error("Internal error").toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static BackendServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** For tests: sets the show_intro_pages flag the application info serves. */
    public void setShowIntroPages(boolean show) {
        data.getAsJsonObject("infos").addProperty("show_intro_pages", show);
    }

    public void stop() {
        server.stop(0);
    }

    // For tests that change the content: a copy of the post with this id (null if none).
    public JsonObject post(long id) {
        for (JsonObject post : posts) {
            if (post.get("id").getAsLong() == id) {
                return post.deepCopy();
            }
        }
        return null;
    }

    // For tests: replaces the post with this id, adds it when new, removes it when post is null.
    public void putPost(long id, JsonObject post) {
        JsonObject old = null;
        for (JsonObject p : posts) {
            if (p.get("id").getAsLong() == id) {
                old = p;
            }
        }
        if (post != null) {
            int n = 0;
            while (post.has("custom_fields") && post.getAsJsonObject("custom_fields").has("session" + (n + 1))) {
                n++;
            }
            sessionCounts.put(id, n);
            posts.add(old == null ? posts.size() : posts.indexOf(old), post);
        }
        posts.remove(old);
    }

    // For tests: the version list (e.g. "(1.0.0)") that application info gives as supported.
    public void setSupportedVersion(String versions) {
        data.getAsJsonObject("infos").getAsJsonObject("supported_version").addProperty("android", versions);
    }

    /** The first name the newsletter subscription of this email was recorded with, or null. */
    public String newsletterName(String email) {
        return newsletter.get(email.toLowerCase());
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.baseUrl());
    }

    private static JsonElement load() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/content.json");
        if (in == null) {
            in = new FileInputStream("stubs/backend/data/content.json");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    // Copies the data, turning each relative "media/..." string into an absolute URL and making its file.
    private JsonElement prepare(JsonElement e) throws IOException {
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), prepare(entry.getValue()));
            }
            return copy;
        } else if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                copy.add(prepare(item));
            }
            return copy;
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("media/")) {
            media.put(e.getAsString(), makeMedia(e.getAsString()));
            return new JsonPrimitive(baseUrl + e.getAsString());
        }
        return e;
    }

    // A solid 32x32 PNG whose colour comes from the path, a few silent MPEG audio frames, or a bare MP4 box pair.
    private static byte[] makeMedia(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ImageIO.write(image, "png", out);
        } else if (path.endsWith(".mp3")) {
            for (int frame = 0; frame < 10; frame++) {
                byte[] bytes = new byte[417]; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, silent
                bytes[0] = (byte) 0xFF;
                bytes[1] = (byte) 0xFB;
                bytes[2] = (byte) 0x90;
                bytes[3] = (byte) 0xC0;
                out.write(bytes);
            }
        } else if (path.endsWith(".mp4")) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            byte[] mdat = new byte[4096];
            mdat[2] = 0x10;
            mdat[4] = 'm';
            mdat[5] = 'd';
            mdat[6] = 'a';
            mdat[7] = 't';
            for (int i = 8; i < mdat.length; i++) {
                mdat[i] = (byte) (i * 31 + path.length());
            }
            out.write(mdat);
        }
        return out.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        if (media.containsKey(path)) {
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
            send(exchange, 200, type, media.get(path));
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // The password comes only in a POST body (form fields), never in the URL.
        query.remove("password");
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String endpoint = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        JsonObject reply = answer(endpoint, query, accounts.get(number(param(query, "user_id"))));
        if (reply == null) {
            send(exchange, 404, "application/json", error("Not found.").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The last non-empty value of each key wins, so "&&", "?&" and a repeated user_id are harmless.
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0 || eq == pair.length() - 1) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // not encoded: keep it as sent
            }
            query.put(pair.substring(0, eq), value);
        }
        return query;
    }

    // A parameter's value, or null when it is missing or the literal "null" the app sends for absent values.
    private static String param(Map<String, String> query, String key) {
        String value = query.get(key);
        return "null".equals(value) ? null : value;
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.addProperty("error", message);
        return reply;
    }

    private static JsonObject code(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject answer(String endpoint, Map<String, String> q, Account user) throws IOException {
        switch (endpoint) {
            case "get_nonce":
                return nonce(param(q, "controller"), param(q, "method"));
            case "user/register":
                return register(q);
            case "auth/generate_auth_cookie":
                return login(q);
            case "user/retrieve_password": {
                String login = param(q, "user_login");
                if (login == null || !accountsByEmail.containsKey(login.trim().toLowerCase())) {
                    return error("Your email address not found! ");
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "ok");
                reply.addProperty("msg", "Link for password reset has been emailed to you. Please check your email.");
                return reply;
            }
            case "get_category_index": {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "ok");
                reply.add("categories", categories);
                return reply;
            }
            case "get_category_posts":
                return categoryPosts(param(q, "slug"));
            case "get_post":
                for (JsonObject post : posts) {
                    if (post.get("slug").getAsString().equals(param(q, "slug"))) {
                        JsonObject reply = new JsonObject();
                        reply.addProperty("status", "ok");
                        reply.add("post", post);
                        return reply;
                    }
                }
                return null;
            case "groups/get_groups": {
                JsonObject reply = new JsonObject();
                reply.add("groups", data.get("groups"));
                return reply;
            }
            case "languages/get_languages":
                return data.getAsJsonObject("languages").deepCopy();
            case "flashes/get_flash": {
                JsonObject reply = new JsonObject();
                reply.add("flash", data.getAsJsonObject("flash").get("html"));
                reply.add("flash_id", data.getAsJsonObject("flash").get("id"));
                return reply;
            }
            case "statistics/get_stats": {
                long since = System.currentTimeMillis() - data.get("active_minutes").getAsLong() * 60000;
                JsonObject reply = new JsonObject();
                reply.addProperty("currently_using", lastActivity.values().stream().filter(t -> t >= since).count());
                reply.addProperty("total_users", accounts.size());
                return reply;
            }
            case "statistics/send_session":
                return listen(q, user);
            case "sessions/add_session":
                if (user == null) {
                    return code("404", "Error: invalid user_id");
                }
                return complete(user, param(q, "phase"), param(q, "session"), param(q, "duration"))
                        ? code("200", "Success") : code("400", "Error: invalid session");
            case "sessions/get_personal_stats": {
                if (user == null) {
                    return code("404", "Error: invalid user_id");
                }
                JsonObject reply = new JsonObject();
                reply.add("sessions", stats(user));
                return reply;
            }
            case "toggle_preferred_session":
            case "get_preferred_sessions": {
                if (user == null) {
                    return code("404", "Error: invalid user_id");
                }
                long phase = number(param(q, "phase_id"));
                int session = (int) number(param(q, "session_number"));
                if (endpoint.startsWith("toggle") && validSession(phase, session)) {
                    TreeSet<Integer> sessions = user.preferred.computeIfAbsent(phase, k -> new TreeSet<>());
                    if (!sessions.remove(session)) {
                        sessions.add(session);
                    }
                }
                JsonObject reply = code("200", "Success");
                reply.add("preferred_sessions", preferred(user));
                return reply;
            }
            case "evaluations/add_evaluation": {
                if (user == null) {
                    return code("404", "Error: invalid user_id");
                }
                String createdAt = param(q, "created_at");
                String date = createdAt != null && createdAt.length() >= 10 ? createdAt.substring(0, 10) : LocalDate.now().toString();
                return rate(user, param(q, "phase"), param(q, "session"), param(q, "rating"), date)
                        ? code("200", "Success") : code("400", "Error: invalid evaluation");
            }
            case "evaluations/get_evaluations": {
                if (user == null) {
                    return code("404", "Error: invalid user_id");
                }
                JsonObject reply = new JsonObject();
                reply.add("ratings", ratings(user));
                return reply;
            }
            case "coupons/validate_coupon": {
                JsonObject reply = code("404", "Error: invalid coupon_id");
                reply.addProperty("status", "error");
                reply.addProperty("coupon_id", q.getOrDefault("coupon_id", ""));
                reply.addProperty("valid_until", "");
                return reply;
            }
            case "subscriptions/has_active_subscription":
                return code("404", "Error: no active subscription");
            case "subscriptions/subscribe":
                return subscribe(q, user);
            case "subscriptions/unsubscribe":
                if (user == null || param(q, "type") == null) {
                    return code("400", "Error: invalid unsubscription");
                }
                user.subscriptions.add("unsubscribe " + param(q, "type"));
                return code("201", "Unsubscribed");
            case "get_application_full_infos":
                return applicationInfo(q, user);
            default:
                return null;
        }
    }

    private JsonObject nonce(String controller, String method) {
        if (controller == null || method == null) {
            return error("Include 'controller' and 'method' vars in your request.");
        }
        String nonce = Long.toHexString(random.nextLong());
        nonces.add(controller + "/" + method + "/" + nonce);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("controller", controller);
        reply.addProperty("method", method);
        reply.addProperty("nonce", nonce);
        return reply;
    }

    private JsonObject register(Map<String, String> q) {
        if (!nonces.contains("user/register/" + param(q, "nonce"))) {
            return error("Invalid access, unverifiable 'nonce' value.");
        }
        String email = param(q, "email");
        String password = q.get("password");
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.addProperty("user_id", 0);
        if (email == null || !email.contains("@") || password == null) {
            reply.addProperty("msg", "E-mail address and password are required.");
            return reply;
        }
        email = email.trim().toLowerCase();
        if (accountsByEmail.containsKey(email)) {
            reply.addProperty("msg", "Username already exists.");
            return reply;
        }
        Account account = new Account();
        account.id = nextUserId++;
        account.email = email;
        account.firstName = q.getOrDefault("first_name", "");
        account.lastName = param(q, "last_name") == null ? "" : q.get("last_name");
        account.passwordHash = hash(password);
        accountsByEmail.put(email, account);
        accounts.put(account.id, account);
        reply.addProperty("status", "ok");
        reply.addProperty("user_id", account.id);
        reply.addProperty("msg", "Registration successful.");
        return reply;
    }

    private JsonObject login(Map<String, String> q) {
        if (!nonces.contains("auth/generate_auth_cookie/" + param(q, "nonce"))) {
            return error("Invalid access, unverifiable 'nonce' value.");
        }
        String email = q.getOrDefault("username", "").trim().toLowerCase();
        Account account = accountsByEmail.get(email);
        if (account == null || q.get("password") == null || !account.passwordHash.equals(hash(q.get("password")))) {
            return error("Invalid username and/or password.");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("username", account.email);
        user.addProperty("email", account.email);
        user.addProperty("firstname", account.firstName);
        user.addProperty("lastname", account.lastName);
        user.add("capabilities", new JsonObject());
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("cookie", account.id + "|" + Long.toHexString(random.nextLong()));
        reply.add("user", user);
        return reply;
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject categoryPosts(String slug) {
        JsonArray found = new JsonArray();
        for (JsonObject post : posts) {
            for (JsonElement c : post.getAsJsonArray("categories")) {
                if (c.getAsJsonObject().get("slug").getAsString().equals(slug)) {
                    found.add(post);
                }
            }
        }
        if (found.size() == 0) {
            return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("count", found.size());
        reply.add("posts", found);
        return reply;
    }

    private JsonArray phases() {
        return categoryPosts("phase").getAsJsonArray("posts");
    }

    private boolean validSession(long phase, long session) {
        return session >= 1 && session <= sessionCounts.getOrDefault(phase, 0);
    }

    // A listen start counts as activity for the user, or for the device (guid) when nobody is logged in.
    private JsonObject listen(Map<String, String> q, Account user) {
        long phase = number(param(q, "phase"));
        long session = number(param(q, "session"));
        if (!"listen".equals(param(q, "action")) || !validSession(phase, session)) {
            return code("400", "Error: invalid session");
        }
        long now = System.currentTimeMillis();
        if (user != null) {
            user.listens.add(new long[] {now, phase, session});
            lastActivity.put("user " + user.id, now);
        } else if (param(q, "guid") != null) {
            lastActivity.put("device " + param(q, "guid"), now);
        }
        return code("200", "Success");
    }

    private boolean complete(Account user, String phaseValue, String sessionValue, String durationValue) {
        long phase = number(phaseValue);
        long session = number(sessionValue);
        long duration = number(durationValue);
        if (!validSession(phase, session) || duration < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        user.completed.add(new long[] {now, phase, session, duration});
        lastActivity.put("user " + user.id, now);
        return true;
    }

    // One rating per session: a new one replaces the old.
    private boolean rate(Account user, String phaseValue, String sessionValue, String ratingValue, String date) {
        long phase = number(phaseValue);
        long session = number(sessionValue);
        long rating = number(ratingValue);
        if (!validSession(phase, session) || rating < 1 || rating > 5) {
            return false;
        }
        JsonObject rate = new JsonObject();
        rate.addProperty("session", session);
        rate.addProperty("phase", phase);
        rate.addProperty("rating", rating);
        rate.addProperty("date", date);
        user.ratings.put(phase + "," + session, rate);
        return true;
    }

    private static JsonArray ratings(Account user) {
        JsonArray ratings = new JsonArray();
        user.ratings.values().forEach(ratings::add);
        return ratings;
    }

    private static JsonObject preferred(Account user) {
        JsonObject preferred = new JsonObject();
        user.preferred.forEach((phase, sessions) -> {
            if (!sessions.isEmpty()) {
                JsonArray list = new JsonArray();
                sessions.forEach(s -> list.add(String.valueOf(s)));
                preferred.add(String.valueOf(phase), list);
            }
        });
        return preferred;
    }

    // Times in seconds; a level is reached with its minutes of practice over its number of distinct days.
    private JsonObject stats(Account user) {
        LocalDateTime monthAgo = LocalDateTime.now().minusDays(30);
        long total = 0, last30Days = 0;
        Set<LocalDate> days = new HashSet<>();
        JsonArray sessions = new JsonArray();
        for (long[] done : user.completed) {
            LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(done[0]), java.time.ZoneId.systemDefault());
            total += done[3];
            last30Days += at.isAfter(monthAgo) ? done[3] : 0;
            days.add(at.toLocalDate());
            JsonObject session = new JsonObject();
            session.addProperty("date", at.format(DATE_TIME));
            session.addProperty("phase", String.valueOf(done[1]));
            session.addProperty("session", String.valueOf(done[2]));
            session.addProperty("duration", String.valueOf(done[3]));
            sessions.add(session);
        }
        JsonArray levels = data.getAsJsonArray("levels");
        int current = 0;
        while (current + 1 < levels.size() && reached(levels.get(current + 1).getAsJsonObject(), total, days.size())) {
            current++;
        }
        JsonObject next = levels.get(Math.min(current + 1, levels.size() - 1)).getAsJsonObject();
        JsonObject levelInfo = new JsonObject();
        levelInfo.add("current_level", level(levels.get(current).getAsJsonObject()));
        levelInfo.add("next_level", level(next));
        levelInfo.addProperty("minimum_time_to_next_level", Math.max(0, next.get("minutes").getAsLong() * 60 - total));
        levelInfo.addProperty("minimum_days_to_next_level", Math.max(0, next.get("days").getAsInt() - days.size()));
        JsonObject times = new JsonObject();
        times.addProperty("last_30_days", last30Days);
        times.addProperty("total", total);
        JsonObject stats = new JsonObject();
        stats.add("sessions", sessions);
        stats.add("times", times);
        stats.add("levels", levelInfo);
        return stats;
    }

    private static boolean reached(JsonObject level, long seconds, int days) {
        return seconds >= level.get("minutes").getAsLong() * 60 && days >= level.get("days").getAsInt();
    }

    private static JsonObject level(JsonObject level) {
        JsonObject copy = new JsonObject();
        copy.add("name", level.get("name"));
        copy.add("description", level.get("description"));
        copy.add("icon", level.get("icon"));
        return copy;
    }

    private JsonObject subscribe(Map<String, String> q, Account user) {
        if ("newsletter".equals(param(q, "type")) && param(q, "email") != null) {
            newsletter.put(param(q, "email").trim().toLowerCase(), q.getOrDefault("first_name", ""));
            return code("201", "Subscribed");
        }
        if ("iap".equals(param(q, "type")) && user != null && param(q, "iap_id") != null) {
            user.subscriptions.add("subscribe iap " + param(q, "iap_id"));
            return code("201", "Subscribed");
        }
        return code("400", "Error: invalid subscription");
    }

    // The first of these languages that the data offers, else its default.
    private String language(JsonObject languages, String kind, String... wanted) {
        for (String language : wanted) {
            if (language != null && languages.getAsJsonArray("available_" + kind + "_languages").contains(new JsonPrimitive(language))) {
                return language;
            }
        }
        return languages.get("default_" + kind + "_language").getAsString();
    }

    // Records the offline work the app sends at startup ("phase,session,duration-..." and
    // "phase,session,rating-..."), then assembles content, settings and the user's own data.
    private JsonObject applicationInfo(Map<String, String> q, Account user) {
        if (user != null) {
            for (String entry : String.valueOf(param(q, "completed_sessions")).split("-")) {
                String[] parts = entry.split(",");
                if (parts.length == 3) {
                    complete(user, parts[0], parts[1], parts[2]);
                }
            }
            for (String entry : String.valueOf(param(q, "offline_ratings")).split("-")) {
                String[] parts = entry.split(",");
                if (parts.length == 3) {
                    rate(user, parts[0], parts[1], parts[2], LocalDate.now().toString());
                }
            }
        }
        JsonObject languages = data.getAsJsonObject("languages");
        JsonObject reply = code("200", "Success");
        reply.add("infos", data.get("infos"));
        reply.add("languages", languages);
        reply.add("default_session_language", languages.get("default_session_language"));
        reply.add("default_text_language", languages.get("default_text_language"));
        reply.addProperty("text_language", language(languages, "text", param(q, "text_language"), param(q, "device_language")));
        reply.addProperty("session_language", language(languages, "session", param(q, "session_language"), param(q, "device_language")));
        reply.add("flash", data.getAsJsonObject("flash").get("html"));
        reply.add("flash_id", data.getAsJsonObject("flash").get("id"));
        reply.add("posts", phases());
        reply.add("groups", data.get("groups"));
        if (user != null) {
            reply.add("ratings", ratings(user));
            reply.add("preferred_sessions", preferred(user));
            reply.add("sessions", stats(user));
        }
        return reply;
    }
}
