/*
 * Builds a SpannableString over the text and adds one ForegroundColorSpan per match found in its
 * lower-cased copy. When either the text or the query is empty, the text is returned as it came.
 */
package com.naver.glink.android.sdk.ui.articles;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * Colours every occurrence of the query in a text, ignoring case.
 */
public class SearchHighlighter {

    public static CharSequence highlight(String text, String query, int color) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(query)) {
            return text;
        }
        SpannableString highlighted = new SpannableString(text);
        // Both strings are lower-cased with Locale.ROOT, so matching does not depend on the device
        // language; offsets found in lowerText are applied to the original text.
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        // Each search resumes after the previous match, so matches never overlap: "aa" in "aaa" is
        // coloured once, at 0.
        for (int start = lowerText.indexOf(lowerQuery); start >= 0;
             start = lowerText.indexOf(lowerQuery, start + lowerQuery.length())) {
            highlighted.setSpan(new ForegroundColorSpan(color), start, start + lowerQuery.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return highlighted;
    }
}
