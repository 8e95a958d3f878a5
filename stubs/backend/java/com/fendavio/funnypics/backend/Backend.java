// Stands in for the app's web service (gone): a small in-memory HTTP JSON server on http://localhost:18080.
package com.fendavio.funnypics.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Backend {
    /** Each part's endpoints; a new part adds its class here. */
    static final Endpoints[] PARTS = {new AccountEndpoints(), new FeedEndpoints(), new ProfileEndpoints(), new SearchEndpoints(),
            new ContentEndpoints(), new CommentEndpoints(), new UploadEndpoints(), new SocialEndpoints()};

    public interface Endpoints { void register(Backend b); }
    public interface Handler { Object handle(Req r) throws Exception; }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(utc("yyyy-MM-dd'T'HH:mm:ss").format(d))).create();

    private static HttpServer server;
    private static String base;
    static State state;
    /** Paths that answer with a set status until the next reset (a test's outage); 0 drops the connection unanswered. */
    private static final Map<String, Integer> failing = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();

    /** Serves path "/" + name (exactly; no prefix match). */
    public void on(String name, Handler h) { routes.put("/" + name, h); }

    /** Starts the server with the seed state; false if the port is taken. */
    public static synchronized boolean start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        } catch (java.io.IOException e) {
            return false;
        }
        base = "http://localhost:" + port + "/";
        reset();
        Backend b = new Backend();
        for (Endpoints p : PARTS) p.register(b);
        server.createContext("/", b::serve);
        server.start();
        return true;
    }

    public static synchronized void reset() { state = new State(); failing.clear(); }

    /** Absolute URL of a path on this server, e.g. url("media/a.png"). */
    public static String url(String path) { return base + path; }

    public static JsonObject error(String message) { return obj("error", "Error", "message", message); }

    public static JsonObject dialogError(String title, String message) {
        JsonObject o = obj("error", title, "message", message);
        o.addProperty("visible", true);
        return o;
    }

    /** A JSON object from key/value pairs; values go through Gson. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    private void serve(HttpExchange x) throws java.io.IOException {
        Res res;
        try (InputStream in = x.getRequestBody()) {
            Req r = new Req(x, in.readAllBytes());
            String path = x.getRequestURI().getPath();
            synchronized (Backend.class) {
                if (path.startsWith("/media/")) res = media(path.substring(7));
                else if (path.equals("/__reset")) { reset(); res = Res.json(new JsonObject()); }
                else if (path.equals("/__fail")) { failing.put("/" + r.q("path"), Integer.valueOf(r.q("status"))); res = Res.json(new JsonObject()); }
                else if (failing.containsKey(path)) res = Res.status(failing.get(path));
                else if (routes.containsKey(path)) {
                    r.db = state;
                    r.user = state.sessionUser(r.cookie("sid"));
                    Object o = routes.get(path).handle(r);
                    res = o instanceof Res ? (Res) o : Res.json(o == null ? new JsonObject() : o);
                } else res = Res.status(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        // putAll keeps the name's case on JDK 17 (add() sends "Set-cookie", which the JVM's HttpURLConnection, unlike
        // Android's, doesn't find under "Set-Cookie")
        if (res.status == 0) { x.close(); return; }
        res.headers.forEach((k, v) -> x.getResponseHeaders().putAll(Map.of(k, List.of(v))));
        if (res.type != null) x.getResponseHeaders().set("Content-Type", res.type);
        x.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) x.getResponseBody().write(res.body);
        x.close();
    }

    private static Res media(String name) throws java.io.IOException {
        byte[] data = state.media.get(name);
        if (data == null && !name.contains("..")) {
            try (InputStream in = Backend.class.getResourceAsStream("/backend/media/" + name)) {
                if (in != null) data = in.readAllBytes();
            }
        }
        if (data == null) return Res.status(404);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return new Res(200, ext.equals("mp4") ? "video/mp4" : "image/" + ext, data);
    }

    /** A request: query parameters, body, session user and the state to work on. */
    public static class Req {
        public final String body;
        public final byte[] bytes;
        public final Map<String, String> query = new HashMap<>();
        public State db;
        /** The user of the session cookie, or null. */
        public State.User user;
        private final HttpExchange x;
        private JsonObject json;

        Req(HttpExchange x, byte[] bytes) {
            this.x = x;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String p : q.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) query.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        public String q(String name) { return query.get(name); }

        /** The body as a JSON object ({} when empty or not an object). */
        public JsonObject json() {
            if (json == null) {
                JsonElement e = body.isEmpty() ? null : JsonParser.parseString(body);
                json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        /** A string field of the JSON body, or null. */
        public String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public int num(String key, int def) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        }

        /** A cookie's value; accepts "a=b;c=d" and the quoted $Path form. */
        public String cookie(String name) {
            String h = x.getRequestHeaders().getFirst("Cookie");
            if (h != null) for (String p : h.split("[;,]")) {
                String[] kv = p.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1].replace("\"", "");
            }
            return null;
        }
    }

    /** A response other than a plain 200 JSON answer. */
    public static class Res {
        public final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        public Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Res status(int status) { return new Res(status, null, new byte[0]); }

        public static Res json(Object o) { return json(200, o); }

        public static Res json(int status, Object o) {
            return new Res(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        public static Res text(String s) { return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        /** Adds a header (e.g. Set-Cookie). */
        public Res header(String k, String v) { headers.put(k, v); return this; }
    }

    public static void main(String[] args) throws Exception {
        if (!start(18080)) throw new IllegalStateException("port 18080 is taken");
        System.out.println("backend on " + base);
        Thread.currentThread().join();
    }
}
