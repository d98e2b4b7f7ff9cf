/*
 * Joins text pieces into one CharSequence, giving each piece its own foreground colour span.
 */
package com.naver.glink.android.sdk.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Builds a text whose pieces each have their own colour.
 */
public class ColoredTextBuilder {

    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public ColoredTextBuilder append(String text, int color) {
        // A null piece is skipped, adding neither text nor span.
        if (text != null) {
            int start = builder.length();
            builder.append(text);
            // Exclusive on both ends, so text appended later does not take on this piece's colour.
            builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public CharSequence build() {
        // Returns the live builder rather than a copy, so later appends change what was returned.
        return builder;
    }
}
