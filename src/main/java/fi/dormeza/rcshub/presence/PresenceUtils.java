/*
 * Static helpers that map a contact's presence relationship and online state to status icons,
 * title icons and availability labels, and decide whether an icon is shown. The three icon getters
 * share one decision order: busy for an active relationship that is not online, available for an
 * active online one, unknown for pending outgoing, and 0 for blocked or any other value. Unlike
 * PresenceStatusIconFrameBase they treat missing presence info as not online, so an active contact
 * without info maps to busy.
 */
package fi.dormeza.rcshub.presence;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.utils.Utils;

public class PresenceUtils {
	public final static String NEUSOFT_PRESENCE_INVITATION = "fi.dormeza.rcshub.PRESENCE_INVITATION";
	public final static String DTAG = "PresenceUtils";

	// Presence relationship values: 2 connected, 4 blocked, 5 pending outgoing authorization
	public static boolean shouldShowStatusIcon(ContactItem contact){
		// Needs both social presence support and non-null presence info; then only active and
		// pending-outgoing relationships show an icon, so blocked and any other value give false.
		boolean showIcon = false;
		if(RcsSettings.getInstance().isSocialPresenceSupported() && contact.getPresenceInfo() != null){
			switch(contact.getPresenceRelationship()){
			case ContactInfo.RCS_ACTIVE: 
			case ContactInfo.RCS_PENDING_OUT: 
				showIcon = true;
				break;
			default:
					break;
			}
		}
		return showIcon;
	}


	/**
	 * Example: RCS_PENDING_OUT gives ic_status_unknown_small whatever the online state, since both
	 * earlier branches need RCS_ACTIVE.
	 */
	public static int getSmallStatusIconResourceId(ContactItem contact) {
		int resourceId = 0;
		int presenceRelationship = contact.getPresenceRelationship();
		PresenceInfo pInfo = contact.getPresenceInfo();
		boolean isOnline = pInfo != null && pInfo.isOnline();
		if (!isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			resourceId = R.drawable.ic_status_busy_small;
		}
		else if (isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			resourceId = R.drawable.ic_status_available_small;
		}				
		else if (presenceRelationship == ContactInfo.RCS_BLOCKED) {
			// blocked: no icon
		}
		else if (presenceRelationship == ContactInfo.RCS_PENDING_OUT) {
			resourceId = R.drawable.ic_status_unknown_small;		
		}
		return resourceId;
	}
	public static int getStatusIconResourceId(ContactItem contact) {
		int resourceId = 0;
		int presenceRelationship = contact.getPresenceRelationship();
		PresenceInfo pInfo = contact.getPresenceInfo();
		boolean isOnline = pInfo != null && pInfo.isOnline();
		if (!isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			resourceId = R.drawable.ic_status_busy;
		}
		else if (isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			resourceId = R.drawable.ic_status_available;
		}				
		else if (presenceRelationship == ContactInfo.RCS_BLOCKED) {
			// blocked: no icon
		}
		else if (presenceRelationship == ContactInfo.RCS_PENDING_OUT) {
			resourceId = R.drawable.ic_status_unknown;		
		}
		return resourceId;
	}


	/**
	 * Same mapping as getStatusIconResourceId with the title drawables, also logging the contact
	 * name, relationship, presence status and chosen branch under DTAG.
	 */
	public static int getTitleStatusIconResourceId(ContactItem contact) {
		int resourceId = 0;
		int presenceRelationship = contact.getPresenceRelationship();
		PresenceInfo pInfo = contact.getPresenceInfo();
		Log.d(DTAG, "getTitleStatusIconResourceId contact="+contact.getPbName()+ " pRelationship="+contact.getPresenceRelationship()+" pStatus="+(pInfo != null ? pInfo.getPresenceStatus() : null));
		boolean isOnline = pInfo != null && pInfo.isOnline();
		if (!isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			Log.d(DTAG, "getTitleStatusIconResourceId -> busy"); 
			resourceId = R.drawable.ic_title_status_busy;
		}
		else if (isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE) {
			Log.d(DTAG, "getTitleStatusIconResourceId -> available"); 
			resourceId = R.drawable.ic_title_status_available;
		}				
		else if (presenceRelationship == ContactInfo.RCS_BLOCKED) {
			Log.d(DTAG, "getTitleStatusIconResourceId -> blocked"); 				
		}
		else if (presenceRelationship == ContactInfo.RCS_PENDING_OUT) {
			Log.d(DTAG, "getTitleStatusIconResourceId -> pending out"); 
			resourceId = R.drawable.ic_title_status_unknown;		
		}
		else{
			Log.d(DTAG, "getTitleStatusIconResourceId -> no relationship"); 				
		}
		
		return resourceId;
	}

	/**
	 * Busy label for an active contact that is not online, online label for an active online one,
	 * and the empty string for every other relationship, pending outgoing included.
	 */
	public static String getAvailabilityLabel(Context context, ContactItem contact){
		int presenceRelationship = contact.getPresenceRelationship();
		PresenceInfo pInfo = contact.getPresenceInfo();
		boolean isOnline = pInfo != null && pInfo.isOnline();
		return !isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE? 
				context.getString(R.string.label_status_busy) : isOnline && presenceRelationship == ContactInfo.RCS_ACTIVE?
						context.getString(R.string.label_status_online)  : "";
	}

	
	/**
	 * Returns whatever Utils.insertIconToActionBarTitle reports; the id passed is 0 for blocked or
	 * unrelated contacts.
	 */
	public static boolean insertStatusIconToActionBarTitle(Activity activity, ContactItem contact){
		int statusIconResourceId = PresenceUtils.getTitleStatusIconResourceId(contact);
		return Utils.insertIconToActionBarTitle(statusIconResourceId, activity);
		
	}
}
