/*
 * Sends JSON requests to the server at Prefs.baseUrl and wraps the status and body in a Response.
 * Every verb helper goes through the seven-argument request with the stored bearer token and a
 * read timeout: 15 seconds, or 30 for getLong and 20 for quick. The connect timeout is always 15
 * seconds. Response reads the body as JSON on demand, and each accessor falls back to an empty
 * value instead of throwing.
 */
package net.zalrivo.gateway;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    private Api() {
    }

    static Response get(Context c, String path) throws Exception {
        return request(c, "GET", path, null, Prefs.token(c), 15000);
    }

    /** A GET with a longer read timeout, for slow responses. */
    static Response getLong(Context c, String path) throws Exception {
        return request(c, "GET", path, null, Prefs.token(c), 30000);
    }

    static Response post(Context c, String path, JSONObject body) throws Exception {
        return request(c, "POST", path, body, Prefs.token(c), 15000);
    }

    static Response put(Context c, String path, JSONObject body) throws Exception {
        return request(c, "PUT", path, body, Prefs.token(c), 15000);
    }

    static Response delete(Context c, String path) throws Exception {
        return request(c, "DELETE", path, null, Prefs.token(c), 15000);
    }

    /**
     * A send request: carries the send token in an X-Send-Token header along
     * with the bearer token.
     */
    static Response quick(Context c, String method, String path, JSONObject body)
            throws Exception {
        // This map is passed as extraHeaders, so X-Send-Token is set after the standard headers
        // and is sent alongside the Authorization header.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Send-Token", Prefs.sendToken(c));
        return request(c, method, path, body, Prefs.token(c), 20000, headers);
    }

    static Response request(Context c, String method, String path, JSONObject body,
                            String bearer, int readTimeout) throws Exception {
        return request(c, method, path, body, bearer, readTimeout, null);
    }

    /** Extra headers are set after the standard ones and may override them. */
    static Response request(Context c, String method, String path, JSONObject body,
                            String bearer, int readTimeout,
                            Map<String, String> extraHeaders) throws Exception {
        // The path is appended to the base URL exactly as given, with no separator added. A
        // malformed result throws before any connection opens.
        URL url = new URL(Prefs.baseUrl(c) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // A stable product User-Agent.
            conn.setRequestProperty("User-Agent", "ZalriVo-SMS-App/" + BuildConfig.VERSION_NAME);
            // A null or empty bearer sends no Authorization header at all, rather than an empty
            // one.
            if (bearer != null && !bearer.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Only a non-null body turns on output, so GET and DELETE send no body. The output
            // stream is closed before the status is read.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Statuses 200 to 399 read the normal stream and all others read the error stream. The
            // error stream may be null when the server sent no body, and that case gives an empty
            // body.
            InputStream stream = code >= 200 && code < 400
                    ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    // Lines are joined without their line breaks. JSON stays intact, but a
                    // multi-line text body becomes one line.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
            return new Response(code, sb.toString());
        } finally {
            // Runs even when writing, reading or the status call throws, so every request releases
            // its connection.
            conn.disconnect();
        }
    }

    /**
     * Holds a status and a body that is never null, so the accessors can parse it without null
     * checks. Each accessor reparses the body on every call.
     */
    static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }

        boolean ok() {
            // Only 2xx counts as success. A 3xx response, whose body was read from the normal
            // stream, still reports not ok.
            return code >= 200 && code < 300;
        }

        /** The {@code data} array of the body, empty otherwise. */
        JSONArray dataArray() {
            try {
                // A missing data member, a data member that is not an array, or a body that is not
                // JSON all give a new empty array.
                JSONArray array = new JSONObject(body).optJSONArray("data");
                return array == null ? new JSONArray() : array;
            } catch (Exception ignored) {
                return new JSONArray();
            }
        }

        /** The error envelope's error code, empty when it carries none. */
        String errorCode() {
            try {
                JSONObject json = new JSONObject(body);
                String code = json.optString("code", "");
                // The code member takes priority. When it is missing or empty, the error member is
                // used instead, so {"error":"x"} gives x.
                return code.isEmpty() ? json.optString("error", "") : code;
            } catch (Exception ignored) {
                return "";
            }
        }

        /** The envelope's human message, or "". */
        String message() {
            try {
                return new JSONObject(body).optString("message", "");
            } catch (Exception ignored) {
                return "";
            }
        }

        /** A root-level numeric member, or 0. */
        int rootInt(String key) {
            try {
                // A missing key, a non-numeric value and a non-JSON body all return 0, which looks
                // the same as a real zero.
                return new JSONObject(body).optInt(key, 0);
            } catch (Exception ignored) {
                return 0;
            }
        }

        JSONObject data() {
            try {
                JSONObject json = new JSONObject(body);
                JSONObject data = json.optJSONObject("data");
                // A body with no data object returns the root object itself, so wrapped and bare
                // replies read the same way.
                return data != null ? data : json;
            } catch (Exception ignored) {
                return new JSONObject();
            }
        }
    }
}
