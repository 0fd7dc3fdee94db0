/*
 * Makes blocking HTTP requests through HttpURLConnection and returns the trimmed UTF-8 reply body.
 * Every public method funnels into request, which sends a POST when a body is given and a plain
 * GET otherwise.
 */
package config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import update.UpdateRequest;

/** The app's HTTP calls; each returns the reply body, or null when the server cannot be reached. */
public class ConfigStore {
    public static UpdateRequest updateRequest;

    public static String httpGet(String url) {
        return request(url, null, null, true);
    }

    public static String fetch(String url) {
        return httpGet(url);
    }

    public static String postForm(String url, String data) {
        return request(url, "application/x-www-form-urlencoded; charset=UTF-8", data, false);
    }

    /** Like postForm, but an error reply gives its status code, as httpGet does. */
    public static String postFormStatus(String url, String data) {
        return request(url, "application/x-www-form-urlencoded; charset=UTF-8", data, true);
    }

    public static String postJson(String url, String json) {
        return request(url, "application/json; charset=UTF-8", json, false);
    }

    public static String postParams(String url, String params) {
        try {
            // The whole text is sent as a single form field, e.g. "a b" becomes "name=a+b".
            return postForm(url, "name=" + URLEncoder.encode(params, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * status decides what an HTTP code of 400 or more returns: either its number as text, e.g.
     * "404", or null. Network errors and exceptions always give null.
     */
    private static String request(String url, String contentType, String body, boolean status) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The request waits 10 seconds to connect and 15 to read before failing into the
            // catch, which returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                return status ? String.valueOf(code) : null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                // trim drops surrounding whitespace, so callers' blank checks also catch a body
                // that is only whitespace.
                return buf.toString("UTF-8").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // conn is null when the URL cannot be opened, hence the check before disconnecting.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
