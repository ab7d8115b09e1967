package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Administrate the sharing pictures buttons in call interface.
 */
public class IncallPictureShareButton extends IncallShareButton {

    /**
     * Creates a new instance of IncallPictureShareButton.
     */
    public IncallPictureShareButton(Context context) {
        super(context);

        // Every constructor ends with init(), so anything added to init() runs whether the button
        // is built in code or inflated from layout XML.
        init();
    }

    public IncallPictureShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public IncallPictureShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Gets the class name.
     *
     * @return name of this.
     */
    public static String getClassName() {
        return IncallPictureShareButton.class.getName();
    }

    private void init() {
    }
}
