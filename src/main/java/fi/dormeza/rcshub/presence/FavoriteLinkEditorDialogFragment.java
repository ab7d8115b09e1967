package fi.dormeza.rcshub.presence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaDialogFragment;

/**
 * Dialog for editing favorite link caption and address
 */
public class FavoriteLinkEditorDialogFragment extends SiltaDialogFragment {
	/**
	 * Interface for listener for dialog actions
	 */
	public interface OnActionListener {
		/**
		 * Called when the dialog is closed by Done button.
		 * 
		 * @param caption text on caption field
		 * @param link text on link address field
		 */
		void onAccepted(String caption, String link);

		/**
		 * Called when the dialog is closed by Cancel button or back button.
		 */
		void onDialogCanceled();
	}

	// used call back listener
	private OnActionListener mActionListener;

	// views for caption and link editors
	private EditText mCaptionEditor = null;
	private EditText mLinkEditor = null;

	// initial values of editors
	private String mCaption = "";
	private String mLink = ""; 

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
			.setPositiveButton(getActivity().getString(R.string.label_done),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// dismiss() does not trigger onCancel, so onAccepted is the only
							// callback for this button.
							dialog.dismiss();
							if (mActionListener != null) {
								mActionListener.onAccepted(getLinkCaption(),
										getLink());
							}
						}
					}
			)
			.setNegativeButton(getActivity().getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// dismiss() does not go through onCancel, so onDialogCanceled fires
							// once here, not twice.
							dialog.dismiss();
							if (mActionListener != null) {
								mActionListener.onDialogCanceled();
							}
						}
					}
			);

		// create view using our custom theme
		final ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(),
				R.style.Dialog);
		final View v = LayoutInflater
				.from(wrapper)
				.inflate(R.layout.favorite_link_dialog_fragment, null);

		// configure views
		mCaptionEditor = (EditText)v.findViewById(R.id.captionEditor);
		mLinkEditor = (EditText)v.findViewById(R.id.linkEditor);
		mCaptionEditor.setText(mCaption);
		// hide caption editor
		mCaptionEditor.setVisibility(View.GONE);
		mLinkEditor.setText(mLink);
		// set editor's action listener that does not allow empty URL
		mLinkEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// The cast holds because onCreateDialog returns the AlertDialog built by b.
				Button okButton = ((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE);
				// The Done button state is only re-evaluated on an editor action such as the IME
				// action key, not on each keystroke.
				okButton.setEnabled(mLinkEditor.getText().length() > 0);
				// Returning false leaves the action unconsumed, so the default IME handling still
				// runs.
				return result;
			}
		});
		b.setView(v);

		// create dialog
		Dialog d = b.create();
		// prevent outside touches closing dialog
		d.setCanceledOnTouchOutside(false);
		return d;
    }

	@Override
	public void onResume() {
		super.onResume();
		// roll out keyboard
		showSoftKeyboard(mLinkEditor, TextSelectionType.AlignCursorAtEnd);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Reached by the back button. The Cancel button calls the listener itself.
		if (mActionListener != null) {
			mActionListener.onDialogCanceled();
		}
	}

	/**
     * Set listener for dialog's buttons
     * 
     * @param listener listener for the dialog actions.
     * @return the dialog itself
     */
	public FavoriteLinkEditorDialogFragment setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
		return this;
	}

    /**
     * Gets the caption of the link
     * 
     * @return caption of the link
     */
	public String getLinkCaption() {
		// Before onCreateDialog the editors are null, so the value given to the setter is
		// returned. Afterwards the editor text wins. The caption editor is hidden, so its text
		// stays whatever setLinkCaption put there.
		return mCaptionEditor != null ? mCaptionEditor.getText().toString() : mCaption;
	}

	/**
	 * Sets the caption of the link
	 * 
	 * @param caption caption for the link to be edited
	 * @return the dialog itself
	 */
	public FavoriteLinkEditorDialogFragment setLinkCaption(String caption) {
		// Setters may run before the dialog exists. The stored value is then applied in
		// onCreateDialog.
		mCaption = caption;
		if (mCaption == null) {
			// prevent null value
			mCaption = "";
		}
		if (mCaptionEditor != null) {
			mCaptionEditor.setText(caption);
		}
		return this;
	}

    /**
     * Gets the address of the link
     * 
     * @return address of the link
     */
	public String getLink() {
		return mLinkEditor != null ? mLinkEditor.getText().toString() : mLink;
	}
	
	/**
	 * Sets the address of the link
	 *
	 * @param link address for the link to be edited
     * @return the dialog itself
	 */
	public FavoriteLinkEditorDialogFragment setLink(String link) {
		mLink = link;
		if (mLink == null) {
			// prevent null value
			mLink = "";
		}
		if (mLinkEditor != null) {
			mLinkEditor.setText(link);
		}
		return this;
	}

}
