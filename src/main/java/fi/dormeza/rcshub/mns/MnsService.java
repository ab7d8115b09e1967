package fi.dormeza.rcshub.mns;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;
import com.neusoft.mnslib.c2dm.C2DMManager;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.StringUtils;

/**
 * Service class for Mobile notifications.
 * 
 */
public class MnsService extends Service {
    private static final String DTAG = "MnsService";

    /**
     * Time to check if user name can be used to enable receiving of push notifications
     */
    private static final long ENABLE_RECEIVING_CHECK_PERIOD_MS = (10 /* SECONDS */ * 1000);
    
    /**
     * Time to stop service after there is no more actions to be done
     */
	private static final long STOP_SELF_TIMEOUT_MS = (10 /* SECONDS */ * 1000);
    
	/**
	 * Handler for executing code which shall execute at certain times.
	 */
	private Handler mHandler = null;
    
    /**
     * Task for initiating the service.
     */
    private Runnable mAutoEnableReceivingTask = new Runnable() {
		// Polls every 10 s until an IMS user name exists. onDestroy removes any pending run.
		@Override
		public void run() {
			if (isRcsUserNameAvailable()) { // User name can be used to enable receiving of push notifications
				Log.d(DTAG, "mAutoEnableReceivingTask - DO ENABLE");
				handleActionEnableReceiving();
				// stopSelfAfter clears all handler callbacks, so this task is not run again.
				stopSelfAfter(STOP_SELF_TIMEOUT_MS);

			} else { // Check again later until a user name exists
				Log.d(DTAG, "mAutoEnableReceivingTask - NO USER NAME");
				mHandler.postDelayed(this, ENABLE_RECEIVING_CHECK_PERIOD_MS);
			}
		}
    };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(DTAG, "onCreate");
		
		// Init handler to handle delayed actions
		mHandler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
		Log.d(DTAG, "onStartCommand - ACTION: " + action);
		
		if (MnsApi.ACTION_INITIALIZE_SERVICE.equals(action)) {
			handleActionInitializeService();
			
		} else if (MnsApi.ACTION_ENABLE_RECEIVING.equals(action)) {
			handleActionEnableReceiving();
			
		} else if (MnsApi.ACTION_DISABLE_RECEIVING.equals(action)) {
			handleActionDisableReceiving();
			
		} else {
	        Log.d(DTAG, "onStartCommand - UNKNOWN INTENT!");
		}
		
		// If user name is available, stop after short delay
		if (isRcsUserNameAvailable()) {
			stopSelfAfter(STOP_SELF_TIMEOUT_MS);
		}
		
		// Notification service doesn't contain any state information
		return START_NOT_STICKY; 
	}
	
	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		// This removes both a pending stop and the polling task.
		mHandler.removeCallbacksAndMessages(null);
	}
    
    /**
     * Handle initialize service action.
     * 
	 */
    private void handleActionInitializeService() {
        Log.d(DTAG, "handleActionInitializeService");

        // Init notification framework
        initializeNotifiationFramework();
        
        // Polling runs only until the first valid registration. Later starts only set the
        // receiver.
        if (!MnsUtils.isFirstServiceRegistrationCompleted(this)) {
        	Log.d(DTAG, "handleActionInitializeService - FIRST START");
    		
        	// Run auto enable receiving task
            mAutoEnableReceivingTask.run();
        }
    }
    
    /**
     * Handle enable receiving action.
     * 
	 */
    private void handleActionEnableReceiving() {
        Log.d(DTAG, "handleActionEnableReceiving");
        
		String phoneNumber = RcsSettings.getInstance().getUserProfileImsUserName();

		if (StringUtils.isEmpty(phoneNumber)) {
			Log.d(DTAG, "handleActionEnableReceiving - NO USERNAME");

		} else {
			// Name has to be set always before enabling it
			setNotificationServiceUserName(phoneNumber);
			
			// Enabling is skipped when already enabled, but the user name is still rewritten
			// first.
			if (C2DMManager.isEnabled()) {
				Log.d(DTAG, "handleActionEnableReceiving - ALREADY ENABLED");
			} else {
				C2DMManager.enableReceiving();
			}
		}
    }
    
    /**
     * Handle disable receiving action.
     * 
	 */
    private void handleActionDisableReceiving() {
        Log.d(DTAG, "handleActionDisableReceiving");
    	
        if (C2DMManager.isEnabled()) {
        	C2DMManager.disableReceiving();
        	
        } else {
			Log.d(DTAG, "handleActionDisableReceiving - ALREADY DISABLED");
        }
    }
    
    /**
     * Initialize notification framework
     * 
	 */
    private void initializeNotifiationFramework() {
        Log.d(DTAG, "initializeNotifiationFramework");
        
        // Framework shall send notifications to MnsNotificationReceiver instance
    	C2DMManager.shared().setNotificationReceiver(MnsNotificationReceiver.class);
    }
	
	/**
	 * Stops service after no more actions are expected.
	 * 
	 * @param milliSeconds
	 */
	private void stopSelfAfter(long milliSeconds) {
        Log.d(DTAG, "stopSelfAfter: " + milliSeconds);

		// Clearing all callbacks cancels polling and any earlier stop. Each call pushes the stop a
		// full delay later.
		mHandler.removeCallbacksAndMessages(null);

		mHandler.postDelayed(new Runnable() {
			public void run() {
				MnsService.this.stopSelf();
			}
        }, milliSeconds);
	}
    
    /**
     * Check if valid RCS user name is available so that push notifications can be enabled
     * with the user name
     * 
     * @return True if user name exists
     */
    private boolean isRcsUserNameAvailable() {
		boolean isAvailable = !StringUtils.isEmpty(RcsSettings.getInstance().getUserProfileImsUserName());
		Log.d(DTAG, "isRcsUserNameAvailable: " + isAvailable);
		return isAvailable;
    }
    
    /**
     * Store user name to notification service preferences.
	 * 
	 * @param userName Username/phone number used for notifications
	 */
    private void setNotificationServiceUserName(String userName) {
        Log.d(DTAG, "setNotificationServiceUserName: " + userName);
    	
    	SharedPreferences prefs = MNSNotifier.getMNSSharedPreferences();
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("mns.username", userName);
    	// commit() writes synchronously, so the name is stored before receiving is enabled.
    	editor.commit();
    }
}
