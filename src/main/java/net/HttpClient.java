package net;

import android.os.Bundle;

import com.garmetec.garmetec.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain GET over HttpURLConnection. Results are Bundles with "code" (int; 999 when no connection
 * could be made) and "response" (String, null unless 200). Successful answers are kept in memory
 * for the cache time the caller names. Every request goes to the address in the pref
 * "serverAddress" (or the system property of that name), e.g. http://127.0.0.1:8080, with the
 * same path and query; without one, no request is sent and the answer is code 999.
 */
public final class HttpClient {
    private static final Map<String, Object[]> cache = new HashMap<>();

    private HttpClient() {}

    public static Bundle get(String url, int cacheSecs) {
        return getCached(url, cacheSecs, false);
    }

    public static Bundle fetch(String url, int cacheSecs) {
        return getCached(url, cacheSecs, false);
    }

    public static Bundle fetch(String url, int cacheSecs, boolean staleOnError) {
        return getCached(url, cacheSecs, staleOnError);
    }

    /** staleOnError: when the request fails, answer with an expired cached copy if there is one. */
    public static Bundle getCached(String url, int cacheSecs, boolean staleOnError) {
        Object[] hit;
        synchronized (cache) { hit = cache.get(url); }
        if (hit != null && cacheSecs > 0 && System.currentTimeMillis() - (Long) hit[0] < cacheSecs * 1000L) {
            return new Bundle((Bundle) hit[1]);
        }
        Bundle result = request(url);
        if (result.getInt("code") == 200) {
            synchronized (cache) { cache.put(url, new Object[]{System.currentTimeMillis(), new Bundle(result)}); }
        } else if (staleOnError && hit != null) {
            return new Bundle((Bundle) hit[1]);
        }
        return result;
    }

    /** Query string for the news request: the age in seconds to ask for, and a full-list flag. */
    public static String buildParams(int ageSec, boolean fullList) {
        return "maxAge=" + ageSec + (fullList ? "&full=1" : "");
    }

    public static String applyParams(String base, String params) {
        if (params == null || params.isEmpty()) return base;
        return base + (base.indexOf('?') < 0 ? "?" : "&") + params;
    }

    /** The stand-in server's address, from the pref or the system property; null when none is set. */
    public static String serverAddress() {
        String server = MyApplication.getStringPref("serverAddress");
        if (server == null || server.isEmpty()) server = System.getProperty("serverAddress");
        return server == null || server.isEmpty() ? null : server;
    }

    private static String target(String url) throws Exception {
        String server = serverAddress();
        // The app's own servers can't be reached: without a stand-in address nothing is sent.
        if (server == null) throw new java.io.IOException("no server address set");
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return server + new URL(url).getFile();
    }

    private static Bundle request(String url) {
        Bundle b = new Bundle();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(target(url)).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            int code = con.getResponseCode();
            b.putInt("code", code);
            if (code == 200) {
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    b.putString("response", new String(out.toByteArray(), StandardCharsets.UTF_8));
                    b.putByteArray("bytes", out.toByteArray()); // raw body, for images (SmartImageView)
                }
            }
        } catch (Exception e) {
            b.putInt("code", 999);
        } finally {
            if (con != null) con.disconnect();
        }
        return b;
    }
}
