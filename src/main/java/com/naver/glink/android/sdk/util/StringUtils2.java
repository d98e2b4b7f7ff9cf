/*
 * Blank checks and HTML entity decoding for text that comes from the server.
 */
package com.naver.glink.android.sdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {

    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Turns the HTML entities of server text back into characters. */
    public static String unescape(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = NUMERIC_ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Group 1 holds the optional x: "&#65;" is parsed in base 10 and "&#x41;" in base 16,
            // and both give 'A'.
            int codePoint = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        m.appendTail(sb);
        // &amp; is replaced last, so "&amp;lt;" ends as the text "&lt;" and not as "<".
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
