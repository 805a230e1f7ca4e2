/*
 * Checks that markdownBold turns each pair of double asterisks into a bold span over the text
 * between them, drops the markers, and leaves single or unpaired asterisks as they are.
 */
package io.utk.common.extensions;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownBoldTest
{
    @Test
    public void boldsEachMarkedPartAndDropsTheMarkers()
    {
        // Traced: "**Steve**" and "**Castle**" become bold "Steve" and "Castle" without their
        // markers, the single star in "2*3" stays, and the last "**" has no partner, so it stays
        // as text.
        Spanned text = (Spanned) StringExtensionsKt.markdownBold("**Steve** liked **Castle** 2h ago, 2*3 **");

        assertEquals("Steve liked Castle 2h ago, 2*3 **", text.toString());
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        // Exactly two spans, so the unpaired marker at the end makes no empty or open span.
        assertEquals(2, spans.length);
        assertBold(text, spans[0], "Steve");
        assertBold(text, spans[1], "Castle");
    }

    /**
     * Checks that the span is bold and that it covers exactly the expected text.
     */
    private static void assertBold(Spanned text, StyleSpan span, String expected)
    {
        assertEquals(Typeface.BOLD, span.getStyle());
        assertEquals(expected, text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }
}
