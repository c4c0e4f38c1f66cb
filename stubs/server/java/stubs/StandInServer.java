package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app calls and that can't be had here, one HTTPS server on
 * 127.0.0.1:443 that tells them apart by Host:
 * - graph.facebook.com, the Graph API: the page's feed (GET /polconvl/posts, newer than "since"),
 *   a post with its picture as attachment (GET /{id}?fields=attachments), its comments (GET and
 *   POST /{id}/comments), and the SDK's own start-up calls (GET /{app id}, POST /{app id}/activities);
 * - server.example, the map list (GET /) of the reports that have a location, and the seed's
 *   pictures (GET /pictures/{name});
 * - backend.example, the app's backend (POST /_ah/api/myApi/v1/postOnFB), which adds a post to the
 *   feed.
 * All from one in-memory store, seeded from seed.json (each post's age in minutes) whenever start()
 * is called. The hosts file and trust store that point the app's names here are made by the build.
 */
public final class StandInServer {
    private static HttpsServer server;
    private static String app;
    /** Newest first. */
    private static final List<JSONObject> posts = new ArrayList<>();
    private static int nextId;

    public static synchronized void start() {
        try {
            seed();
            if (server == null) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                char[] password = "changeit".toCharArray();
                try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                // The default provider's context: Robolectric puts Conscrypt first.
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        answer(exchange);
                    }
                });
                server.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    private static void seed() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        app = seed.getString("app");
        posts.clear();
        nextId = 0;
        JSONArray list = seed.getJSONArray("posts");
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.length(); i++) {
            JSONObject post = list.getJSONObject(i);
            post.put("id", newId());
            post.put("created", now - post.getLong("minutes") * 60000);
            if (post.has("picture")) {
                post.put("picture", "https://server.example/pictures/" + post.getString("picture"));
            }
            posts.add(post);
        }
    }

    private static String newId() {
        return "1000_" + (++nextId);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("no " + name);
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            synchronized (StandInServer.class) {
                if (host.equals("graph.facebook.com")) {
                    if (method.equals("POST")) query.putAll(form(requestBody(exchange)));
                    JSONObject json = graph(method, path, query);
                    if (json.has("error")) status = 400;
                    body = json.toString().getBytes(StandardCharsets.UTF_8);
                } else if (host.equals("server.example") && path.equals("/")) {
                    body = mapList().toString().getBytes(StandardCharsets.UTF_8);
                } else if (host.equals("server.example") && path.startsWith("/pictures/")) {
                    body = resource(path.substring("/pictures/".length()));
                    type = "image/png";
                } else if (host.equals("backend.example") && method.equals("POST")
                        && path.equals("/_ah/api/myApi/v1/postOnFB")) {
                    body = postOnFB(query).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    body = "{\"error\":{\"message\":\"Not found\",\"code\":404}}".getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | IOException e) {
            status = 500;
            body = ("{\"error\":{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request body as text; the Facebook SDK sends its POST parameters gzipped. */
    private static String requestBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /** URL-encoded name=value pairs. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    /** path is /{version}/... */
    private static JSONObject graph(String method, String path, Map<String, String> query) throws JSONException {
        String[] parts = path.replaceFirst("^/[^/]+/?", "").split("/");
        String id = parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        if (id.equals("polconvl") && edge.equals("posts") && method.equals("GET")) {
            return feed(query.get("since"));
        }
        if (id.equals(app)) {
            return edge.isEmpty() ? new JSONObject().put("id", app) : new JSONObject().put("success", true);
        }
        JSONObject post = find(id);
        if (post == null || parts.length > 2 || !(edge.equals("comments") || edge.isEmpty() && method.equals("GET"))) {
            return error("Unsupported " + method.toLowerCase(Locale.ROOT) + " request: " + path);
        }
        if (edge.equals("comments")) {
            JSONArray comments = post.optJSONArray("comments");
            if (comments == null) {
                post.put("comments", comments = new JSONArray());
            }
            if (method.equals("POST")) {
                // Every comment is named PolCon user whoever posts it, while the real API records
                // the posting account.
                comments.put(new JSONObject().put("name", "PolCon user").put("message", query.get("message")));
                return new JSONObject().put("id", id + "_" + comments.length());
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                // Each comment carries only from.name and message, without the id and created_time
                // the real API also returns.
                data.put(new JSONObject()
                        .put("from", new JSONObject().put("name", comment.getString("name")))
                        .put("message", comment.getString("message")));
            }
            return new JSONObject().put("data", data);
        }
        JSONObject answer = summary(post);
        // Only the exact fields value attachments adds the picture; a list such as
        // attachments,message does not, though the real API accepts one.
        if (post.has("picture") && "attachments".equals(query.get("fields"))) {
            JSONObject media = new JSONObject().put("image", new JSONObject().put("src", post.getString("picture")));
            answer.put("attachments", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("media", media))));
        }
        return answer;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject()
                .put("message", message).put("type", "GraphMethodException").put("code", 100));
    }

    private static JSONObject find(String id) {
        for (JSONObject post : posts) {
            if (post.optString("id").equals(id)) return post;
        }
        return null;
    }

    private static JSONObject summary(JSONObject post) throws JSONException {
        SimpleDateFormat graphTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        graphTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject()
                .put("message", post.getString("message"))
                .put("created_time", graphTime.format(new Date(post.getLong("created"))))
                .put("id", post.getString("id"));
    }

    /** since: "N minutes|hours|days ago", or none for the whole feed. */
    private static JSONObject feed(String since) throws JSONException {
        long from = Long.MIN_VALUE;
        if (since != null) {
            Matcher ago = Pattern.compile("(\\d+) (minute|hour|day)s? ago").matcher(since);
            // Rejects a Unix timestamp, which the real Graph API accepts for since.
            if (!ago.matches()) return error("Invalid since: " + since);
            long unit = ago.group(2).equals("minute") ? 60000 : ago.group(2).equals("hour") ? 3600000 : 86400000;
            from = System.currentTimeMillis() - Long.parseLong(ago.group(1)) * unit;
        }
        JSONArray data = new JSONArray();
        for (JSONObject post : posts) {
            if (post.getLong("created") > from) data.put(summary(post));
        }
        // There is no paging object and no limit, so every match comes back at once, while the
        // real API pages the feed.
        return new JSONObject().put("data", data);
    }

    private static JSONObject mapList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject post : posts) {
            if (post.has("location")) {
                list.put(new JSONObject()
                        .put("location", post.getJSONObject("location"))
                        .put("message", post.getString("message"))
                        .put("address", post.getString("address")));
            }
        }
        return new JSONObject().put("list", list);
    }

    /**
     * The backend posts the report on the page and answers with the text the app shows; image is
     * the picture's URL, URL-encoded once more by the app.
     */
    private static JSONObject postOnFB(Map<String, String> query) throws JSONException, IOException {
        JSONObject post = new JSONObject()
                .put("id", newId())
                .put("message", query.get("message"))
                .put("created", System.currentTimeMillis());
        String image = query.get("image");
        if (image != null && !image.equals("null")) {
            post.put("picture", URLDecoder.decode(image, "UTF-8"));
        }
        posts.add(0, post);
        return new JSONObject().put("data", "Submitted");
    }
}
