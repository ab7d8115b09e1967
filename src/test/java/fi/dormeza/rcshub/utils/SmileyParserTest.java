/*
 * Checks TextFormatter.format against the app's own smiley table, read from resources under
 * Robolectric. Smiley texts become ImageSpans laid over their own characters, and the text itself
 * never changes. No span appears for plain text, for a smiley text inside a word, or when only
 * link formatting is asked for. Each test formats one string and inspects the spans of the Spanned
 * result.
 */
package fi.dormeza.rcshub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;

import fi.dormeza.rcshub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The smiley parser as the chat shows a message: TextFormatter with the app's own smiley table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmileyParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Texts of the app's smiley table; entries 0 and 2 are "happy" and "sad". */
    private final String[] smileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);

    @Test
    public void textWithSmileysGetsOneImageSpanPerSmileyAndKeepsItsCharacters() {
        String happy = smileyTexts[0];
        String sad = smileyTexts[2];
        String text = "Hello " + happy + " and bye " + sad;

        CharSequence formatted = TextFormatter.format(text, TextFormatter.TEXT_FORMAT_SMILEYS, context);

        // Formatting only adds spans, so toString must give back the exact input, smiley
        // characters included.
        assertEquals(text, formatted.toString());
        Spanned spanned = (Spanned) formatted;
        ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        int happyStart = "Hello ".length();
        // The sad smiley ends the text, so its span starts at the text length minus the smiley's
        // length.
        int sadStart = text.length() - sad.length();
        // getSpans promises no order, so the span that starts at the happy smiley is found first.
        // For example, if spans[0] starts at 6 (the length of "Hello "), first is 0; otherwise
        // first is 1 and the sad span is spans[0].
        int first = spanned.getSpanStart(spans[0]) == happyStart ? 0 : 1;
        assertEquals(happyStart, spanned.getSpanStart(spans[first]));
        assertEquals(happyStart + happy.length(), spanned.getSpanEnd(spans[first]));
        assertEquals(sadStart, spanned.getSpanStart(spans[1 - first]));
        assertEquals(text.length(), spanned.getSpanEnd(spans[1 - first]));
        // the span shows the small icon of the table
        assertNotNull(spans[first].getDrawable());
        // Ties the span to the table: Smileys maps the happy text to the small happy drawable.
        assertEquals(R.drawable.smiley_01_happy_small, new Smileys(context).getSmileyRes(happy));
    }

    @Test
    public void textWithoutSmileysStaysPlain() {
        String text = "See you at 10, call +358401234567 or www.example.com";

        CharSequence formatted = TextFormatter.format(text, TextFormatter.TEXT_FORMAT_DEFAULT, context);

        assertEquals(text, formatted.toString());
        Spanned spanned = (Spanned) formatted;
        assertEquals(0, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
    }

    @Test
    public void smileyTextInsideAWordIsNotASmiley() {
        // The smiley text is joined to letters on both sides, and such a match must not become a
        // span.
        String text = "abc" + smileyTexts[0] + "def";

        Spanned spanned = (Spanned) TextFormatter.format(text, TextFormatter.TEXT_FORMAT_SMILEYS, context);

        assertEquals(text, spanned.toString());
        assertEquals(0, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
    }

    @Test
    public void smileysAreLeftAsTextWhenOnlyLinksAreAsked() {
        String text = "ok " + smileyTexts[0];

        // Only the links flag is given, so smiley texts must stay plain characters with no image
        // span.
        Spanned spanned = (Spanned) TextFormatter.format(text, TextFormatter.TEXT_FORMAT_LINKS, context);

        assertEquals(text, spanned.toString());
        assertEquals(0, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
        assertTrue(spanned.length() > 0);
    }
}
