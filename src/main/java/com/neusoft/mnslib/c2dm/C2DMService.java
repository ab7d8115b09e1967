package com.neusoft.mnslib.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.neusoft.mnslib.MNSNotifier;
import com.neusoft.mnslib.ui.MNSNotificationDisplayer;
import com.neusoft.mnslib.util.HttpUtilities;
import com.neusoft.mnslib.util.MNSLog;

/**
 * Service component responsible for establishing and maintaining a C2DM session.
 * Since this is an {@link IntentService}, it is started on demand via
 * intents.
 */
public class C2DMService extends IntentService {
	
	// Used for debugging
	private static final String LOG_TAG = C2DMService.class.getSimpleName();
	
	// Intent extras and error codes
	private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ACK = "ack";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_PAYLOAD = "payload";
	private static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	
	// Intent actions and extras used by the C2DM library
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	private static final String EXTRA_SENDER = "sender";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	
	// Intent actions that can be sent to this service
	/**
	 * If the IntentService is not running, it will be started and the C2DM session
	 * will be established. Otherwise, this intent is ignored.
	 */
	static final String ACTION_START = "com.neusoft.mns.c2dm.START";
	/**
	 * If the IntentService is running, it will be shut down and the C2DM session
	 * in turn terminated. If the IntentService is not running, this intent is ignored.
	 */
	static final String ACTION_STOP = "com.neusoft.mns.c2dm.STOP";
	/**
	 * Stops an automatic retry (in the case the C2DM servers are unavailable). Note
	 * that if the service is not manually restarted via starting with the
	 * {@link #ACTION_START} intent, it will never restart itself.
	 */
	static final String ACTION_CANCEL = "com.neusoft.mns.c2dm.CANCEL";
	
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String WAKELOCK_KEY = "MNS_C2DM";
	
	private static PowerManager.WakeLock mWakeLock;
	private boolean mStarted = false;
	
	/**
	 * We require Android 2.2+.
	 */
	private final static int MIN_AC2DM_VERSION = 8;
	
	public C2DMService() {
		// The name passed to IntentService names its worker thread; here it is the configured
		// sender account.
		super(MNSNotifier.getConfig().senderAccount());
	}
	
	// Unused
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		MNSLog.d(LOG_TAG, "Stopping MNS Service");
		teardownService();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Dispatches on the action. An action that matches no branch is ignored, but the wake lock
		// is still released below.
		if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
			handleRegistration(intent);
		} else if (intent.getAction().equals(C2DM_INTENT)) {
			onMessage(intent);
		} else if (intent.getAction().equals(C2DM_RETRY)) {
			register(C2DMPrefsContainer.getBackoff());
		} else if (intent.getAction().equals(ACTION_START)) {
			setupService();
		} else if (intent.getAction().equals(ACTION_STOP)) {
			if(mStarted) {
				stopSelf();
			}
		} else if (intent.getAction().equals(ACTION_CANCEL)) {
			cancelRetry();
		}
		
		// Releases the wake lock taken in runIntentInService once this intent is handled. The
		// download and ID-sender threads started from here may still be running after the release.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
	
	/**
	 * The flag makes repeated ACTION_START intents a no-op until onDestroy clears it.
	 */
	private synchronized void setupService() {
		if (!mStarted) {
			mStarted = true;
			
			init();
		}
	}
	
	private void teardownService() {
		mStarted = false;
	}
	
	/**
	 * Inits the service.
	 */
	private static void init() {
		MNSLog.i(LOG_TAG, "Initializing C2DM Service...");
		
		/*
		 * Without C2DM we don't need to do anything. Log it and
		 * be on our way.
		 */
		if (Build.VERSION.SDK_INT < MIN_AC2DM_VERSION) {
			MNSLog.e(LOG_TAG, "C2DM not supported in API level " + Build.VERSION.SDK_INT);
			C2DMManager.shared().registrationFailed(ERR_PHONE_REGISTRATION_ERROR, false);
		} else {
			// Every fresh start resets the retry backoff to 10000 ms before any registration
			// attempt.
			C2DMPrefsContainer.setBackoff(10000);
			
			// An empty stored ID means not registered. A stored ID is reused without asking C2DM
			// again.
			if (C2DMPrefsContainer.getRegistrationId().length() <= 0) {
				register(0);
			} else {
				MNSLog.i(LOG_TAG, "Using pre-existing registration ID: " + C2DMPrefsContainer.getRegistrationId());
				
				C2DMManager.shared().registrationComplete(true);
			}
		}
	}
	
	private void onMessage(Intent intent) {
		MNSLog.i(LOG_TAG, "Msg received!");
		
		String payload = intent.getExtras().getString(EXTRA_PAYLOAD);
		if (payload == null) {
			MNSLog.i(LOG_TAG, "No payload found!");
		} else {
			String ack = intent.getExtras().getString(EXTRA_ACK);
			
			MNSLog.i(LOG_TAG, "Payload: " + payload);
			MNSLog.i(LOG_TAG, "ACK: " + ack);
			
			// Attempt to parse the payload for a download URL
			final String url = MNSNotificationDisplayer.getFetchablePayloadContent(payload);
			
			// With no fetchable URL, the payload is delivered as-is with its ACK. Otherwise the
			// real content is fetched on a background thread and delivered through mMsgHandler
			// without an ACK.
			if (url == null) {
				// Notify C2DM manager immediately
				C2DMManager.shared().messageReceived(payload, ack);
			} else {
				// Download actual payload from server
				
				MNSLog.i(LOG_TAG, "Downloading actual payload from server");
				
				Runnable downloader = new Runnable() {
					@Override
					public void run() {
						Message msg = mMsgHandler.obtainMessage(MSG_DOWNLOAD_CONTENT);
						Bundle b = new Bundle();
						// this try-catch block traps nearly all server-side exceptions
						// by encapsulating into an exception into a string (without ever
						// triggering a rethrow)
						try {
							// strip leading slash
							String parsedUrl = url;
							// Only one leading slash is removed: "/msg/7" becomes "msg/7".
							if (url.startsWith("/")) {
								parsedUrl = url.substring(1);
							}
							
							String content = HttpUtilities.fetchPayload(parsedUrl,
									C2DMPrefsContainer.getRegistrationId());
							b.putString(MSG_DOWNLOADED_CONTENT, content);
						} catch (Exception e) {
							b.putString(MSG_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
						}
						msg.setData(b);
						mMsgHandler.sendMessage(msg);
					}
				};
				Thread thread = new Thread(null, downloader);
				thread.start();
			}
		}
	}
	
	void onRegistered(String registrationId) {
		sendRegistrationId(registrationId);
	}
	
	void onUnregistered() {
		// The handler reads the empty string as "unregistered" and clears the stored ID.
		sendRegistrationId("");
	}
	
	private static void onError(String errorMsg) {
		MNSLog.e(LOG_TAG, "Registration failed: " + errorMsg);
		
		// Clearing the ID makes the next init request a new registration.
		C2DMPrefsContainer.clearRegistrationId();
	}
	
	/**
	 * The network call runs on its own thread. Its result is posted to mMsgHandler, which stores
	 * the ID and notifies the manager on the handler's thread.
	 */
	private void sendRegistrationId(final String id) {
		Runnable idSender = new Runnable() {
			@Override
			public void run() {
				// Send the ID together with the MNS username of the current device
				String uname = MNSNotifier.getMNSSharedPreferences().getString(
						"mns.username", "");
				Message msg = mMsgHandler.obtainMessage(MSG_SEND_REGISTRATION_ID);
				Bundle b = new Bundle();
				try {
					HttpUtilities.sendRegistrationId(id, uname);
					b.putString(MSG_ID, id);
				} catch (Exception e) {
					b.putString(MSG_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
				}
				msg.setData(b);
				mMsgHandler.sendMessage(msg);
			}
		};
		Thread thread = new Thread(null, idSender);
		thread.start();
	}
	
	private void cancelRetry() {
		Context context = MNSNotifier.getApplicationContext();
		
		Intent retryIntent = new Intent(C2DM_RETRY);
		PendingIntent retryPendingIntent = PendingIntent
				.getBroadcast(context,
						0 /* requestCode */, retryIntent, 0 /* flags */);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(retryPendingIntent);
	}
	
	private void handleRegistration(final Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
		
		MNSLog.i(LOG_TAG, "handling registration: registrationId = " + registrationId
				+ ", error = " + error + ", removed = " + removed);
		
		// Precedence is fixed: the unregistered extra wins over an error, and an error wins over a
		// registration ID.
		if (removed != null) {
			// Remember we are unregistered
			onUnregistered();
			
			// Reset backoff
			C2DMPrefsContainer.setBackoff(10000);
		} else if (error != null) {
			// We are not registered, can try again
			
			// Send out the error description and notify the C2DM manager
			Message msg = mMsgHandler.obtainMessage(MSG_SEND_REGISTRATION_ID);
			Bundle b = new Bundle();
			b.putString(MSG_ERROR, error);
			// we retry on timeout, so call the manager with a flag indicating this fact
			b.putBoolean(MSG_RETRYING, ERR_SERVICE_NOT_AVAILABLE.equals(error));
			msg.setData(b);
			mMsgHandler.sendMessage(msg);
			
			// Only retry when the service is not available
			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				long backoffTime = C2DMPrefsContainer.getBackoff();
				MNSLog.d(LOG_TAG, "Registration retry in " + backoffTime + " ms");
				
				Context context = MNSNotifier.getApplicationContext();
				
				// Same action, request code 0 and flags 0 as in cancelRetry, so the PendingIntents
				// match and cancelRetry can cancel this alarm.
				Intent retryIntent = new Intent(C2DM_RETRY);
				PendingIntent retryPendingIntent = PendingIntent
						.getBroadcast(context,
								0 /* requestCode */, retryIntent, 0 /* flags */);
				
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME does not wake the device; the retry fires at the first wake
				// after the delay.
				am.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + backoffTime,
						retryPendingIntent);
				
				// Next retry should wait longer.
				backoffTime *= 2;
				C2DMPrefsContainer.setBackoff(backoffTime);
			} else {
				C2DMPrefsContainer.setBackoff(10000);
			}
		} else {
			// Registered, go with it.
			// Tell the C2DM manager and store the registration ID
			onRegistered(registrationId);
			
			// Reset backoff
			C2DMPrefsContainer.setBackoff(10000);
		}
	}
	
	/**
	 * Initiate c2d messaging registration for the current application
	 */
	static void register(long backoff) {
		Context context = MNSNotifier.getApplicationContext();
		
		Intent regIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		// Directs the request to the Google services framework package rather than to any matching
		// service.
		regIntent.setPackage(GSF_PACKAGE);
		// The "app" extra carries a PendingIntent that identifies this application to the
		// registration service.
		regIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // no-op intent
		regIntent.putExtra(EXTRA_SENDER, MNSNotifier.getConfig().senderAccount());
		context.startService(regIntent);
	}
	
	/**
	 * Initiate c2d messaging unregistration for the current application.
	 */
	static void unregister(long backoff) {
		Context context = MNSNotifier.getApplicationContext();
		
		Intent unregIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		unregIntent.setPackage(GSF_PACKAGE);
		unregIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // no-op intent
		context.startService(unregIntent);
	}
	
	/**
	 * This is a service helper method. It should only be called by the C2DM Receiver
	 * 
	 * @param intent
	 *            The intent passed from the C2DM BroadcastReceiver to be handled
	 */
	static void runIntentInService(Context context, Intent intent) {
		// The class lock guards lazy creation of the shared wake lock. It is acquired before
		// startService so the device stays awake until onHandleIntent releases it.
		synchronized (C2DMService.class) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						WAKELOCK_KEY);
			}
			
			mWakeLock.acquire();
		}
		
		String receiverClass = C2DMService.class.getName();
		// Reroutes the received broadcast intent to this service, keeping its action and extras.
		intent.setClassName(context, receiverClass);
		context.startService(intent);
	}
	
	// constants for handler messages
	private final static int MSG_SEND_REGISTRATION_ID = 0;
	private final static int MSG_DOWNLOAD_CONTENT = 1;
	private final static String MSG_ID = "id";
	private final static String MSG_ERROR = "error";
	private final static String MSG_RETRYING = "retry";
	private final static String MSG_DOWNLOADED_CONTENT = "content";
	
	/**
	 * Created without a Looper, this Handler binds to the thread that constructs the service, so
	 * worker-thread results are processed there.
	 */
	private final Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SEND_REGISTRATION_ID) {
				String id = msg.getData().getString(MSG_ID);
				String error = msg.getData().getString(MSG_ERROR);
				
				if (error != null) {
					onError(error);
					boolean retrying = msg.getData().getBoolean(MSG_RETRYING);
					C2DMManager.shared().registrationFailed(error, retrying);
				} else {
					// An empty ID comes only from onUnregistered.
					if ("".equals(id)) {
						// device has been unregistered - that means we can
						// clear out our preferences
						C2DMPrefsContainer.clearRegistrationId();
						
						C2DMManager.shared().registrationComplete(false);
					} else {
						C2DMPrefsContainer.setRegistrationId(id);
						
						C2DMManager.shared().registrationComplete(true);
					}
				}
			} else if (msg.what == MSG_DOWNLOAD_CONTENT) {
				String content = msg.getData().getString(MSG_DOWNLOADED_CONTENT);
				String error = msg.getData().getString(MSG_ERROR);
				
				if (error == null) {
					// null second parameter, since this payload does not have a separate ACK
					C2DMManager.shared().messageReceived(content, null);
				} else {
					MNSLog.e(LOG_TAG, "Failed to download payload content from server: "
							+ error);
				}
			}
		}
	};
}
