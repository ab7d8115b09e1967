package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Administrate the sharing locations buttons in call interface.
 */
public class IncallLocationShareButton extends IncallShareButton {

    /**
     * Creates a new instance of IncallLocationShareButton.
     */
    public IncallLocationShareButton(Context context) {
        super(context);

        // Every constructor ends with init(), so anything added to init() runs whether the button
        // is built in code or inflated from layout XML.
        init();
    }

    public IncallLocationShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public IncallLocationShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Gets the class name.
     *
     * @return name of this.
     */
    public static String getClassName() {
        return IncallLocationShareButton.class.getName();
    }

    private void init() {
    }
}
