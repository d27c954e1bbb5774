/*
 * Fetches a URL with one blocking GET and hands back the whole body as a string for the caller to
 * parse.
 */
package com.wellavel.material.lite.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler {

    /**
     * Does a GET and returns the body as UTF-8 text, or null when the request fails or the server
     * answers with an error status.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            conn.setRequestMethod("GET");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // Decoding once at the end keeps multi-byte characters intact even when they
                // straddle two 4096-byte reads.
                return body.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, on success and failure alike.
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
