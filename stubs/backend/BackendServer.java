// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 over the addons of stubs/backend/addons.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /addon?id= (a JSONArray of that addon), GET /translate?id=&lang=, POST /download?id=,
 * POST /rate {id, rating, review}, POST /report {id, reason}, GET /files/<path>.
 * Errors answer {"message": ...} with a 4xx status. Paths are relative to the working directory.
 */
public class BackendServer {

    private static final Path DIR = Paths.get("stubs", "backend");
    private static final Path FILES = DIR.resolve("files");

    private final Map<String, JSONObject> addons = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final JSONObject glossary;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });

    private BackendServer(int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("addons.json")), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("addons");
        for (int i = 0; i < list.length(); i++) {
            addons.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        glossary = data.has("glossary") ? data.getJSONObject("glossary") : new JSONObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Reads the data file afresh and serves it on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (JSONException e) {
            throw new IOException("Bad data file: " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The download count of an addon, -1 for an unknown id. */
    public synchronized int downloadCount(String id) {
        return addons.containsKey(id) ? stat(addons.get(id), "download").optInt("count") : -1;
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(8765);
        System.out.println("Backend on http://127.0.0.1:" + backend.port() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(ex.getRequestMethod() + " " + path, query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = message(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = message("Bad request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = message("Server error: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(String request, Map<String, String> q, String body) throws Exception {
        switch (request) {
            case "GET /addon":
                return new JSONArray().put(render(addon(q.get("id"))));
            case "GET /translate":
                return translate(addon(q.get("id")), String.valueOf(q.get("lang")).toLowerCase());
            case "POST /download": {
                JSONObject download = stat(addon(q.get("id")), "download");
                download.put("count", download.optInt("count") + 1);
                return new JSONObject().put("count", download.getInt("count"));
            }
            case "POST /rate":
                return rate(new JSONObject(body));
            case "POST /report": {
                JSONObject in = new JSONObject(body);
                String id = addon(in.optString("id")).getString("id");
                String reason = in.optString("reason").trim();
                if (reason.isEmpty()) {
                    throw new HttpError(400, "Report reason is empty");
                }
                reports.add(new JSONObject().put("id", id).put("reason", reason));
                return new JSONObject().put("ok", true);
            }
            default:
                throw new HttpError(404, "Not found: " + request);
        }
    }

    private JSONObject addon(String id) throws HttpError {
        if (id == null || id.isEmpty()) {
            throw new HttpError(400, "Missing addon id");
        }
        if (!addons.containsKey(id)) {
            throw new HttpError(404, "Addon not found: " + id);
        }
        return addons.get(id);
    }

    /** A copy of the addon with absolute urls and each download's url, md5 and length from its file. */
    private JSONObject render(JSONObject addon) throws Exception {
        JSONObject copy = new JSONObject(addon.toString());
        JSONArray downloads = copy.optJSONArray("downloads");
        for (int i = 0; downloads != null && i < downloads.length(); i++) {
            JSONObject d = downloads.getJSONObject(i);
            String file = (String) d.remove("file");
            byte[] bytes = Files.readAllBytes(FILES.resolve(file));
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                md5.append(String.format("%02x", b));
            }
            d.put("url", "/files/" + file).put("md5", md5.toString()).put("length", bytes.length);
        }
        absolute(copy, "http://127.0.0.1:" + port());
        return copy;
    }

    /** Prefixes every "url" that is a path on this server with the server's address. */
    private static void absolute(Object node, String base) throws JSONException {
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                absolute(((JSONArray) node).get(i), base);
            }
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = obj.get(key);
                if (key.equals("url") && value instanceof String && ((String) value).startsWith("/")) {
                    obj.put(key, base + value);
                } else {
                    absolute(value, base);
                }
            }
        }
    }

    /** {word: translation} for each word of the addon's text that the language's glossary knows. */
    private JSONObject translate(JSONObject addon, String lang) throws JSONException {
        JSONObject words = glossary.optJSONObject(lang);
        JSONObject out = new JSONObject();
        for (String word : addon.optString("text").split("[^\\p{L}\\p{N}]+")) {
            if (words != null && !word.isEmpty() && words.has(word.toLowerCase())) {
                out.put(word, words.getString(word.toLowerCase()));
            }
        }
        return out;
    }

    private JSONObject rate(JSONObject in) throws Exception {
        JSONObject addon = addon(in.optString("id"));
        double rating = in.optDouble("rating", 0);
        if (!(rating > 0 && rating <= 5)) {
            throw new HttpError(400, "Rating must be above 0 and at most 5: " + in.opt("rating"));
        }
        JSONObject rate = stat(addon, "rate");
        int count = rate.optInt("count") + 1;
        double sum = rate.optDouble("sum", 0) + rating;
        rate.put("count", count).put("sum", sum).put("avg", Math.round(sum / count * 100) / 100.0);
        if (!in.optString("review").trim().isEmpty()) {
            JSONObject review = stat(addon, "review");
            review.put("count", review.optInt("count") + 1);
        }
        return new JSONObject(rate.toString());
    }

    private static JSONObject stat(JSONObject addon, String name) {
        try {
            if (!addon.has("stat")) {
                addon.put("stat", new JSONObject());
            }
            JSONObject stat = addon.getJSONObject("stat");
            if (!stat.has(name)) {
                stat.put(name, new JSONObject());
            }
            return stat.getJSONObject(name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = FILES.resolve(name).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            send(ex, 404, "application/json; charset=utf-8", message("File not found: " + name).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
