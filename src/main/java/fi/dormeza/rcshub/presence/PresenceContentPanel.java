package fi.dormeza.rcshub.presence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.TextFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Content area on the side menu in Presence Details screen. Shows presence
 * sharing / invitation button and the contact's published presence information. 
 */
public class PresenceContentPanel extends RelativeLayout implements View.OnClickListener {
	/**
	 * Presence detail action callback interface
	 */
	public interface ActionHandler {
		void onSharePresence(ContactItem item);
		void onRevokePresence(ContactItem item);
		void onAcceptPresenceInvitation(ContactItem item);
		void onUnblockPresence(ContactItem item);
	}

	// callback 
	private ActionHandler mActionHandler;
	// Side menu displayed for this contact item
	private ContactItem mContact;
	// Presence information to show on the side menu
	private PresenceInfo mPresenceInfo;
	
	private ViewGroup mNoContentPanel;
	private ViewGroup mMessagePreviewPanel;
	private ViewGroup mPendingApprovalPanel;
	private ViewGroup mPendingApprovalOutPanel;
	private ViewGroup mInvitationsBlockedPanel;
	
	/**
	 * Every constructor inflates the children, so the panel fields are set before any public
	 * method runs.
	 */
	public PresenceContentPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public PresenceContentPanel(final Context context) {
		super(context);
		setupView(context);
	}

	public PresenceContentPanel(final Context context, final AttributeSet attrs, final int style) {
		super(context, attrs, style);
		setupView(context);
	}
	
	/**
	 * Displays the side menu for given contact item
	 *  
	 * @param item contact item to show side menu for
	 */
	public void setContact(ContactItem item) {
		mContact = item;
		// Presence info is read once here. refreshContent re-reads the relationship from the
		// contact but keeps this snapshot. item must not be null.
		mPresenceInfo = item.getPresenceInfo();
		updateLayoutVisibilityByPresenceState();
	}

	/**
	 * Sets the callback for side menu buttons
	 * 
	 * @param actionHandler
	 */
	public void setActionHander(ActionHandler actionHandler) {
		mActionHandler = actionHandler;
	}

	/**
	 * Redraw the content shown in side menu. See also {@link #setContact(ContactItem item)}
	 */
	public void refreshContent() {
		// setContact must come first when social presence is supported, because mContact is
		// dereferenced.
		updateLayoutVisibilityByPresenceState();
	}
	
	/*
	 * Creates the child layouts
	 */
	private void setupView(Context context) {
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.presence_content_panel, this);

		// These ids must exist in presence_content_panel. A missing one gives null, and the calls
		// below throw.
		mNoContentPanel = (ViewGroup)findViewById(R.id.noContentLayout);
		mMessagePreviewPanel = (ViewGroup)findViewById(R.id.messagePreviewLayout);
		mPendingApprovalPanel = (ViewGroup)findViewById(R.id.pendingApprovalLayout);
		mPendingApprovalOutPanel = (ViewGroup)findViewById(R.id.pendingApprovalOutLayout);
		mInvitationsBlockedPanel = (ViewGroup)findViewById(R.id.invitationsBlockedLayout);

		// no click handling on the content panels themselves
		mNoContentPanel.setOnClickListener(null);
		mMessagePreviewPanel.setOnClickListener(null);

		// clicks on the invitation and block texts are handled by this class
		findViewById(R.id.pendingApprovalRespondTextView).setOnClickListener(this);
		findViewById(R.id.pendingApprovalOutCancelTextView).setOnClickListener(this);
		findViewById(R.id.invitationsBlockedIgnoredTextView).setOnClickListener(this);
	}

	/*
	 * shows the proper layout according contact's presence state
	 */
	private void updateLayoutVisibilityByPresenceState() {
		// When social presence is unsupported, every panel is hidden whatever the relationship.
		if (!RcsSettings.getInstance().isSocialPresenceSupported()) {
			hideAllPanels();
		} else {
			// Only relationships 2, 4, 5 and 6 have a panel. Any other value hides all five.
			switch (mContact.getPresenceRelationship()) {
				case ContactInfo.RCS_ACTIVE: {
					selectAndUpdatePresenceContentPanel();
				} break;
				case ContactInfo.RCS_BLOCKED: {
					makePanelVisible(mInvitationsBlockedPanel);
				} break;
				case ContactInfo.RCS_PENDING_OUT: {
					makePanelVisible(mPendingApprovalOutPanel);
				} break;
				case ContactInfo.RCS_PENDING: {
					makePanelVisible(mPendingApprovalPanel);
				} break;
				default: {
					// other relationships show no panel
					hideAllPanels();
				} break;
			}
		}
	}

	/*
	 * creates the text to be shown on content area and shows it
	 */
	private void selectAndUpdatePresenceContentPanel() {

		// Unboxing needs a non-null timestamp. Calendar.getInstance uses the device time zone, so
		// a timestamp of 0 formats as 01/01/70 00:00 only in UTC.
		final Long timeStamp = mPresenceInfo.getTimestamp();
    	final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
    	final Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(timeStamp);
    	final String timeStampString = formatter.format(calendar.getTime());

    	// include free text msg, if there is one
    	String freeText;
        // Empty free text is treated like null. The time stamp always comes first, with the text
        // on its own line.
        if (mPresenceInfo.getFreetext() != null &&
        		mPresenceInfo.getFreetext().length() > 0) {
        	// put time stamp and text
        	freeText = timeStampString + "\n" + mPresenceInfo.getFreetext();
        } else {
        	// no free text, display only time stamp
            freeText = timeStampString;
        }

        // return default panel or free text content
        if (freeText != null && freeText.length() > 0) {
        	final TextView textView = (TextView) findViewById(R.id.messageTextView);
			final CharSequence cs = TextFormatter.format(freeText,
					6, getContext());
			textView.setText(cs);
        	textView.setMovementMethod(LinkMovementMethod.getInstance());
        	makePanelVisible(mMessagePreviewPanel);
        } else {
        	makePanelVisible(mNoContentPanel);
        }
	}
	
	// hides all other panels than given one
	private void makePanelVisible(ViewGroup panel) {
        // Exactly one of the five panels ends up visible. panel must be one of these fields, or
        // all five are hidden and some other view is shown. View equality here is identity.
        if (!panel.equals(mNoContentPanel)) {
        	mNoContentPanel.setVisibility(View.GONE);
        }
        if (!panel.equals(mMessagePreviewPanel)) {
        	mMessagePreviewPanel.setVisibility(View.GONE);
        }
        if (!panel.equals(mPendingApprovalPanel)) {
        	mPendingApprovalPanel.setVisibility(View.GONE);
        }
        if (!panel.equals(mPendingApprovalOutPanel)) {
        	mPendingApprovalOutPanel.setVisibility(View.GONE);
        }
        if (!panel.equals(mInvitationsBlockedPanel)) {
        	mInvitationsBlockedPanel.setVisibility(View.GONE);
        }
        panel.setVisibility(View.VISIBLE);
	}

	// hides all panels
	private void hideAllPanels() {
    	mNoContentPanel.setVisibility(View.GONE);
    	mMessagePreviewPanel.setVisibility(View.GONE);
    	mPendingApprovalPanel.setVisibility(View.GONE);
    	mPendingApprovalOutPanel.setVisibility(View.GONE);
    	mInvitationsBlockedPanel.setVisibility(View.GONE);
	}

	// dispatches clicks of the invitation and block texts
	@Override
	public void onClick(View view) {
        // Only the three text views registered in setupView reach here. Other ids are ignored.
        switch (view.getId()) {
        	case R.id.pendingApprovalOutCancelTextView: {
        		// cancel invite button
				onCancelInvitationButtonClick(view);
			} break;
        	case R.id.pendingApprovalRespondTextView: {
        		// accept invite button
				onRespondToInvitationButtonClick(view);
			} break;
        	case R.id.invitationsBlockedIgnoredTextView: {
        		// unblock button
				onPresenceShareInvitationsIgnoredButtonClick(view);
			} break;
        }		
	}

	/*
	 * click on content preview area
	 */
    public void onPreviewLayoutClick(View view) {
    	// nothing to do
    }

    /*
     * presence sharing invitation button click forwarded to ActionHandler
     */
    public void onSharePresenceLayoutClick(View view) {
        if (mActionHandler != null) {
        	mActionHandler.onSharePresence(mContact);
        }
    }

    /*
     * cancel invite button click forwarded to ActionHandler
     */
    public void onCancelInvitationButtonClick(View view) {
        if (mActionHandler != null) {
        	mActionHandler.onRevokePresence(mContact);
        }
    }

    /*
     * accept invite button click forwarded to ActionHandler
     */
    public void onRespondToInvitationButtonClick(View view) {
        if (mActionHandler != null) {
        	mActionHandler.onAcceptPresenceInvitation(mContact);
        }
    }

    /* 
     * unblock button click forwarded to ActionHandler after confirmation
     */
    public void onPresenceShareInvitationsIgnoredButtonClick(View view) {
        // With no handler set, no confirmation dialog is shown at all.
        if (mActionHandler != null) {
	    	// The dialog is not cancelable, so back cannot dismiss it and the user must pick a
	    	// button.
	    	new AlertDialog.Builder(getContext())
	    	.setTitle(getResources().getString(R.string.presence_allow_invites_dlg_title))
	    	.setMessage(getResources().getString(R.string.presence_allow_invites_dlg_title, mContact.getPbName()))
	    	.setCancelable(false)
	    	.setPositiveButton(getResources().getString(2131230783), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dlg, int whichButton) {
					// Checked again because the handler can be replaced or cleared while the
					// dialog is open.
					if (mActionHandler != null) {
						mActionHandler.onUnblockPresence(mContact);
					}
	    		}
	        })
	    	.setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dlg, int whichButton) {
	    			// do nothing
	    		}
	        })
	        .show();
        }
    }
}
