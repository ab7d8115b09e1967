package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that shows and hides the soft keyboard on request, and can give up its focus when
 * Back is pressed while the keyboard is open.
 */
public class CustomEditText extends EditText {

    private boolean mClearFocusOnBackPress = false;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearFocusOnBackPressWhenFocused(boolean clearFocus) {
        mClearFocusOnBackPress = clearFocus;
    }

    /**
     * Shows the soft keyboard for this editor (taking the focus), or hides it.
     */
    public void makeSoftInputVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            requestFocus();
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (mClearFocusOnBackPress && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            makeSoftInputVisible(false);
            clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
