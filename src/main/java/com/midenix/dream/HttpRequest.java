/*
 * Fetches a URL with HTTP GET and returns its body as text.
 */
package com.midenix.dream;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    /**
     * GETs url with param as its query and returns the body, or "" when the fetch fails, which the
     * callers' JSON parsing then refuses.
     */
    public static String sendGet(String url, String param) {
        HttpURLConnection connection = null;
        try {
            // param is appended after ? as given, with no encoding; an empty param still leaves
            // the ?.
            connection = (HttpURLConnection) new URL(url + "?" + param).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns the empty string without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("HttpRequest", "GET " + url + " failed: " + e);
            return "";
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
    }
}
