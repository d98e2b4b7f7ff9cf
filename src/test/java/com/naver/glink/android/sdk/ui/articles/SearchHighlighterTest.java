/*
 * Checks that SearchHighlighter.highlight puts a ForegroundColorSpan over each case-insensitive
 * match of the query, and that it hands back the very same text object when the query is empty or
 * null.
 */
package com.naver.glink.android.sdk.ui.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchHighlighterTest {
    @Test
    public void coloursEveryMatchIgnoringCase() {
        // The query is upper case and the text is not, so both matches show that case is ignored:
        // "Dragon" covers 0 to 6 and "dragon" covers 17 to 23, which is the whole 23-character
        // text.
        Spanned text = (Spanned) SearchHighlighter.highlight("Dragon boss: the dragon", "DRAGON", 0xFF00FF00);
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(17, text.getSpanStart(spans[1]));
        assertEquals(23, text.getSpanEnd(spans[1]));
    }

    @Test
    public void withoutAQueryTheTextStaysPlain() {
        String text = "Dragon boss";
        // assertSame, not assertEquals, proves that no new Spanned is built for an empty or null
        // query.
        assertSame(text, SearchHighlighter.highlight(text, "", 0xFF00FF00));
        assertSame(text, SearchHighlighter.highlight(text, null, 0xFF00FF00));
    }
}
