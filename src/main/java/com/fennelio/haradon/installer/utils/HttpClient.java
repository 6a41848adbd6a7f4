/*
 * Wraps one HttpURLConnection per instance, opened either as a plain GET that accepts only status
 * 200 or 206, or as a ranged GET used to resume. Timeouts are static and shared by all instances,
 * so incrementConnectionTimeout lengthens every later connection. Each openConnection replaces the
 * stored connection, which getResponseCode queries and close disconnects and clears.
 */
package com.fennelio.haradon.installer.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    private static int connectTimeout = 1 * 60 * 1000;
    private static int readTimeout = 3 * 60 * 1000;

    private HttpURLConnection connection;

    public static void incrementConnectionTimeout() {
        if (connectTimeout < 2 * 60 * 1000) {
            // Steps of 12 s and 36 s are 20% of the 60 s and 180 s starting values; after five
            // calls the timeouts sit at exactly 120 s and 360 s, and the guards stop further
            // growth.
            connectTimeout += 12 * 1000;    // increment 20%
        }

        if (readTimeout < 6 * 60 * 1000) {
            readTimeout += 36 * 1000;       // increment 20%
        }
    }

    public int getResponseCode() {
        try {
            // Returns -1 when no connection is open or when reading the status throws.
            return connection != null ? connection.getResponseCode() : -1;
        }
        catch (IOException e) {
            return -1;
        }
    }

    public InputStream openConnection(String url)
            throws IOException {
        connection = (HttpURLConnection) new URL(url.replace(" ", "%20"))
                .openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.connect();

        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL)
            throw new IOException("HTTP " + status + " for " + url);

        return connection.getInputStream();
    }

    public InputStream openConnection(String url, long skipOffset, long from, long to)
            throws IOException
    {
        connection = (HttpURLConnection) new URL(url.replace(" ", "%20"))
                .openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        // set Range header for resume support
        String range = to > 0 ? "bytes=" + (from + skipOffset) + "-" + (from + skipOffset + to) : "bytes=" + (from + skipOffset) + "-";
        Log.d("HttpClient", "Setting Range header: " + range);
        connection.setRequestProperty("Range", range);
        connection.connect();

        // Unlike the plain overload there is no status check here; getInputStream itself throws an
        // IOException for error statuses.
        return connection.getInputStream();
    }

    public void close()
    {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
