package fi.dormeza.rcshub.mns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.neusoft.mnslib.MNSNotificationIntent;
import com.neusoft.mnslib.MNSNotifier;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;
import fi.dormeza.rcshub.utils.Utils;

/**
 * Mobile notification receiver which receives notification registration and push
 * notification arrival broadcasts.
 * 
 */
public class MnsNotificationReceiver extends BroadcastReceiver {
    private static final String DTAG = "MnsNotificationReceiver";

	/**
	 * This is an exact string compare. A payload with extra whitespace or other key order does not
	 * match.
	 */
	private static final String MSG_PENDING_MESSAGES = "{\"t\":\"w\"}";

	// Use 30 sec timeout for registration initialization
	private static final int REGISTRATION_INIT_TIMEOUT_MS = (30 /* SECONDS */ * 1000);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions come from the notification library's broadcasts. Anything else is only logged.
		if ("com.neusoft.mns.REGISTRATION_COMPLETE".equals(action)) {
			handleActionRegistrationCompleted(context, intent);

		} else if ("com.neusoft.mns.MESSAGE_RECEIVED".equals(action)) {
			handleActionMessageReceived(context, intent);

		} else {
    		Log.d(DTAG, "onReceive - UNKNOWN ACTION: " + action);
		}
	}
	
	/**
	 * Handle registration completed event. Simply send right intent to the application.
	 * 
	 * @param context Application context
	 * @param intent Received intent
	 */
    private void handleActionRegistrationCompleted(Context context, Intent intent) {
		Log.d(DTAG, "handleActionRegistrationCompleted");
		
        // Update registration completed status
        boolean isRegistered = intent.getBooleanExtra("com.neusoft.mns.REGISTRATION_VALID", false);
        // The first-registration flag is set only for a valid registration. Invalid results are
        // still forwarded to the UI.
        if (isRegistered) {
        	MnsUtils.setIsFirstServiceRegistrationCompleted(context, true);
        }

    	// Convert registration intent to service specific notification intent
    	Intent notifyIntent = MnsUtils.convertRegistrationIntent(intent);
    	
		// Send registration event to UI.
    	context.sendBroadcast(notifyIntent);
    }
	
	/**
	 * Handle message received event
	 * 
	 * @param context Application context
	 * @param intent Received intent
	 */
	private void handleActionMessageReceived(Context context, Intent intent) {
		Log.d(DTAG, "handleActionMessageReceived");
		
    	String payload = intent.getStringExtra("com.neusoft.mns.MESSAGE_PAYLOAD");

		// A non-null result means the payload is a built-in notification for the framework.
		// Otherwise the raw payload is checked for the pending-messages marker.
		MNSNotificationIntent notificationIntent = MNSNotifier.getBuiltinNotificationIntent(payload, context);
		if(notificationIntent != null) {
        	Log.d(DTAG, "handleActionMessageReceived - BUILT-IN NOTIFICATION");
		
			// Illuminate display before handling of the notification
			Utils.illuminateDisplay(context);
		
			// Configure sound and vibrate settings before launching the notification from the framework
			MnsUtils.configureSoundAndVibrateSettings(context);
			
	        // For built-in notifications, use framework.
			MNSNotifier.launchNotification(notificationIntent, context, false);

		} else {
        	Log.d(DTAG, "handleActionMessageReceived - CUSTOM NOTIFICATION");
			
			// For custom notifications, we are interested about '{"t":"w"}'
			if (MSG_PENDING_MESSAGES.equals(payload)) {
				handleActionMessagesWaitingAtServer(context);
			}
		}
	}
    
    /**
     * Handle message waiting at server event
     * 
     * @param context Application context
     */
    private void handleActionMessagesWaitingAtServer(Context context) {
		// The service is started only if it is not already running and has been activated.
		boolean isStarted = ClientApiUtils.isServiceStarted(context);
		boolean isActivated = RcsSettings.getInstance().isServiceActivated();
		Log.d(DTAG, "handleActionMessagesWaitingAtServer - " +
			"SERVICE STARTED: " + isStarted + " ACTIVATED: " + isActivated);
		
		// If service is not started, it can be initialized only when activated.
		// It is up to the service to initialize itself.
		if (!isStarted && isActivated) {
			initializeRegistration(context);
		}
    }
    
    /**
     * Initialize registration without UI interaction. Hub service
     * shall be initialized in service.
     * 
     * @param context Application context
     */
    private void initializeRegistration(Context context) {
		Log.d(DTAG, "initializeRegistration");
		
		// Start Hub RCS service (with request to release wakelock after timeout)
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU on while the RCS service starts.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				DTAG);
		// The timed acquire releases itself after 30 × 1000 = 30000 ms, so no release call is
		// needed here.
		wakeLock.acquire(REGISTRATION_INIT_TIMEOUT_MS);
		ClientApiUtils.startRcsService(context);
    }
}
