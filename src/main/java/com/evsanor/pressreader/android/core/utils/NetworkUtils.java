package com.evsanor.pressreader.android.core.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates HTTP connections set up the same way as the app's other requests.
 */
public class NetworkUtils {

    /**
     * 30000 ms applies both to connecting and to each read.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * An unopened connection for the method ("GET", "POST", ...); a POST is prepared for a request
     * body. The 30 s timeouts match HttpRequestHelper.
     */
    public static HttpURLConnection createConnectionInstance(String url, String method) throws IOException {
        // openConnection does not connect yet. A URL that is not http or https makes the cast
        // throw ClassCastException.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        // An unknown method makes this throw ProtocolException.
        connection.setRequestMethod(method);
        if ("POST".equalsIgnoreCase(method)) {
            // Without doOutput, getOutputStream for the request body throws.
            connection.setDoOutput(true);
        }
        return connection;
    }
}
