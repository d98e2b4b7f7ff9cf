package com.naver.glink.android.sdk.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Caps the text at a number of characters counted as code points, so an emoji (a surrogate pair)
 * counts once and is never cut in half.
 */
public class MaxLengthInputFilter implements InputFilter {

    private final int max;

    public MaxLengthInputFilter(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int kept = Character.codePointCount(dest, 0, dest.length()) - Character.codePointCount(dest, dstart, dend);
        int room = max - kept;
        if (room <= 0) {
            return "";
        }
        if (Character.codePointCount(source, start, end) <= room) {
            return null;
        }
        return source.subSequence(start, Character.offsetByCodePoints(source, start, room));
    }
}
