/*
 * Turns IP call invitation broadcasts into either a missed-call record or a started call session.
 * onReceive reads the missed, video and contact extras. Missed calls go to
 * IpCallNotificationManager; in the vowifi variant without VoIP session support they are also
 * written to the platform call log by setNativeMissedCallLogEvent. Every other invitation is
 * rebuilt through IpCallIntentApi, sent to IpCallService, and the display is woken.
 */
package fi.dormeza.rcshub.ipcall;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.util.Log;

import fi.dormeza.rcshub.chat.ChatSessionUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.Utils;

/**
 * Broadcast receiver for IP call invitation.
 * 
 */
public class IpCallInvitationBroadcastReceiver extends BroadcastReceiver {
    
    /**
     * DTAG for debugging
     */
    private static final String DTAG = "IpCallInvitationBroadcastReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DTAG, "onReceive");
        boolean isMissed   = intent.getBooleanExtra("missed", false);
        boolean isVideoCall = intent.getBooleanExtra("video_call", false);
        String contact = intent.getStringExtra("contact");
        // A restarted notification is posted again without a ticker; for example,
        // restartNotification true gives showTicker false.
        boolean showTicker = !intent.getBooleanExtra("restartNotification", false);
        
        if (isMissed) {
        	 // Only this branch writes to the native call log. In the other branch the missed-call
        	 // notification is skipped while a one-to-one chat with the same contact is active.
        	 if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi") && !RcsSettings.getInstance().isVoipSessionSupported()){
				 setNativeMissedCallLogEvent(context, contact);
				 IpCallNotificationManager notificationManager = new IpCallNotificationManager(context);
				 notificationManager.notifyVoipCallMissed(contact,showTicker);
        	 }else{
        		 if(!ChatSessionUtils.isOneToOneChatActiveWith(contact)){
        			 IpCallNotificationManager notificationManager = new IpCallNotificationManager(context);
            		 notificationManager.notifyVoipCallMissed(contact,showTicker);
            	}
        	}
        } else {
        	 // This branch runs only when "missed" is false, so the missed flag copied into the
        	 // new intent below is always false here.
        	 Intent newIntent;
        	 if (isVideoCall) {
                 newIntent = IpCallIntentApi.createIncomingIpVideoCallIntent(contact, 
                 													intent.getStringExtra("contactDisplayname"), 
                          											intent.getStringExtra("sessionId"),
                          											intent.getBooleanExtra("missed", isMissed));
             } else {
                 newIntent = IpCallIntentApi.createIncomingIpCallIntent(contact, 
                 													intent.getStringExtra("contactDisplayname"), 
                 													intent.getStringExtra("sessionId"), 
                 													intent.getBooleanExtra("missed", isMissed));
             }
        	 
    	
             // Forward the intent to the IP call service
             newIntent.setClass(context, IpCallService.class);
             context.startService(newIntent);
             
             // Wake up the device
             Utils.illuminateDisplay(context);
    	}
    }

    /**
     * Adds one missed-call row for the contact, dated now, with zero duration and NEW set to 1 so
     * it shows as unseen; the cached name and label are left empty.
     */
    private void setNativeMissedCallLogEvent(Context context, String contact) {
    	Log.d(DTAG, "Inserting missed call log placeholder for " + contact);
        final ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, contact);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE );
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

}
