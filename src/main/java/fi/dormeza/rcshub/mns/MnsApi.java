package fi.dormeza.rcshub.mns;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.mnslib.MNSNotifier;

import java.util.List;

/**
 * Mobile Notification Service - MNS integration for RCS Hub.
 * 
 */
public class MnsApi {
	private static final String DTAG = "MnsApi";

	/**
	 * Intent action for initializing the service.
	 */
	static final String ACTION_INITIALIZE_SERVICE = "fi.dormeza.rcshub.mns.ACTION_INITIALIZE_SERVICE";
	
	/**
	 * Intent action for enabling receiving of push notifications.
	 */
	static final String ACTION_ENABLE_RECEIVING = "fi.dormeza.rcshub.mns.ACTION_ENABLE_RECEIVING";
	
	/**
	 * Intent action for disabling receiving of push notifications.
	 */
	static final String ACTION_DISABLE_RECEIVING = "fi.dormeza.rcshub.mns.ACTION_DISABLE_RECEIVING";

	/**
	 * Intent action for notifying UI about registration completion.
	 */
	public static final String REGISTRATION_COMPLETE = "fi.dormeza.rcshub.mns.REGISTRATION_COMPLETE";
       
	/**
	 * Registration valid extra data
	 */
	public static final String EXTRA_REGISTRATION_VALID = "fi.dormeza.rcshub.mns.EXTRA_REGISTRATION_VALID";
	
	/**
	 * Registration id extra data
	 */
	public static final String EXTRA_REGISTRATION_ID = "fi.dormeza.rcshub.mns.REGISTRATION_ID";
	
	/**
	 * Registration error extra data
	 */
	public static final String EXTRA_REGISTRATION_ERROR = "fi.dormeza.rcshub.mns.EXTRA_REGISTRATION_ERROR";
	
	/**
	 * Registration retrying extra data
	 */
	public static final String EXTRA_REGISTRATION_RETRYING = "fi.dormeza.rcshub.mns.EXTRA_REGISTRATION_RETRYING";

	/**
	 * Initialize push notifications.
	 * 
	 * @param appContext
	 *            Application context
	 */
	public static void initializePushNotifications(Application appContext) {
		// Application.onCreate runs in every process of the package, so the process check below
		// keeps initialization to one process.
		Log.d(DTAG, "initializePushNotifications");
		
		// Only the client application process handles push notifications
		if ( isCalledInClientProcess(appContext)) {
			// Init mobile notification service
			MNSNotifier.init(appContext);
			
			// Start the service to initialize it
			Intent intent = new Intent(appContext, MnsService.class);
			// All push work is done by MnsService. The calls here only send it intents.
			intent.setAction(ACTION_INITIALIZE_SERVICE);
			appContext.startService(intent);
		}
	}
	
	/**
	 * Enable receiving of push notifications.
	 * 
	 * @param context Application context
	 */
	public static void enableReceivePushNotifications(Context context) {
		Log.d(DTAG, "enableReceivePushNotifications");
		
		// Only the client application process handles push notifications
		if ( isCalledInClientProcess(context)) {
			Intent intent = new Intent(context, MnsService.class);
			intent.setAction(ACTION_ENABLE_RECEIVING);
			context.startService(intent);
		}
	}
	
	/**
	 * Disable receiving of push notifications.
	 * 
	 * @param context Application context
	 */
	public static void disableReceivePushNotifications(Context context) {
		Log.d(DTAG, "disableReceivePushNotifications");
		
		// Only the client application process handles push notifications
		if ( isCalledInClientProcess(context)) {
			Intent intent = new Intent(context, MnsService.class);
			intent.setAction(ACTION_DISABLE_RECEIVING);
			context.startService(intent);
		}
	}

	// Helper method to check if we are running in right Android process.
	private static boolean isCalledInClientProcess(Context context) {

		String processName = getCallingProcessName(context);
		String applicationName = context.getPackageName();
		
		// The default main process is named after the package. Other processes, or a pid not found
		// in the list (null name), give false.
		boolean status = applicationName.equals(processName);
		Log.d(DTAG, "isCalledInClientProcess: " + status);
		return status;
	}

	private static String getCallingProcessName(Context context) {
		int pid = android.os.Process.myPid();
		
		String processName = null;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();

		// A pid is unique, so at most one entry matches.
		for (ActivityManager.RunningAppProcessInfo processInfo : list) {
			if (processInfo.pid == pid) {
				processName = processInfo.processName;
			}
		}
		Log.d(DTAG, "getCallingProcessName: " + processName);
		return processName;
	}
}
