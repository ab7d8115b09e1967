package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Administrate the chat button in call interface.
 */
public class IncallChatButton extends IncallShareButton {

    /**
     * Creates a new instance of IncallChatButton.
     */
    public IncallChatButton(Context context) {
        super(context);
    }

    /**
     * Inflation constructor: attrs from the layout XML is passed unchanged to IncallShareButton,
     * and this class adds nothing of its own.
     */
    public IncallChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncallChatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets the class name.
     *
     * @return name of this.
     */
    public static String getClassName() {
        return IncallChatButton.class.getName();
    }
}
