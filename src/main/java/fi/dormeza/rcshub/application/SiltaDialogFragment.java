/*
 * Dialog fragment base that tracks whether it is showing and offers helpers to hide or show the
 * soft keyboard. The flag is set after show(FragmentManager, String) and cleared in onDismiss, so
 * only that show overload marks the dialog visible.
 */
package fi.dormeza.rcshub.application;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class SiltaDialogFragment extends SherlockDialogFragment {
	
	private boolean mIsDialogVisible = false;
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		mIsDialogVisible = true;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mIsDialogVisible = false;
	}
	
	public boolean isDialogVisible(){
		return mIsDialogVisible;
	}
	
	/**
	 * Hide soft input method
	 */
	protected void hideSoftKeyboard(){
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm =
					(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			View view = activity.getCurrentFocus();
			if (view != null) {
				// Hides using the focused view's window token; with no focused view, or no
				// activity, nothing happens.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Show soft input method for user to be able to type
	 */
	protected void showSoftKeyboard(final EditText view, final TextSelectionType textSelectionType){
		final Activity activity = getActivity();
		if(activity != null && view != null) {
			// Everything runs 100 ms later on the view's queue: focus, cursor placement and the
			// implicit show request. Default leaves the selection as it is.
			view.postDelayed(new Runnable() {
				public void run() {
					view.requestFocus();
					InputMethodManager imm =
							(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					if (textSelectionType == TextSelectionType.AlignCursorAtEnd) {
						view.setSelection(view.getText().length());
					} else if (textSelectionType == TextSelectionType.SelectAll){
						view.selectAll();
					}
					
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}}, 100);
		}
	}
	
	public static enum TextSelectionType {
		Default,
		AlignCursorAtEnd,
		SelectAll
	}
}
