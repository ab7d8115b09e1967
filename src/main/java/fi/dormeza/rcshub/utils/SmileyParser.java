package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Parses a message for smileys and shows each found smiley as its small icon.
 */
public class SmileyParser extends AbstractMessageParser {

    private final Smileys mSmileys;

    public SmileyParser(String text, Smileys smileys) {
        super(text, smileys);
        mSmileys = smileys;
    }

    /**
     * The parsed text with an image span over each smiley. The characters stay those of the
     * text, so copying or searching the result sees the smiley texts. Call parse() first.
     */
    public CharSequence getSpannableString(Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < getPartCount(); i++) {
            Part part = getPart(i);
            int start = builder.length();
            builder.append(part.getText());
            if (part.isSmiley()) {
                int res = mSmileys.getSmileyRes(part.getText());
                if (res != -1) {
                    builder.setSpan(new ImageSpan(context, res), start, builder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }
}
