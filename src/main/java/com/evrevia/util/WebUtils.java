package com.evrevia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrevia.model.UserAccount;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {

    /** The account whose session the WebView shows, or null. */
    public static UserAccount sessionHolder;

    /** In forced mobile mode an account's no-script cookie is used. */
    public static boolean forceMobileUserAgent;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, so both checks are
        // needed.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Group 1 of the first match of regex in text, or null when nothing matches. */
    public static String extractGroup(String text, String regex) {
        // regex must have a capturing group, or group(1) throws. For example, "c_user=1;xs=a" with
        // "c_user=([^;]+)" gives "1".
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The image at url, or null when it can't be fetched or decoded. */
    public static Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream input = connection.getInputStream();
                // decodeStream gives null for data it can't decode. Any exception on the way also
                // ends in null.
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs even when reading or decoding throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
