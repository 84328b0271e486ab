package com.calnolia.android.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens and the web calls.
 */
public class Utilities {

    /**
     * Server timestamps are read as UTC. Zoned patterns come first, because a pattern without a
     * zone would also accept a string that has one and ignore the offset.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss.SSSZ",
            "yyyy-MM-dd HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss"
    };

    private Utilities() {
    }

    /**
     * True when there is an active network that is available and connected.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the display in pixels.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The blurred image overlay needs Android 4.2 (API 17).
     */
    public static boolean hasAndroid42() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * URL of the image to show at the given size ("small" or "medium"). The server keeps one
     * file per image, so the same URL serves every size. Returns "" for a null or empty url, so
     * callers can test the result with TextUtils.isEmpty.
     */
    public static String getSizedCoverUrl(String url, String size) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url;
    }

    /**
     * URL to load the waveform image of a mix from. The server gives it as a full URL.
     */
    public static String getWaveformUrl(String waveFormUrl) {
        return waveFormUrl;
    }

    /**
     * Turns a server timestamp into a relative text such as "5 minutes ago". Accepts
     * "yyyy-MM-dd HH:mm:ss" and ISO-8601 ("T" separator, optional milliseconds, "Z" or an offset).
     * Returns "" for a null or unreadable date.
     */
    public static CharSequence getTimeAgo(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        String s = date.trim().replace('T', ' ');
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        }
        // "+01:00" -> "+0100", and fractions longer than milliseconds are cut to three digits
        s = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("\\.(\\d{3})\\d+", ".$1");

        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try {
                Date d = sdf.parse(s);
                return DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return "";
    }

    /**
     * The value of key in a JSON error body, or null when the body is not JSON or has no such
     * value.
     */
    public static String getServerMsg(String jsonBody, String key) {
        try {
            JSONObject json = new JSONObject(jsonBody);
            return json.isNull(key) ? null : json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A new object with every key of a, then every key of b. A key present in both keeps b's
     * value.
     */
    public static JSONObject mergeJSON(JSONObject a, JSONObject b) throws JSONException {
        JSONObject merged = new JSONObject();
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, a.get(key));
        }
        keys = b.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, b.get(key));
        }
        return merged;
    }

    /**
     * Same as splitSearch(s, false).
     */
    public static String splitSearch(String s) {
        return splitSearch(s, false);
    }

    /**
     * Splits user text on whitespace and commas, drops empty terms and joins the rest with ",".
     * For example " rock, deep  house," gives "rock,deep,house". With encode each term is
     * URL-encoded for use in a query string; without it the terms are left raw for form params.
     */
    public static String splitSearch(String s, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (String term : s.trim().split("[\\s,]+")) {
            if (term.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (encode) {
                try {
                    sb.append(URLEncoder.encode(term, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                    throw new AssertionError(e);
                }
            } else {
                sb.append(term);
            }
        }
        return sb.toString();
    }
}
