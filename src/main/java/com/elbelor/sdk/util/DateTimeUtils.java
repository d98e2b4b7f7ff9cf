package com.elbelor.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps as the SDK sends and stores them. Event timestamps are local time with the zone
 * offset; block dates are UTC "yyyy-MM-dd HH:mm:ss", which also sorts as text.
 */
public final class DateTimeUtils {
    private static final String LOCAL_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FOREVER = "9999-12-31 23:59:59";

    private DateTimeUtils() {}

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentTimestamp() {
        return new SimpleDateFormat(LOCAL_FORMAT, Locale.US).format(new Date());
    }

    public static String getCurrentUTCTimestamp() {
        return utcFormat().format(new Date());
    }

    /** Now plus the given number of days, in UTC. */
    public static String getUTCTimestampWithOffsetFromNow(int days) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return utcFormat().format(calendar.getTime());
    }

    public static String foreverUTCTimestamp() {
        return FOREVER;
    }

    /** Whether date lies before now; both UTC timestamps. Dates that don't parse compare as text. */
    public static boolean isPast(String date, String now) {
        try {
            SimpleDateFormat format = utcFormat();
            return format.parse(date).before(format.parse(now));
        } catch (ParseException e) {
            return date.compareTo(now) < 0;
        }
    }
}
