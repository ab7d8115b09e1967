package fi.dormeza.rcshub.ipcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import fi.dormeza.rcshub.incallui.IncallUiService;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

import java.util.Vector;

public class IpCallCallStateListener extends BroadcastReceiver {

    /**
     * DTAG for debugging
     */
    private static final String DTAG = "IpCallCallStateListener";
    
    /**
     * Internal listener for handling CS call state changes
     */
    public interface ICallStateListener {
        public void handleCsCallStateChange(int state);
    }
    
    /**
     * Internal listener for handling PS call state changes
     */
    public interface IPsCallStateListener {
        public void handlePsCallStateChange(int state);
    }
    
    /**
     * CS call state listeners
     */
    private static Vector<ICallStateListener> mListeners = new Vector<ICallStateListener>();
    
    /**
     * PS call state listeners
     */
    private static Vector<IPsCallStateListener> mPsCallListeners = new Vector<IPsCallStateListener>();
    
    /**
     * IP call state (0 = idle, 1 = ringing, 2 = connected)
     */
    private static int mIpCallState = 0;
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Log
        String action = intent.getAction();
        Log.d(DTAG, "onReceive - ACTION: " + action);
        
        // Action, which was received?
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            handleActionCsCallStateChange(context, intent);
        } else if ("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE".equals(action)) {
            handleActionIpCallStateChange(context, intent);
        } 
        boolean isMultiCall = false;
    	if (getCsCallState(context) != 0 && getIpCallState() != 0) {
    		isMultiCall = true;
    	}
    	IncallUiService.setMulticallFlag(isMultiCall);
    }
    
    /**
     * Is a CS or IP call active
     * 
     * @param context the current application context
     * @return true if a CS or IP call is active
     */
    public static boolean isCallActive(Context context) {
    	return (getCsCallState(context) != 0 || getIpCallState() != 0);
    }
    
    /**
     * Is a CS or IP call connected
     * 
     * @param context the current application context
     * @return true if a CS or IP call is connected
     */
    public static boolean isCallConnected(Context context) {
    	return (isCsCallConnected(context) || 2 == mIpCallState);
    }
    
    /**
     * Is CS call connected
     * 
     * @return boolean
     */
    public static boolean isCsCallConnected(Context context) {
        return(2 == getCsCallState(context));
    }
    
    /**
     * Get CS call state
     * 
     * @param context the current application context
     * @return state
     */
    public static int getCsCallState(Context context) {
        int ret = 0;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            ret = tm.getCallState();
        }
        return ret;
    }
    
    /**
     * Get IP call state
     * 
     * @return state
     */
    public static int getIpCallState() {
        return mIpCallState;
    }
    
    /**
     * Add call state listener
     * 
     * @param listener listener
     */
    public static void addCallStateListener(ICallStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    
    /**
     * Remove call state listener
     * 
     * @param listener listener
     */
    public static void removeCallStateListener(ICallStateListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Add ps call state listener
     * 
     * @param listener listener
     */
    public static void addPsCallStateListener(IPsCallStateListener listener) {
        if (!mPsCallListeners.contains(listener)) {
            mPsCallListeners.add(listener);
        }
    }
    
    /**
     * Remove ps call state listener
     * 
     * @param listener listener
     */
    public static void removePsCallStateListener(IPsCallStateListener listener) {
        mPsCallListeners.remove(listener);
    }
    
    /**
     * Handle action CS call state change
     * 
     * @param context context
     * @param intent intent
     */
    private void handleActionCsCallStateChange(Context context, Intent intent) {
        Log.d(DTAG, "handleActionCsCallStateChange");
        int newState = 0; 
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE); 
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            newState = 0;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            newState = 1;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            newState = 2;
        } else {
            Log.d(DTAG, "handleActionCsCallStateChange - UNKNOWN STATE");
        }
        for (ICallStateListener listener : mListeners) {
            listener.handleCsCallStateChange(newState);
        }
    }
    
    /**
     * Handle action IP call state change
     * 
     * @param context context
     * @param intent intent
     */
    private void handleActionIpCallStateChange(Context context, Intent intent) {
        Log.d(DTAG, "handleActionIpCallStateChange");
        int state = intent.getIntExtra("IP_CALL_STATE", 0);        
        if (0 == state) {
        	mIpCallState = 0;
        } else if (1 == state) {
        	mIpCallState = 1;
        } else if (2 == state) {
        	mIpCallState = 2; 
        	
        } else {
            Log.d(DTAG, "handleActionIpCallStateChange - UNKNOWN STATE");
        }
        
        handleWifiCallStateChange(context,intent,state);
        
        for (IPsCallStateListener listener : mPsCallListeners) {
            listener.handlePsCallStateChange(state);
        }
    }
    
    /**
     * Handle wifi call state change
     * 
     * @param state
     */
    private void handleWifiCallStateChange(Context context, Intent intent, final int state) {
    	Log.d(DTAG, "handleWifiCallStateChange");
    	
    	if ("OPENRCS".equalsIgnoreCase("vowifi")) {
			if (state == 0) {

				if (IncallUiService.isServiceRunning()) {
					
					Intent sharingIntent = new Intent(context, IncallUiService.class);
					context.stopService(sharingIntent);
				}
			} else {

				String contact = intent.getStringExtra("IP_CALL_CONTACT_NUMBER");
				
				if (!IncallUiService.isServiceRunning()) {
					Intent sharingIntent = new Intent(context, IncallUiService.class);
					sharingIntent.putExtra("contact", contact);
					
					sharingIntent.putExtra("capabilities", new Capabilities());
					sharingIntent.putExtra("rcscapable", true);
					sharingIntent.putExtra("ipcall", true);
					sharingIntent.putExtra("callstate", 2);
					context.startService(sharingIntent);
				}
			}
		}
	}
	
}
