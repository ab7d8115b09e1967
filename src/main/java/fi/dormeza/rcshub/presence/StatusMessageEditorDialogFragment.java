/*
 * Edits a free-text status message in an alert dialog whose input is capped at the maximum
 * free-text length from RcsSettings. The starting text comes from setMessage, and Done hands the
 * edited text to OnActionListener.onAccepted; Cancel and cancellation such as the back key reach
 * onDialogCanceled. Touching outside the dialog does not close it.
 */
package fi.dormeza.rcshub.presence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaDialogFragment;
import fi.dormeza.rcshub.provider.settings.RcsSettings;

public class StatusMessageEditorDialogFragment extends SiltaDialogFragment {

	public static interface OnActionListener {
		public void onAccepted(String message);
		public void onDialogCanceled();
	}
	private OnActionListener mActionListener;
	
	private EditText mMessageEditor = null;
	private String mMessage = "";
	/**
	 * Read from settings on each onCreateDialog and shared by the length filter and the watcher,
	 * so the warning appears exactly at the cap.
	 */
	private int mMaxMessageLength;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		
		AlertDialog.Builder b = 
				new AlertDialog.Builder(getActivity())
				.setPositiveButton(getActivity().getString(R.string.label_done), 			
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if(mActionListener != null){
							mActionListener.onAccepted(getMessage());
						}
					}
				}
						)
						.setNegativeButton(getActivity().getString(R.string.label_cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Dismiss does not trigger onCancel, so Cancel notifies the
								// listener here, once.
								dialog.dismiss();
								if(mActionListener != null){
									mActionListener.onDialogCanceled();
								}
							}
						}
								);

		
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.Dialog);
		View v = LayoutInflater.from(wrapper).inflate(R.layout.status_message_dialog_fragment, null);
		mMessageEditor = (EditText)v.findViewById(R.id.messageEditor);
		// Set before the watcher is attached, so the initial message raises no max-length toast.
		mMessageEditor.setText(mMessage);
		mMaxMessageLength = RcsSettings.getInstance().getMaxFreetextLength();
		mMessageEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxMessageLength)});
		mMessageEditor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Example: with a limit of 40 the toast appears once the text reaches 40
				// characters; the LengthFilter keeps it from growing further.
				if (s.length() >= mMaxMessageLength){
					Toast t = Toast.makeText(getActivity(), R.string.general_max_character_reached, Toast.LENGTH_LONG);
					t.show();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		b.setView(v);
		
		Dialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();
		showSoftKeyboard(mMessageEditor, TextSelectionType.SelectAll);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(mActionListener != null){
			mActionListener.onDialogCanceled();
		}
	}
	
	
	
	public StatusMessageEditorDialogFragment setOnActionListener(OnActionListener listener){
		mActionListener = listener;
		return this;
	}
	/**
	 * Stores null as the empty string; if the dialog already exists the editor text is updated
	 * directly too.
	 */
	public StatusMessageEditorDialogFragment setMessage(String message){
		mMessage = message;
		if (mMessage == null){
			mMessage = "";
		}
		
		if (mMessageEditor != null) {
			mMessageEditor.setText(message);
		}
		return this;
	}
	public String getMessage(){
		// Before the dialog is built this returns the stored message; afterwards the live editor
		// text, which is what Done passes to onAccepted.
		return mMessageEditor != null? mMessageEditor.getText().toString() : mMessage;
	}


}
