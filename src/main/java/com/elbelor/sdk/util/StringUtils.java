/*
 * Treats null and "" alike as empty, and compares strings so that null equals only null, sparing
 * callers their own null checks.
 */
package com.elbelor.sdk.util;

/**
 * Null-safe string tests.
 */
public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Two nulls are the same. */
    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isSameIgnoreCase(String a, String b) {
        // Case is ignored, but null still matches only null.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isDifferent(String a, String b) {
        return !isSame(a, b);
    }
}
