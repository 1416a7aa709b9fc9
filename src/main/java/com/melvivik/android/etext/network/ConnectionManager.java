package com.melvivik.android.etext.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Synchronous HTTP requests (the PowerSchool sign-in's "OK URL"); call it off the UI thread.
 */
public final class ConnectionManager {

    private ConnectionManager() {
    }

    /**
     * Sends the request and reads the whole response body, also that of an error status.
     * @param body  the request body, or null for none.
     */
    public static NetworkResponse connect(String url, String method, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            return new NetworkResponse(content.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
