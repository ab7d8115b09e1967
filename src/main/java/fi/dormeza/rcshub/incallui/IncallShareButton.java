/*
 * Common ImageButton base for the in-call share buttons; its three constructors match the
 * framework view constructors and only pass their arguments on, so subclasses do any setup after
 * super.
 */
package fi.dormeza.rcshub.incallui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Base class for the share buttons in call interface.
 */
public class IncallShareButton extends ImageButton {

    public IncallShareButton(Context context) {
        super(context);
    }

    public IncallShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncallShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
