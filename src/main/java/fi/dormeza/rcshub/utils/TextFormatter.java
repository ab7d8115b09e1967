/*
 * Builds display text from bit flags. It can replace smiley codes through SmileyParser, then add
 * links for phone numbers, web URLs, email addresses and map addresses.
 */
package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;

public class TextFormatter {

    public static final int TEXT_FORMAT_PLAIN = 0x00;
    /**
     * Flags are bits to OR together. TEXT_FORMAT_DEFAULT is 2|4 = 6, which turns on both steps;
     * TEXT_FORMAT_PLAIN (0) returns the text unchanged.
     */
    public static final int TEXT_FORMAT_SMILEYS = 2;
    public static final int TEXT_FORMAT_LINKS = 4;
    public static final int TEXT_FORMAT_DEFAULT = TEXT_FORMAT_SMILEYS | TEXT_FORMAT_LINKS;

    public static CharSequence format(String txt, int flags, Context context){
        return makeSpannableText(txt, flags, context);
    }

    public static SpannableStringBuilder makeSpannableText(String txt, int flags, Context context) {
        SpannableStringBuilder buf = new SpannableStringBuilder();

        // Null or empty text leaves buf empty, and the link step then runs on the empty buffer.
        if (!TextUtils.isEmpty(txt)) {
            if ((flags & TEXT_FORMAT_SMILEYS) != 0) {
                // A new Smileys is built on each call, which rereads the resource array and
                // rebuilds its trie every time.
                Smileys smileyResources = new Smileys(context);
                SmileyParser smileyParser = new SmileyParser(txt, smileyResources);

                smileyParser.parse();
                buf.append(smileyParser.getSpannableString(context));
            } else {
                buf.append(txt);
            }
        }

        if ((flags & TEXT_FORMAT_LINKS) != 0) {
            Linkify.addLinks(buf, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        }

        return buf;
    }
}
