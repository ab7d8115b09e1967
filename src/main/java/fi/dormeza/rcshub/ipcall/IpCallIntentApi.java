package fi.dormeza.rcshub.ipcall;

import android.content.Intent;

public class IpCallIntentApi {
    
    /**
     * Get outgoing IP call intent for initiating IP call
     * 
     * @param contactNumber contact number
     * @param contactDisplayName contact display name
     */
    public static Intent createOutgoingIpCallIntent(String contactNumber, String contactDisplayName) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);        
        ret.setAction(ACTION_OUTGOING_IPCALL);
        return ret;
    }
    
    /**
     * Get outgoing IP video call intent for initiating IP video call
     * 
     * @param contactNumber contact number
     * @param contactDisplayName contact display name
     */
    public static Intent createOutgoingIpVideoCallIntent(String contactNumber, String contactDisplayName) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);
        ret.putExtra(EXTRA_VIDEO_CALL, true);
        ret.setAction(ACTION_OUTGOING_IPVIDEOCALL);
        return ret;
    }
    
    /**
     * Get incoming IP video call intent
     * 
     * @param contactNumber contact number
     * @param contactDisplayName contact display name
     * @param callId session id
     * @param missed true if the call was missed
     */
    public static Intent createIncomingIpVideoCallIntent(String contactNumber, String contactDisplayName, String callId, boolean missed) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);
        ret.putExtra(EXTRA_SESSION_ID, callId);
        ret.putExtra(EXTRA_IS_MISSED, missed);
        ret.putExtra(EXTRA_VIDEO_CALL, true);
        ret.setAction(ACTION_INCOMING_IPVIDEOCALL);
        return ret;
    }
    
    /**
     * Get incoming IP call intent
     * 
     * @param contactNumber contact number
     * @param contactDisplayName contact display name
     * @param callId session id
     * @param missed true if the call was missed
     */
    public static Intent createIncomingIpCallIntent(String contactNumber, String contactDisplayName, String callId, boolean missed) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);
        ret.putExtra(EXTRA_SESSION_ID, callId);
        ret.putExtra(EXTRA_IS_MISSED, missed);
        ret.setAction(ACTION_INCOMING_IPCALL);
        return ret;
    }
    
    /**
     * Get outgoing video share intent
     * 
     * @param contactNumber
     * @return intent
     */
    public static Intent createOutgoingVideoShareIntent(String contactNumber, String contactDisplayName) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);
        ret.putExtra(EXTRA_ENABLE_SPEAKER, true);
        ret.setAction(ACTION_OUTGOING_VS);
        return ret;
    }
    
    /**
     * Get incoming video share intent
     * 
     * @param contactNumber
     * @return intent
     */
    public static Intent createIncomingVideoShareIntent(String contactNumber, String contactDisplayName, String callId) {
        Intent ret = new Intent();
        ret.putExtra(EXTRA_CONTACT_NUMBER, contactNumber);
        ret.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contactDisplayName);
        ret.putExtra(EXTRA_SESSION_ID, callId);
        ret.putExtra(EXTRA_ENABLE_SPEAKER, true);
        ret.setAction(ACTION_INCOMING_VS);
        return ret;
    }
    
    /**
     * Is incoming intent
     * 
     * @param intent
     * @return true if incoming IP call or IP video call intent
     */
    public static boolean isIncomingIpCall(Intent intent) {
        boolean ret = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_INCOMING_IPCALL.equals(action) || ACTION_INCOMING_IPVIDEOCALL.equals(action)) { 
                ret = true;
            }
        } 
        return ret;
    }
    
    /**
     * Is incoming intent
     * 
     * @param intent
     * @return true if incoming video share intent
     */
    public static boolean isIncomingVs(Intent intent) {
        boolean ret = false;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_INCOMING_VS.equals(action)) { 
                ret = true;
            }
        } 
        return ret;
    }
    
    /**
     * Get session id
     * 
     * @param intent
     * @return session id
     */
    public static String getSessionId(Intent intent) {
        String ret = null;
        if (intent != null) {
            ret = intent.getStringExtra(EXTRA_SESSION_ID);
        }
        return ret;
    }
    
    /**
     * Get contact number
     * 
     * @param intent the intent
     * @return returns contact number
     */
    public static String getContactNumber(Intent intent) {
        String ret = null;
        if (intent != null) {
            ret = intent.getStringExtra(EXTRA_CONTACT_NUMBER);
        }
        return ret;
    }
    
    /**
     * Get contact display name
     * 
     * @param intent the intent
     * @return returns contact display name
     */
    public static String getContactDisplayName(Intent intent) {
        String ret = null;
        if (intent != null) {
            ret = intent.getStringExtra(EXTRA_CONTACT_DISPLAY_NAME);
        }
        return ret;
    }
    
    /**
	 * Is Wifi call
	 * 
	 * @param intent
	 * @return true if it's wifi call
	 */
    public static boolean isWifiCall(Intent intent) {
    	boolean ret = false;
    	if (intent != null) {
            ret = intent.getBooleanExtra(EXTRA_WIFI_CALL, false);
        }
        return ret;
    }
    
    /**
     * Action for outgoing IP call
     */
    public static final String ACTION_OUTGOING_IPCALL = "actionOutgoingIpCall";
    
    /**
     * Action for outgoing IP video call
     */
    public static final String ACTION_OUTGOING_IPVIDEOCALL = "actionOutgoingIpVideoCall";
    
    /**
     * Action for incoming IP call
     */
    public static final String ACTION_INCOMING_IPCALL = "actionIncomingIpCall";
    
    /**
     * Action for incoming IP video call
     */
    public static final String ACTION_INCOMING_IPVIDEOCALL = "actionIncomingIpVideoCall";
    
    /**
     * Action for outgoing video share session
     */
    public static final String ACTION_OUTGOING_VS = "actionOutgoingVs";
    
    /**
     * Action for incoming video share session
     */
    public static final String ACTION_INCOMING_VS = "actionIncomingVs";
    
    /**
     * Intent extra for contact number
     */
    public static final String EXTRA_CONTACT_NUMBER = "contact";
    
    /**
     * Intent extra for contact display name
     */
    public static final String EXTRA_CONTACT_DISPLAY_NAME = "contactDisplayName";
    
    /**
     * Intent extra for session id
     */
    public static final String EXTRA_SESSION_ID = "sessionId";
    
    /**
     * Intent extra for missed call status
     */
    public static final String EXTRA_IS_MISSED = "isMissed";
    
	/**
	 * Intent extra for video call
	 */
    public static final String EXTRA_VIDEO_CALL = "video_call";
    
    /**
	 * Intent extra for speaker status
	 */
    public static final String EXTRA_ENABLE_SPEAKER = "enable_speaker";

    /**
     * Intent extra indicating that this intent is a notification intent
     */
    public static final String EXTRA_IS_NOTIFICATION_INTENT = "isNotificationIntent";
    
    /**
	 * Intent extra indicating that this intent is a wifi call intent
	 */
    public static final String EXTRA_WIFI_CALL = "wifi_call";
}
