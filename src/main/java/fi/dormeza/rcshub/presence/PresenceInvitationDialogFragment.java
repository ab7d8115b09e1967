/*
 * Shows an incoming presence invitation as an alert dialog with a custom title, explanatory text,
 * an optional unknown-contact warning and a checkbox for always ignoring the sender. Callers
 * configure it through the chained setters before it is shown, because onCreateDialog reads the
 * sender, remember-selection flag and warning flag only when it builds the dialog. Button presses,
 * checkbox clicks and cancellation are passed to the one OnActionListener, if set; the fragment
 * keeps no decision itself.
 */
package fi.dormeza.rcshub.presence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaDialogFragment;

public class PresenceInvitationDialogFragment extends SiltaDialogFragment{

	/**
	 * Every call site checks for a null listener, so leaving it unset just drops the events.
	 */
	public static interface OnActionListener {
		public void onPresenceInvitationAccepted();
		public void onPresenceInvitationDeclined();
		public void onRememberSelectionCheckboxChecked();
		public void onRememberSelectionCheckboxUnchecked();
		public void onDialogCanceled();
	}
	private OnActionListener mActionListener;
	private String mSender = "";
	/**
	 * Body view set in onCreateDialog; it stays null until then, so isBlockButtonChecked may only
	 * be called after the dialog is created.
	 */
	private View mView = null;
	private boolean mSenderIsUnidentified = false;
	private boolean mRememberSelectionChecked = false;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = 
				new AlertDialog.Builder(getActivity());

		b.setCustomTitle(createTitleView());
		
		//accept button if remember selection is not checked.
		if (!mRememberSelectionChecked) {
			// With the selection remembered only Ignore is offered, so
			// onPresenceInvitationAccepted can come only from a dialog built with the flag false.
			b.setPositiveButton(getActivity().getString(R.string.label_accept_request), 			
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Dismissing does not go through onCancel, so Accept reports only
							// onPresenceInvitationAccepted, not onDialogCanceled as well.
							dialog.dismiss();
							if(mActionListener != null){
								mActionListener.onPresenceInvitationAccepted();
							}
						}
					}
			);
		}

		
		//ignore button
		b.setNegativeButton(getActivity().getString(R.string.label_ignore),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if(mActionListener != null){
							mActionListener.onPresenceInvitationDeclined();
						}
					}
				}
		);
		
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.Dialog);
		mView = LayoutInflater.from(wrapper).inflate(R.layout.presence_invitation_dialog_fragment, null);
		((TextView)mView.findViewById(R.id.presence_invitation_definition)).setText(getString(R.string.presence_invite_dlg_title_desc, mSender));
	
		setupBlockButton(mView);
		
		// GONE rather than INVISIBLE, so the warning takes no space for identified senders.
		mView.findViewById(R.id.UnknownContactWarningLayout).setVisibility(mSenderIsUnidentified?View.VISIBLE : View.GONE);
		
		b.setView(mView);
		
		return b.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if(mActionListener != null){
			mActionListener.onDialogCanceled();
		}
	}
	
	public PresenceInvitationDialogFragment setSender(String sender){
		mSender = sender;
		return this;
	}
	
	
	public PresenceInvitationDialogFragment setRememberSelectionChecked(boolean rememberSelectionChecked){
		mRememberSelectionChecked = rememberSelectionChecked;
		return this;
	}
	
	public PresenceInvitationDialogFragment setShowUnidentifiedSenderWarning(boolean senderIsUnidentified){
		mSenderIsUnidentified = senderIsUnidentified;
		return this;
	}
	
	
	public PresenceInvitationDialogFragment setOnActionListener(OnActionListener listener){
		mActionListener = listener;
		return this;
	}
		
	
	public boolean isBlockButtonChecked(){
		// Reads the live checkbox rather than mRememberSelectionChecked, so it reflects clicks
		// made after the dialog opened.
		CheckBox blockButton = (CheckBox)mView.findViewById(R.id.blockCheckBox);
		return blockButton.isChecked();
	}
	
	
	private View createTitleView(){
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.DialogWindowTitle);
		View view = LayoutInflater.from(wrapper).inflate(R.layout.presence_invitation_dialog_title, null);
		((TextView)view.findViewById(R.id.invitationTitle)).setText(getString(R.string.presence_invite_dlg_title, mSender));
		return view;
	}
	
	private void setupBlockButton(View v){
		CheckBox blockButton = (CheckBox)v.findViewById(R.id.blockCheckBox);
		blockButton.setText(getString(R.string.label_presence_always_ignore_invites, mSender));
		blockButton.setVisibility(View.VISIBLE);
		// The checkbox starts from setRememberSelectionChecked; later clicks only notify the
		// listener and do not add or remove the Accept button of the built dialog.
		blockButton.setChecked(mRememberSelectionChecked);
		
		blockButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
				
				if(mActionListener != null){
					if(((CheckBox)button).isChecked()) {
						mActionListener.onRememberSelectionCheckboxChecked();
					}
					else{
						mActionListener.onRememberSelectionCheckboxUnchecked();
					}
				}
			}

		});
	
	}


}
