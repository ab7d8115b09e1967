/*
 * Keeps RCS in-call features in step with telephony, connectivity and IMS events by reacting to
 * system and app broadcasts. Phone-state and outgoing-call intents decide whether to start or stop
 * IncallUiService, store the remote number for later, or send an outgoing call to IpCallService
 * instead of the cellular dialer. Capability broadcasts update chat contact capabilities and may
 * open the in-call UI, while IMS registration and activation broadcasts start worker threads that
 * publish the device's own capabilities through ContactsApi. The static thread references and
 * mIsServiceActivated outlive each receiver instance, so they carry state between broadcasts. Work
 * that starts the UI from phone or call-state events is posted to a Handler bound to the looper of
 * the thread that created the receiver.
 */
package fi.dormeza.rcshub.contactsobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import fi.dormeza.rcshub.Manifest;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.incallui.IncallUiService;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallService;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.contacts.ContactInfo;
import fi.dormeza.rcshub.service.api.client.contacts.ContactsApi;
import fi.dormeza.rcshub.utils.NetworkUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.VoWiFiNotificationService;

import java.util.ArrayList;

/**
 * Capabilities changed broadcast receiver
 *
 */
public class CapabilitiesChangedBroadcastReceiver extends BroadcastReceiver {
    /**
     * TAG for debug Log
     */
    private static final String DTAG = "CapabilitiesChangedBroadcastReceiver";
    
    /**
     * IMS Service Activation Thread.
     */
    private static Thread mServiceActivationThread = null;   
    
    /**
     * IMS Registration Activation Thread.
     */
    private static Thread mRegistrationActivationThread = null;
    
    /**
     * Flag Indicating that IMS Service is activated.
     */
    private static boolean mIsServiceActivated = false;
    
    /**
     * UI handler
     */
    private Handler mHandler = new Handler();
    	
	/**
     * This broadcast receiver handles, among others, the following
     * status updates:
     * 1. IMS Service Status i.e activated or deActivated
     * 2. IMS Service Registration i.e RCS is registered or deregistered.
     * 3. Capabilities of a contact (Phone number)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DTAG, "onReceive, ACTION: " + intent.getAction());
        // Settings are created before any read, and later branches call RcsSettings.getInstance()
        // assuming this step has already run.
        RcsSettings.createInstance(context);
        RcsSettings settingsDb = RcsSettings.getInstance();       
        // These two flags gate only the phone-state and capability branches; the outgoing-call,
        // IMS, call-state and connectivity branches ignore them.
        boolean isImageShareSupported = settingsDb.isImageSharingSupported();
        boolean isVideoShareSupported = settingsDb.isVideoSharingSupported();
        if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
            if(isImageShareSupported || isVideoShareSupported){
                if(settingsDb.isServiceActivated()){
                	String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                	Log.d(DTAG, "onReceive, PHONE_STATE: " + phoneState);
                	if(TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)){
                		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                		// The ringing number is put into international form before it is used for
                		// the RCS contact lookup and passed to the in-call UI.
                		final String remoteNumber = PhoneUtils.formatNumberToInternational(incomingNumber);
                		
                		// With no in-call UI running, handleNewCall is posted with the contact
                		// check enabled, so the UI opens only for RCS contacts. If the UI is
                		// already running, the ringing call is treated as another call and only
                		// the multicall flag is set.
                		if(!IncallUiService.isServiceRunning()){
                		    mHandler.post(new Runnable(){

								@Override
								public void run() {
									handleNewCall(context, remoteNumber, new Capabilities(), true);
								}
                		    
                		    });
                		}else{
                			IncallUiService.setMulticallFlag(true);
                		}
                	}else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)
                			&& IncallUiService.getRemoteNumber() != null){
                		// The remote number is only present once the outgoing-call branch or the
                		// in-call service has stored it. Going off-hook then opens the UI for that
                		// number, still subject to the RCS contact check.
                		mHandler.post(new Runnable(){

							@Override
							public void run() {
								handleNewCall(context, IncallUiService.getRemoteNumber(), new Capabilities(), true);
							}
            		    
            		    });
                		
                	}else if(TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)){
                		// Idle means no call remains, so a running in-call service is stopped.
                		if(IncallUiService.isServiceRunning()){
                        	Intent incallServiceIntent = new Intent(context,
                        			IncallUiService.class);
                        	context.stopService(incallServiceIntent);
                		}
                	}
                }
            }
        }else if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){ 
            // Without an activated service the broadcast's result is left as it is, and the normal
            // call goes ahead.
            if(!settingsDb.isServiceActivated()){
                Log.d(DTAG, "Service not activated");	
            	return;
            }
            final String number = PhoneUtils.formatNumberToInternational(
                    intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        
            Log.d(DTAG, "Call number: " + number);
            Log.d(DTAG, "Wifi Calls Enabled: " + settingsDb.isWifiCallsEnabled());
            Log.d(DTAG, "Service Registered: " + settingsDb.isServiceRegistered());
            Log.d(DTAG, "Network Access Type: " + NetworkUtils.getNetworkAccessType());
            
            // When a Wi-Fi call is allowed, the number goes to IpCallService with a "wifi_call"
            // extra. Clearing the result data of this ordered broadcast cancels the cellular call,
            // so only the IP call is placed.
            if(allowWifiCall(number,context)){
                Intent callIntent = IpCallIntentApi.createOutgoingIpCallIntent(number, ""); 
                callIntent.putExtra("wifi_call", true);
                callIntent.setClass(context, IpCallService.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(callIntent);
                setResultData(null);             
		} else if(!IncallUiService.isServiceRunning()){
            		// For a cellular call, only an RCS contact's number is stored. The off-hook
            		// branch later reads it back to open the in-call UI.
            		if(isRcsContact(number)){
            			IncallUiService.setRemoteNumber(number);
            		}
                }else{
                	IncallUiService.setMulticallFlag(true);
                }	
        	return;                
        }else if(intent.getAction().equals("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES")){
        	//Only monitor capabilities intent if IMS is activated
            if (isImageShareSupported || isVideoShareSupported) {
                if (settingsDb.isServiceActivated()) {
                    String contact = intent.getStringExtra("contact");
                    Capabilities capabilities = intent.getParcelableExtra("capabilities");
                    
                    // Capabilities reach the chat layer only when both extras are present. Missing
                    // capabilities end the handling here, while a missing contact still lets the
                    // in-call check below run.
                    if(contact != null && capabilities != null){
                    	ChatUtils.updateContactCapabilities(contact, capabilities);
                    }
                    
                    if (capabilities == null) {
                        return;
                    }
                    
                    // Without the "incall" extra the capabilities were not gathered during a call,
                    // so nothing beyond logging happens.
                    boolean isIncallCapabilities = intent.getBooleanExtra("incall", false);
                    
                    Log.d(DTAG, "Caps for contact: " + contact
                            +", imaga share:" + capabilities.isImageSharingSupported()
                            +", video share:" + capabilities.isVideoSharingSupported());

                    if (!isIncallCapabilities){ 
                        Log.d(DTAG, "Call not ongoing with contact: " + contact);                      
                    }else if(!IncallUiService.isServiceRunning()){
                        // The UI opens only if the contact supports image or video sharing and the
                        // IP call listener reports state 0. Any other IP call state skips it.
                        boolean enbaleIncallService = false;
                        if (capabilities.isImageSharingSupported()
                                    || capabilities.isVideoSharingSupported()) {
                            enbaleIncallService = true;
                        }
                        
                        // 0 = IP call idle
                        if ((enbaleIncallService == true) && 
                                	(IpCallCallStateListener.getIpCallState() == 0)){
                        	final Context fContext = context;
                    		final String fRemoteNumber = contact;
                    		final Capabilities fCapabilities = capabilities;
                        	// handleNewCall is called directly rather than posted, and with the
                        	// contact check off, because the capabilities just received already
                        	// decide support.
                        	this.handleNewCall(fContext, fRemoteNumber, fCapabilities, false);
                        }
                    }
                }                
            }
        }
    	else if (intent.getAction().equals("fi.dormeza.rcshub.IMS_STATUS")) {
    		// A missing "status" extra counts as not registered.
    		boolean isRegistered = intent.getBooleanExtra("status", false);
    		if (RcsSettings.getInstance() == null) {
    			RcsSettings.createInstance(context.getApplicationContext());
    		}
    		// The Wi-Fi call notification service runs only when the device is registered, Wi-Fi
    		// calls are enabled and the active network is Wi-Fi. No network, another network type,
    		// disabled Wi-Fi calls or deregistration each stop it.
    		if("OPENRCS".equalsIgnoreCase("vowifi")){
    			Intent service = new Intent(AndroidFactory.getApplicationContext(), 
    			VoWiFiNotificationService.class);
    			if(isRegistered){
    				if (RcsSettings.getInstance().isWifiCallsEnabled()){
				    	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					    if(networkInfo == null){
						    Log.d(DTAG,"CONNECTIVITY_ACTION No network");
						    AndroidFactory.getApplicationContext().stopService(service);	
					    }else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
						    Log.d(DTAG,"CONNECTIVITY_ACTION WiFi Enabled");
						    AndroidFactory.getApplicationContext().startService(service);						
					    }else{
						Log.d(DTAG,"CONNECTIVITY_ACTION OTHER THAN WiFi connection");
						AndroidFactory.getApplicationContext().stopService(service);
					    }
				}else{
					Log.d(DTAG,"service not registered remove vowifi icon or wifi calls is disabled from settings.");
					    AndroidFactory.getApplicationContext().stopService(service);
				 }
			}else{
				Log.d(DTAG,"service not registered remove vowifi icon or wifi calls is disabled from settings.");
				AndroidFactory.getApplicationContext().stopService(service);
		
			}
		}
    		// Store registered state
    		if (RcsSettings.getInstance().isServiceRegistered() == isRegistered ) {
    			Log.d(DTAG, "Same IMS_STATUS");
    		} else {
    			if (mRegistrationActivationThread == null ||
    					(mRegistrationActivationThread != null && 
    					!mRegistrationActivationThread.isAlive())) {
    				
    				if (mServiceActivationThread == null ||
        					(mServiceActivationThread != null && 
        					!mServiceActivationThread.isAlive())) {
    					
    					// The new state is stored on the receiving thread before the worker
    					// starts, so an immediate repeat of the same status is caught by the
    					// equality check above.
    					RcsSettings.getInstance().setServiceRegisteredState(isRegistered);
    					mRegistrationActivationThread = null;
    					mRegistrationActivationThread = new Thread() {
    						public void run() {
    							handleRegistrationStatusChanged(context, isRegistered);
    						}
    					};
    					mRegistrationActivationThread.start();	
    				}
    			}
    		}
    	}    	    	
    	else if (intent.getAction().equals("fi.dormeza.rcshub.IMS_SERVICE_ACTIVATION_STATUS")) {
    		// A missing extra counts as deactivated. The comparison uses the static
    		// mIsServiceActivated, which starts false and is set only inside the worker thread.
    		// Example: a first broadcast with false is logged as the same status and starts no
    		// thread.
    		final boolean isActivated = intent.getBooleanExtra("status", false);
    		
    		// Activation changes are dropped while either worker thread is alive, mirroring the
    		// registration branch.
    		if (mServiceActivationThread == null ||
					(mServiceActivationThread != null && 
					!mServiceActivationThread.isAlive())) {
				
    			if (mRegistrationActivationThread == null ||
    					(mRegistrationActivationThread != null && 
    					!mRegistrationActivationThread.isAlive())) {
    				
    				if (mIsServiceActivated == isActivated) {
    					Log.d(DTAG, "Same IMS_SERVICE_ACTIVATION_STATUS");
    				} else {
    					mServiceActivationThread = null;
    					mServiceActivationThread = new Thread() {
    						public void run() {
    							handleServiceActivationStatusChanged(context, isActivated);
    						}
    					};
    					mServiceActivationThread.start();	
    				}
    			}
			}
    	} else if (intent.getAction().equals("com.callup.BroadcastReceiver")) {
	    	Log.d(DTAG, "get CallUP call state");
	    	
	    	// Final copies are needed because the posted Runnable captures them.
	    	final Context fContext = context;
	    	
	    	// get CallUP call state
	    	ArrayList<String> cUPState;
	    	final String callUpState;
	    	final String callUpNumber;
	    	
	    	// The list carries the number at index 0 and the call state at index 1. State "4" ends
	    	// the call and "3" marks it connected; any other state is only logged.
	    	cUPState = intent.getStringArrayListExtra("CallupState");
	    	if (cUPState == null) {
	    		Log.e(DTAG, "CallUP call state list NULL");
	    	} else if(cUPState.size() == 0) {
	    		Log.e(DTAG, "CallUP call state list empty");
	    	} else {
	    		callUpNumber = cUPState.get(0);
	    		callUpState = cUPState.get(1);
	    		
		    	Log.d(DTAG, "get CallUP callUpNumber: " + callUpNumber);
		    	Log.d(DTAG, "get CallUP callUpState: " + callUpState);
	    	
		    	if (callUpNumber != null && callUpState != null) {
			    	// disconnected
			    	if (callUpState.equals("4")) {
			    		// CallUP service call stop, finish InCall UI
			    		 Log.d(DTAG, "CallUP hide incall UI");
			    		
			    		// 0 = IP call idle
			    		broadcastIpCallEvent(context, 0, callUpNumber);
			    		// update call active(in-call) status
			    		RcsSettings.getInstance().setWifiCallActive(false); 
		 	        	// The in-call service is stopped only if it is running. The Wi-Fi call
		 	        	// flag is cleared either way.
		 	        	if (IncallUiService.isServiceRunning()) {
		 	        		final Intent intentStopInCallService = new Intent(context, IncallUiService.class);
		 	        		context.stopService(intentStopInCallService);
		 	        	}		    		
			    	}
			    		
			    	// connected 
			    	else if (callUpState.equals("3")) {
			    		Log.d(DTAG, "CallUP show incall UI");
			    		
			    		// 2 = IP call active
			    		broadcastIpCallEvent(context, 2, callUpNumber);
			    		// update call active(in-call) status
			    		RcsSettings.getInstance().setWifiCallActive(true); 
			    		
			    		// open the in call screen unless it is already opened
						if(!IncallUiService.isServiceRunning()) {
							// Posted to the handler with the contact check off, so the IP call UI
							// opens for any number the call-state broadcast reports.
							mHandler.post(new Runnable() {
	               	 			 public void run() {
			        	    	 handleNewIpCall(fContext, callUpNumber, new Capabilities(), false);
	               	 			 }});
						}
	             		
			    	}
			    	
		    	} else {
     
		    		Log.e(DTAG, "CallUP call state or number NULL");
		    	}
		    }
	    		 
    	} else if (intent.getAction().equals("fi.dormeza.vowifi.BroadcastReceiver")) { 
    		Log.d(DTAG, "get Neusoft Wifi call state");
	    	
	    	final Context fContext = context;
	    	
	    	// get the wifi call state, number
	    	ArrayList<String> wifiState;
	    	final String callUpState;
	    	final String callUpNumber;
	    	
	    	// This branch treats its "WiFiCallState" list exactly like the previous branch: index
	    	// 0 is the number, index 1 the state, "4" means ended and "3" means connected.
	    	wifiState = intent.getStringArrayListExtra("WiFiCallState");
	    	
	    	
	    	if (wifiState == null) {
	    		Log.e(DTAG, "wifi call state list NULL");
	    	} else if(wifiState.size() == 0) {
	    		Log.e(DTAG, "wifi call state list empty");
	    	} else {
	    		callUpNumber = wifiState.get(0);
	    		callUpState = wifiState.get(1);
	      	
            	Log.d(DTAG, "get wifi call Number: " + callUpNumber);
	    		Log.d(DTAG, "get wifi call State: " + callUpState);
		    	if (callUpNumber != null && callUpState != null) {
			    	if (callUpState.equals("4")) {
			    		Log.d(DTAG, "wifi call hide incall UI");
			    		// wifi call stop, finish InCall UI
			    		broadcastIpCallEvent(context, 0, callUpNumber);
			    		// update call active(in-call) status
			    		RcsSettings.getInstance().setWifiCallActive(false); 
		 	        	// As in the previous branch, an ended call clears the Wi-Fi call flag and
		 	        	// stops a running in-call UI.
		 	        	if (IncallUiService.isServiceRunning()) {
		 	        		final Intent intentStopInCallService = new Intent(context, IncallUiService.class);
		 	        		context.stopService(intentStopInCallService);
		 	        	}
				    	
			    	} else if (callUpState.equals("3")) {
			    		Log.d(DTAG, "wifi call show incall UI");
			    		broadcastIpCallEvent(context, 2, callUpNumber);
			    		// update call active(in-call) status
			    		RcsSettings.getInstance().setWifiCallActive(true); 
			    		// open the in call screen unless it is already opened
						if(!IncallUiService.isServiceRunning()) {
							// A connected call opens the IP call UI unless it is already showing.
							mHandler.post(new Runnable() {
	               	 			 public void run() {
			        	    	 handleNewIpCall(fContext, callUpNumber, new Capabilities(), false);
	               	 			 }});
						}
			    	}
            
		    	} else {
		    		Log.e(DTAG, "wifi call state or number NULL");
		    	}
	    	}
    		
    	} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		Log.d(DTAG, "CONNECTIVITY_ACTION");
        	// Network changes affect the notification service only while the device is registered
        	// and Wi-Fi calls are enabled. Otherwise the service is left as it is, unlike the IMS
        	// status branch, which stops it.
        	if("OPENRCS".equalsIgnoreCase("vowifi")&& RcsSettings.getInstance().isServiceRegistered()
  				&& RcsSettings.getInstance().isWifiCallsEnabled()){
        		
	        	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			
			Intent service = new Intent(AndroidFactory.getApplicationContext(), 
					VoWiFiNotificationService.class);
			// The same three-way mapping as the IMS status branch: Wi-Fi starts the service, while
			// no network or any other type stops it.
			if(networkInfo == null){
		    	Log.d(DTAG,"CONNECTIVITY_ACTION No network");
		    	AndroidFactory.getApplicationContext().stopService(service);	
		    }else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
		    	Log.d(DTAG,"CONNECTIVITY_ACTION WiFi Enabled");
		    	AndroidFactory.getApplicationContext().startService(service);	
						
		    }else{
		    	Log.d(DTAG,"CONNECTIVITY_ACTION OTHER THAN WiFi connection");
				AndroidFactory.getApplicationContext().stopService(service);
		    }
    	}
    }
  }

    /**
     * In-Call State change broadcast
     * 
     * @param context Context
     * @param callState State
     * @param contactNumber Number
     */    
	private void broadcastIpCallEvent(Context context, int callState,String contactNumber ) {
		// Sends the state and number as an IP call state broadcast that is always marked incoming.
		// Only receivers holding the IP call state permission get it.
		Log.d(DTAG, "broadcastIpCallEvent state: " + callState);
		Intent ipCallBroadcast = new Intent("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE");
		ipCallBroadcast.putExtra("IP_CALL_STATE", callState);
		// The contact may arrive as a URI, so the number is extracted before it is attached.
		String number = PhoneUtils.extractNumberFromUri(contactNumber);
		ipCallBroadcast.putExtra("IP_CALL_CONTACT_NUMBER", number);
		ipCallBroadcast.putExtra("IP_CALL_IS_OUTOING", false);
		context.sendBroadcast(ipCallBroadcast, Manifest.permission.IP_CALL_STATE);
		
	}
	
    /**
     * Handle new video sharing call
     * 
     * @param context Context
     * @param contact
     * @param capabilities
     */    
    private void handleNewCall(Context context, String contact, Capabilities capabilities, boolean enableCheckCalledNumberCapabilities){   	
    	// Starts IncallUiService for a circuit-switched call, with call state 2 and rcscapable
    	// set. When the check flag is set, a contact that isRcsContact rejects is skipped.
    	// Phone-state callers pass empty Capabilities with the check on, and the capability branch
    	// passes received capabilities with the check off.
    	Log.d(DTAG, "handleNewCall, contact: " + contact);

    	// A null context starts nothing.
    	if(context != null ){
    		if(enableCheckCalledNumberCapabilities){
                if (!isRcsContact(contact)) {
                    return;
                }
    		}
    		Log.d(DTAG, "handleNewCall, start In Call UI");
		 	
        	final Intent intent = new Intent(context, IncallUiService.class);
        	intent.putExtra("contact",contact);
         	intent.putExtra("capabilities",capabilities);
         	intent.putExtra("rcscapable",true);
         	// 2 = call active
         	intent.putExtra("callstate", 2);
         	
			context.startService(intent);
      	
    		
     }
	
    }

    /**
     * Handle new video sharing ipcall
     * 
     * @param context Context
     * @param contact
     * @param capabilities
     */    
    private void handleNewIpCall(Context context, String contact, Capabilities capabilities, boolean enableCheckCalledNumberCapabilities){   	
    	// Same flow as handleNewCall, plus an "ipcall" extra so the in-call service treats the
    	// call as an IP call. Both callers pass the check flag as false, so the RCS lookup is
    	// skipped for them.
    	Log.d(DTAG, "handleNewIpCall, contact: " + contact);

    	if(context != null ) {
    		
    		if(enableCheckCalledNumberCapabilities){
    			if(!isRcsContact(contact)) {
    				return;
    			}
    		}
    		
    		Log.d(DTAG, "handleNewCall, start In Call UI");
		 	
        	final Intent intent = new Intent(context, IncallUiService.class);
        	intent.putExtra("contact",contact);
         	intent.putExtra("capabilities",capabilities);
         	intent.putExtra("rcscapable",true);
         	intent.putExtra("ipcall",true);
         	intent.putExtra("callstate", 2);
         	
			context.startService(intent);
      	
    		 	 		
		}

    }
    
    /**
     * Returns true only when ContactsManager exists, it knows the contact, and the contact's
     * status is neither NOT_RCS nor NO_INFO. A null contact, a missing manager or an unknown
     * contact all return false.
     */
    private boolean isRcsContact(String contact) {
	    ContactInfo contactInfo;
	    if (contact != null && ContactsManager.getInstance()!= null) {
            contactInfo = ContactsManager.getInstance().getContactInfo(contact);
            if (contactInfo != null) {
                if (contactInfo.getRcsStatus() != ContactInfo.NOT_RCS && 
                        contactInfo.getRcsStatus() != ContactInfo.NO_INFO) {
                    return true;
                }
            }
	    }
	    return false;
     }
    
    /**
     * Check if we should make WiFi Call for OutGoing Call.
     * @param contact
     * @return boolean allow/not allow
     */
    private boolean allowWifiCall(String contact, Context context){
    	// All three gates must hold: Wi-Fi calls enabled, service registered and Wi-Fi access. In
    	// vowifi mode a strong enough Wi-Fi signal is also needed, and the call is allowed without
    	// any VoIP or contact check when VoIP sessions are unsupported.
    	if (RcsSettings.getInstance().isWifiCallsEnabled() && RcsSettings.getInstance().isServiceRegistered()
    		&& NetworkUtils.getNetworkAccessType() == NetworkUtils.NETWORK_ACCESS_WIFI){
    		if (!"OPENRCS".equalsIgnoreCase("vowifi") 
    				|| (NetworkUtils.isWifiSignalStrenghtStrongEnoughForCall(context))) {
	    		if("OPENRCS".equalsIgnoreCase("vowifi") && !RcsSettings.getInstance().isVoipSessionSupported()) {
    			return true;
	    		} else if (RcsSettings.getInstance().isVoipSessionSupported() && (contact != null) && ContactsManager.getInstance()!= null) {
	            ContactInfo contactInfo = ContactsManager.getInstance().getContactInfo(contact);
	            boolean isRCS = false;
	            if (contactInfo != null) {
	                if (contactInfo.getRcsStatus() != ContactInfo.NOT_RCS && 
	                        contactInfo.getRcsStatus() != ContactInfo.NO_INFO) {
	                    isRCS = true;
	                }
	            }
	            // isRCS is true only when contactInfo was found, so contactInfo is non-null here.
	            // The contact's own IP voice capability makes the final decision.
	            if(isRCS && contactInfo.getCapabilities() != null){
	            	return contactInfo.getCapabilities().isIPVoiceCallSupported(); 
	            }
    		}
    	}
    }
    	return false;
    }
	
	
	/**
	 * Handle registration status changes.
	 * @param context Applicationcontext
	 * @param registered True for the registered state.
	 */
    private void handleRegistrationStatusChanged(Context context, boolean registered){
        	// Runs on the registration worker thread. Only a registered state publishes
        	// capabilities: file transfer and IM on, IP voice following the VoIP setting. A
        	// deregistered state stores the flag and publishes nothing.
        	Log.d(DTAG, "handleRegistrationStatusChanged, REGISTERED: " + registered);
        	RcsSettings rcsSettings = RcsSettings.getInstance();
        	
        	rcsSettings.setServiceRegisteredState(registered);
        	ContactsApi utils = new ContactsApi(context);
        	Capabilities mycaps = new Capabilities();
        	if(registered){
	        	mycaps.setFileTransferSupport(true);
	        	mycaps.setImSessionSupport(true);
	        	//Enable if voip session is supported
	        	mycaps.setIPVoiceCallSupport(rcsSettings.isVoipSessionSupported());
	        	utils.unhideRcsContactCapabilities(mycaps);
        	}      
    }
    
	/**
	 * Handle Service activation status changes.
	 * @param context
	 * @param isServiceActivated
	 */
	private void handleServiceActivationStatusChanged(Context context, boolean isServiceActivated) {
	    Log.d(DTAG, "handleServiceActivationStatusChanged, ACTIVATED: " + isServiceActivated);
		// The flag is updated first, so any later activation broadcast is compared against this
		// value.
		mIsServiceActivated = isServiceActivated;      	
	    ContactsApi utils = new ContactsApi(context);
	    Capabilities mycaps = new Capabilities();
	    // On activation, capabilities depend on registration. Example: not registered, IM always
	    // on, VoIP supported gives IM on, file transfer off and IP voice off.
	    if(isServiceActivated){
            final RcsSettings rcsSettings = RcsSettings.getInstance();
            final boolean isImAlwaysOn = rcsSettings.isImAlwaysOn();
            final boolean isRegistered = rcsSettings.isServiceRegistered();
            final boolean isVoIPSupported = rcsSettings.isVoipSessionSupported();
            //Enable if registered or IM always on
            mycaps.setImSessionSupport(isRegistered || isImAlwaysOn);
            mycaps.setFileTransferSupport(isRegistered);  //Enable if registered           
            //Enable if voip session is supported and registered
            mycaps.setIPVoiceCallSupport(isRegistered && isVoIPSupported);
	        utils.unhideRcsContactCapabilities(mycaps);
	    }else{
	    	// On deactivation every capability is switched off and the set is passed to
	    	// hideRcsContactCapabilities instead of the unhide call.
	    	mycaps.setFileTransferSupport(false);
	    	mycaps.setImSessionSupport(false);
	    	mycaps.setIPVoiceCallSupport(false);
	        utils.hideRcsContactCapabilities(mycaps);
	    }
	    
	}
}
