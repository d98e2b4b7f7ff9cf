/*
 * Turns a server timestamp into a date, or date and time, in the device's locale and time zone
 * through one shared parse-and-format step.
 */
package com.naver.glink.android.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the server's ISO 8601 times ("2017-03-01T09:30:00+09:00") in the device's time zone.
 * Null or unreadable input gives null.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

    public static String formatDate(String serverTime) {
        return format(serverTime, "yyyy.MM.dd");
    }

    public static String formatDateTime(String serverTime) {
        return format(serverTime, "yyyy.MM.dd HH:mm");
    }

    private static String format(String serverTime, String pattern) {
        if (serverTime == null) {
            return null;
        }
        try {
            // Parsing uses Locale.US so the digits read the same on any device; each call makes
            // its own formatters, since SimpleDateFormat keeps state while working.
            Date date = new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverTime);
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            // Unreadable input gives null instead of throwing, just as null input does.
            return null;
        }
    }
}
