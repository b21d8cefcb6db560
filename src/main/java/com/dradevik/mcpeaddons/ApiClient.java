/*
 * Sends HTTP requests to a backend whose base URL comes from a string resource, and reports each
 * outcome through one callback. The public methods build a path with URL-encoded query values or a
 * JSON body and hand it to call. call opens the connection, writes the body, reads the response
 * text and parses it as JSON, then invokes the callback on the same thread. init must run first;
 * otherwise call reports a failure. Every failure reported by call carries a JSONObject with a
 * "message" key, so callers can read the message from data.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;

import com.mcpe.addons.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import utils.AppLogger;

/**
 * Blocking calls to the app's backend; the callback runs on the calling thread. On failure, data is
 * a JSONObject {"message": ...}.
 */
public class ApiClient {

    public interface ApiCallback {
        void onResult(boolean success, String msg, Object data);
    }

    private static ApiClient instance;
    private static String baseUrl;

    public static void init(Context context) {
        String url = context.getString(R.string.api_base_url);
        // A trailing slash is added when missing so paths can be appended directly; a value ending
        // "v1" becomes "v1/".
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** input {"addonid": id}; data is a JSONArray of addons. */
    public void getAddon(HashMap input, ApiCallback cb) {
        // The id goes through String.valueOf before encoding, so a missing key sends the text
        // "null".
        call("GET", "addon?id=" + encode(input.get("addonid")), null, cb);
    }

    /** data is a JSONObject {phrase: translation}. */
    public void translate(String addonId, String lang, ApiCallback cb) {
        call("GET", "translate?id=" + encode(addonId) + "&lang=" + encode(lang), null, cb);
    }

    /** Fire and forget, on its own thread. */
    public void countDownload(Context context, String addonId) {
        // The callback only logs, so the caller never learns the outcome of the count.
        new Thread(() -> call("POST", "download?id=" + encode(addonId), null,
                (success, msg, data) -> AppLogger.debug(AppLogger.tag(), "Count download " + addonId + ": " + success + " " + data))).start();
    }

    /** data is the new rate JSONObject {"count", "sum", "avg"}. */
    public void rate(String addonId, float rating, String review, ApiCallback cb) {
        try {
            JSONObject body = new JSONObject().put("id", addonId)
                    .put("rating", Double.parseDouble(Float.toString(rating))).put("review", review == null ? "" : review);
            call("POST", "rate", body, cb);
        } catch (JSONException e) {
            // A failure to build the JSON is reported in the same shape as a network failure.
            cb.onResult(false, e.getMessage(), error(e.getMessage()));
        }
    }

    public void report(String addonId, String reason, ApiCallback cb) {
        try {
            call("POST", "report", new JSONObject().put("id", addonId).put("reason", reason), cb);
        } catch (JSONException e) {
            cb.onResult(false, e.getMessage(), error(e.getMessage()));
        }
    }

    private void call(String method, String path, JSONObject body, ApiCallback cb) {
        Object data;
        boolean success;
        HttpURLConnection conn = null;
        try {
            // A missing init becomes an ordinary failure callback instead of a request to "null"
            // plus the path.
            if (baseUrl == null) {
                throw new IOException("ApiClient.init was not called");
            }
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Any status below 400 counts as success; for 4xx and 5xx the body is read from the
            // error stream, which may be null and then gives empty text.
            success = status < 400;
            InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : read(in);
            try {
                // nextValue accepts any JSON value, so data may be an object, array, string or
                // number; text that does not parse leaves data null.
                data = new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                data = null;
            }
            // A server error keeps its own JSON only when it is an object with a "message";
            // otherwise it becomes, for a 500, {"message": "Server error 500"}.
            if (!success && !(data instanceof JSONObject && ((JSONObject) data).has("message"))) {
                data = error("Server error " + status);
            }
            // A success reply that is not JSON is turned into a failure, so callers can rely on
            // data being parsed.
            if (success && data == null) {
                success = false;
                data = error("Bad answer from server");
            }
        } catch (IOException e) {
            AppLogger.error(AppLogger.tag(), method + " " + path + ": " + e);
            success = false;
            data = error(e.getMessage() != null ? e.getMessage() : "Network error");
        } finally {
            if (conn != null) {
                // disconnect runs in finally so the connection is released on every path,
                // including after an exception.
                conn.disconnect();
            }
        }
        // On failure, data is a JSONObject here on every path above, so the cast holds; msg is its
        // message, or "OK" on success.
        cb.onResult(success, success ? "OK" : ((JSONObject) data).optString("message"), data);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to end of stream in 8 KB chunks and decodes the whole body as UTF-8 at once, so
        // multi-byte characters split across chunks stay intact.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        try {
            // put with a non-null key and a string value does not throw, so the exception is
            // ignored.
            error.put("message", message);
        } catch (JSONException ignored) {
        }
        return error;
    }

    private static String encode(Object value) {
        try {
            // UTF-8 is always supported, so the checked exception is rethrown unchecked.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
