package com.naver.glink.android.sdk.api.request;

import android.net.Uri;
import android.os.Build;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RequestHelper {

    /**
     * Sent with every request and appended to the article web view's own agent.
     */
    public static String getUserAgent() {
        return "Glink-Android (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getSystemLangCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * key=value pairs joined with "&amp;", both URL-encoded; a null value is sent empty.
     */
    public static String makeQueryString(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(Uri.encode(entry.getKey())).append('=')
                    .append(entry.getValue() == null ? "" : Uri.encode(entry.getValue()));
        }
        return query.toString();
    }
}
