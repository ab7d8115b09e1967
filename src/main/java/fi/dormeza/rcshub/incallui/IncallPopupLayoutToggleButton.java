/*
 * An ImageButton subtype whose three standard view constructors only pass their arguments to
 * ImageButton, so it can be built in code or inflated from layout XML and acts as a plain image
 * button.
 */
package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Administrate the popup menu in call interface.
 */
public class IncallPopupLayoutToggleButton extends ImageButton {

    public IncallPopupLayoutToggleButton(Context context) {
        super(context);
    }

    public IncallPopupLayoutToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncallPopupLayoutToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
