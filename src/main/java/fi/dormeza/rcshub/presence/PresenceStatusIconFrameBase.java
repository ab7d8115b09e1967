/*
 * Sets its own background to a presence status icon chosen from a contact's presence info and
 * relationship, and keeps a matching availability label for getLabelForPresenceIcon. Subclasses
 * supply the drawables by overriding the resource-id getters; each getter here returns 0, and
 * setBackgroundResource(0) removes the background.
 */
package fi.dormeza.rcshub.presence;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;

public class PresenceStatusIconFrameBase extends FrameLayout {
	private Context mContext;
	private String mAvailabilityLabel = "";
	
	public PresenceStatusIconFrameBase(Context context) {
		super(context);
		setupView(context);
		
	}

	public PresenceStatusIconFrameBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public PresenceStatusIconFrameBase(Context context, AttributeSet attrs,
			int defStyle)  {
		super(context, attrs, defStyle);
		setupView(context);
	}

	/**
	 * Example: an RCS_ACTIVE contact with no presence info fails both active branches because
	 * pInfo is null, so it gets the empty drawable, while its label from PresenceUtils is still
	 * the busy text. With social presence unsupported the label keeps its previous value.
	 */
	public void updatePresenceIcon(ContactItem contact) {
		if (!RcsSettings.getInstance().isSocialPresenceSupported()){
			setBackgroundResource(getEmptyDrawableResourceId());			
		}
		else {
			PresenceInfo pInfo = contact.getPresenceInfo();
			int presenceRelationship = contact.getPresenceRelationship();
			boolean isOnline = pInfo != null && pInfo.isOnline();
			// relationship 2: connected, 4: blocked, 5: pending outgoing authorization
			if (pInfo != null && !isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
				setBackgroundResource(getBusyDrawableResourceId());
			}
			else if (isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
				setBackgroundResource(getOnlineDrawableResourceId());
			}				
			else if (presenceRelationship == ContactInfo.RCS_BLOCKED) {
				setBackgroundResource(getBlockedDrawableResourceId());					
			}
			else if (presenceRelationship == ContactInfo.RCS_PENDING_OUT) {
				setBackgroundResource(getUnknownDrawableResourceId());					
			}
			else {
				setBackgroundResource(getEmptyDrawableResourceId());
			}
			mAvailabilityLabel = PresenceUtils.getAvailabilityLabel(mContext, contact);
		}
	}
	
	public String getLabelForPresenceIcon(){
		return mAvailabilityLabel;
	}

	/**
	 * Called from every constructor so mContext is ready for the label lookup in
	 * updatePresenceIcon.
	 */
	protected void setupView(Context context){
		mContext = context;
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
	}
	
	protected int getBusyDrawableResourceId(){
		return 0;
	}
	protected int getOnlineDrawableResourceId(){
		return 0;
	}
	protected int getUnknownDrawableResourceId(){
		return 0;
	}

	protected int getBlockedDrawableResourceId(){
		return 0;
	}
	protected int getEmptyDrawableResourceId(){
		return 0;
	}


}
