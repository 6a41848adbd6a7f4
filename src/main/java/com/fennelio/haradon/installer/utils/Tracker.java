/*
 * Sends one-shot tracking GET requests for installer events: launch, download start, download
 * finish and unsupported device. Each public event method maps to an action code from 0 to 3.
 * sendInstallerTrackingOptions builds a query from game code, locale, device, firmware and device
 * id, appends the action string from getRequestType, and sends it on a new thread so the caller
 * does not wait.
 */
package com.fennelio.haradon.installer.utils;

import android.os.Build;

import com.fennelio.haradon.GLUtils.Device;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class Tracker {
    public static boolean isInstallerMode = false;
    public static void launchInstallerTracker(final int server, final boolean wifiNetworkAvailable)
    {
        sendInstallerTrackingOptions(server, 0, false, wifiNetworkAvailable);
    }

    public static void downloadStartTracker(final int server, final boolean isConnected3G)
    {
        sendInstallerTrackingOptions(server, 1, isConnected3G, false);
    }

    public static void downloadFinishTracker(final int server, final boolean isConnected3G)
    {
        sendInstallerTrackingOptions(server, 2, isConnected3G, false);
    }

    public static void UnsupportedDeviceTracker()
    {
        sendInstallerTrackingOptions(0, 3, false, false);
    }

    public static void sendInstallerTrackingOptions(final int server, final int action, final boolean isConnected3G, final boolean wifiNetworkAvailable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the manufacturer and model pair is URL-encoded; the other values are
                    // inserted exactly as the platform returns them.
                    String params = "game=" + Device.getDemoCode()
                            + "&country=" + Locale.getDefault().getCountry()
                            + "&lg=" + Locale.getDefault().getLanguage()
                            + "&device=" + URLEncoder.encode(Build.MANUFACTURER + "_" + Build.MODEL, "UTF-8")
                            + "&f=" + Build.VERSION.RELEASE
                            + "&udid=" + Device.getDeviceId()
                            + "&g_ver=103"
                            + getRequestType(server, action, isConnected3G, wifiNetworkAvailable);

                    URL url = new URL("http://tracking.example/redir/hdloading.php?" + params);
                    URLConnection connection = url.openConnection();
                    // Five-second connect and read timeouts bound how long each background thread
                    // can stay blocked.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();

                    // response body is not needed
                    InputStream is = connection.getInputStream();
                    is.close();
                } catch (Exception e) {
                    // tracking failures are ignored
                }
            }
        }).start();
    }
    /**
     * Server 1 means variant A; any other value means B. Examples: action 0, server 1 and no Wi-Fi
     * give "&action=LaunchinstallerANOWifi"; action 1, server 2 and 3G give
     * "&action=DownloadstartB3G". Server 1 downloads carry no network suffix, and an unknown
     * action yields just "&action=".
     */
    private static String getRequestType(final int server, final int action, final boolean isConnected3G, final boolean wifiNetworkAvailable) {
        String type = "&action=";
        switch (action) {
            case 0:
                type += "Launchinstaller";
                type += server == 1 ? "A" : "B";
                type += wifiNetworkAvailable ? "" : "NOWifi";
                break;
            case 1:
                if (server == 1) return "&action=DownloadstartA";
                type += "DownloadstartB";
                type += isConnected3G ? "3G" : "Wifi";
                break;
            case 2:
                if (server == 1) return "&action=DownloadfinishA";
                type += "DownloadfinishB";
                type += isConnected3G ? "3G" : "Wifi";
                break;
            case 3:
                return type + "UnsupportedDevice";
        }
        return type;
    }
}
