/*
 * Splits the query on '&' and each pair at its first '=', decodes both halves as UTF-8 form
 * encoding, and stores them in the map itself. The typed getters parse on every read. A repeated
 * key keeps its last value.
 */
package com.elbelor.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * The decoded parameters of a raw query string ("a=1&b=x%20y"), with typed reads. A missing or
 * unreadable number reads as 0, a missing flag as false.
 */
public class QueryParamMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public QueryParamMap(String rawQuery) {
        if (rawQuery == null || rawQuery.length() == 0) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair with no '=' becomes a key with an empty value; "a=b=c" gives key "a" and
            // value "b=c".
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            // Turns '+' into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and then the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    public boolean getBoolean(String key) {
        // True only for "true" in any case; a missing key or any other text gives false.
        return Boolean.parseBoolean(get(key));
    }

    public int getInt(String key) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing key also lands on
            // 0.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public float getFloat(String key) {
        String value = get(key);
        try {
            // Float.parseFloat(null) throws NullPointerException rather than
            // NumberFormatException, hence the explicit null check.
            return value == null ? 0f : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
