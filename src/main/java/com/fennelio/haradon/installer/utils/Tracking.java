/*
 * init caches locale, device name, firmware, device id and phone line number in static fields that
 * buildURL then reads. buildURL fills the #...# placeholders of a template, passing the id and
 * phone number through Encrypter.crypt first. onLaunchGame sends the filled URL on a background
 * thread, optionally with extra query parameters.
 */
package com.fennelio.haradon.installer.utils;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.fennelio.haradon.GLUtils.Device;
import com.fennelio.haradon.GLUtils.Encrypter;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sends basic info about the device, country and running game to a tracking server.
 */
public class Tracking {

    private static final String TRACKING_URL = "http://tracking.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#";

    private static final String GAME_VERSION = "103";
    private static final String IGP_VERSION = "2.1";

    private static final String GAME_CODE = "MMHP";
    private static final int DELAY_MS = 1500;

    private static String language;
    private static String country;
    private static String deviceId;
    private static String deviceName;
    private static String firmware;
    private static String phoneNumber;

    public static void init(TelephonyManager telephoneManager)
    {
        deviceId = Device.getDeviceId();

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
        firmware = Build.VERSION.RELEASE;

        try {
            phoneNumber = telephoneManager.getLine1Number();
            // A null or empty number becomes the placeholder "00", and so does a SecurityException
            // when the phone-state permission is not granted.
            phoneNumber = phoneNumber == null || phoneNumber.isEmpty() ? "00" : phoneNumber;
        }
        catch (SecurityException e) {
            phoneNumber = "00";
        }
    }

    public static String buildURL(String baseUrl)
    {
        try {
            String encryptedId = Encrypter.crypt(deviceId);
            String encryptedPhone = Encrypter.crypt(phoneNumber);

            // Spaces are stripped from the whole result last, so a device name such as
            // "Maker_Model 5" is sent as "Maker_Model5".
            return baseUrl.replace("#GAME#", GAME_CODE)
                    .replace("#COUNTRY#", country)
                    .replace("#LANG#", language)
                    .replace("#VERSION#", GAME_VERSION)
                    .replace("#DEVICE#", deviceName)
                    .replace("#FIRMWARE#", firmware)
                    .replace("#ID#", encryptedId)
                    .replace("#IGP_VERSION#", IGP_VERSION)
                    .replace("#LINE_NUMBER#", encryptedPhone)
                    .replace(" ", "");
        }
        catch (Exception e) {
            e.printStackTrace();
            // On any exception the template is returned with its placeholders unfilled.
            return baseUrl;
        }
    }

    public static void onLaunchGame()
    {
        onLaunchGame(2, "");
    }

    public static void onLaunchGame(int delay)
    {
        onLaunchGame(delay, "");
    }

    public static void onLaunchGame(int delay, final String params)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = buildURL(TRACKING_URL);
                    if (params != null && params.length() > 0) {
                        // Extra params are appended raw after '&', so they must already be
                        // URL-encoded, for example "a=1&b=2".
                        url += "&" + params;
                    }

                    URL trackingUrl = new URL(url);

                    URLConnection connection = trackingUrl.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();

                    // response body is not needed
                    InputStream is = connection.getInputStream();
                    is.close();
                }
                catch (Exception e) {
                    // tracking failures are ignored
                }
            }
        }).start();
    }
}
