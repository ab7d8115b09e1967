package com.neusoft.mnslib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.neusoft.mnslib.annotation.MNSConfiguration;
import com.neusoft.mnslib.ui.MNSNotificationDisplayer;
import com.neusoft.mnslib.util.ConfigurationChecker;
import com.neusoft.mnslib.util.MNSLog;

import java.lang.annotation.Annotation;

/**
 * <p>
 * Entry point of Neusoft Mobile Notification. Holds the application context and
 * configuration, the alert preferences, and launches notifications.
 * </p>
 */
public class MNSNotifier {
	
	public static final String ACTION_MESSAGE_RECEIVED = "com.neusoft.mns.MESSAGE_RECEIVED";
	public static final String EXTRA_PAYLOAD = "com.neusoft.mns.MESSAGE_PAYLOAD";

    public static final String ACTION_REGISTRATION_COMPLETE = "com.neusoft.mns.REGISTRATION_COMPLETE";
    public static final String EXTRA_REGISTRATION_ID = "com.neusoft.mns.REGISTRATION_ID";
    public static final String EXTRA_REGISTRATION_VALID = "com.neusoft.mns.REGISTRATION_VALID";
    public static final String EXTRA_REGISTRATION_ERROR = "com.neusoft.mns.REGISTRATION_ERROR";
    public static final String EXTRA_REGISTRATION_RETRYING = "com.neusoft.mns.REGISTRATION_RETRYING";
    
        public static final String EXTRA_APP_DATA = "com.neusoft.mns.APP_SPECIFIC_DATA";
    
    public static final String PREF_USERNAME = "mns.username";
    
    public static final String PREF_NOTIFICATION_SOUND = "mns.sound_alert";
    public static final String PREF_NOTIFICATION_VIBRATE = "mns.sound_vibrate";
    public static final String PREF_NOTIFICATION_ALERT_AUTOMATICALLY = "mns.sound.automatic";

    /**
     * Created when the class loads, but mContext stays null until init runs, so every static
     * accessor below depends on init having been called first.
     */
    private static final MNSNotifier SHARED_INSTANCE = new MNSNotifier();
    private static final String LOG_TAG = MNSNotifier.class.getSimpleName();

    private static MNSConfiguration mConfiguration;
    private static MNSConfiguration mConfigProxy;

    /**
     * Set once by init. A non-null value also serves as the "already initialized" marker checked
     * there.
     */
    private Context mContext;
    

    /**
     * @return the shared instance of the MNSNotifier.
     */
    public static MNSNotifier shared() {
        return SHARED_INSTANCE;
    }

    /**
     * Initializes Neusoft Mobile Notification. If the Application class does
     * not have an @MNSConfiguration annotation then an IllegalStateException
     * will be thrown.
     *
     * @param application the Application object.
     */
    public static void init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        if (shared().mContext != null) {
            throw new IllegalStateException("Init called more than once");
        }
        shared().mContext = application.getApplicationContext();
        // This lookup works only because MNSConfiguration has RUNTIME retention. Only the concrete
        // Application subclass is inspected, not its superclasses or other classes.
        mConfiguration = application.getClass().getAnnotation(MNSConfiguration.class);
        if (mConfiguration == null) {
            throw new IllegalStateException("MNS#init called but no MNSConfiguration annotation" +
                "on Application " + application.getPackageName());
        }
        // Runs last, since the check receives both the stored configuration and the context.
        ConfigurationChecker.checkConfiguration(mConfiguration, shared().mContext);
    }
    
    /**
     * Checks to see if the device's current settings are valid for the running of Neusoft Mobile Notification.
     *
     * @return A SettingsError representing what issue is present with the settings outside of Neusoft Mobile Notification
     * (if one exists). Will be SettingsError.ERR_NONE if the settings are acceptable.
     * @throws SecurityException if the correct permissions have not been acquired by Neusoft Mobile Notification
     */
    public static SettingsError checkDeviceSettings() throws SecurityException {
        // Background data is checked first. If it is off, the accounts are never queried.
        ConnectivityManager connMan = (ConnectivityManager)shared().mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        //Check data background settings
        if(connMan.getBackgroundDataSetting()) {
            AccountManager manager = AccountManager.get(shared().mContext);
        
            //Check account info
            Account[] accounts = manager.getAccounts();
            boolean hasGoogleAccount = false;
            // One account of type "com.google" is enough. An empty account list yields
            // ERR_ACCOUNTS_ACCOUNT_MISSING.
            for (Account account : accounts) {
                if ("com.google".equals(account.type)) {
                    hasGoogleAccount = true;
                    break;
                }
            }
            if (!hasGoogleAccount) {
                return SettingsError.ERR_ACCOUNTS_ACCOUNT_MISSING;
            }
        } else {
            return SettingsError.ERR_BACKGROUND_DATA_DISALLOWED;
        }
        return SettingsError.ERR_NONE;
    }

    /**
     * Triggers the builtin alert: vibrates if vibration is on and plays the configured
     * (or default notification) sound if sound is on.
     */
    public static void alert() {
        Context c = getApplicationContext();
        if (isVibrationOn()) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // Values alternate off/on starting with a delay: wait 500 ms, vibrate 500, pause 500,
            // vibrate 500. That gives two 500 ms pulses over 2 s, and repeat index -1 plays the
            // pattern once.
            long[] pattern = new long[] {500, 500, 500, 500};
            v.vibrate(pattern, -1);
        }
        if (isSoundOn()) {
            int resId = getConfig().resNotifSound();
            MediaPlayer player = new MediaPlayer();
            try {
                // 0 is the annotation default and means no sound resource is configured, so the
                // system default notification sound is used.
                if(resId == 0) {
                    Uri dataSource = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    player.setDataSource(c, dataSource);
                } else {
                    AssetFileDescriptor dataSource = c.getResources().openRawResourceFd(resId);
                    // With no descriptor there is no sound, though the vibration above has already
                    // run.
                    if (dataSource == null) {
                        player.release();
                        return;
                    }
                    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    try {
                        player.setDataSource(dataSource.getFileDescriptor(), dataSource.getStartOffset(), dataSource.getLength());
                    } finally {
                        dataSource.close();
                    }
                }
                // Prepares synchronously on the calling thread, which is the UI thread when
                // reached from the launch methods' onPostExecute.
                player.prepare();
                // The player is released when playback completes. Any failure before start is
                // caught and logged below, and the player is released there.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            } catch (Exception e) {
                player.release();
                MNSLog.e(LOG_TAG, "Error with notification sound playback", e);
            }
        }
    }

    /**
     * Tells you if the builtin Sound alert is on.
     *
     * @return true if the builtin Sound alert is being played when new notifications are received.
     */
    public static boolean isSoundOn() {
        // Off until setSoundOn(true) has been stored.
        return MNSNotifier.getMNSSharedPreferences().getBoolean(PREF_NOTIFICATION_SOUND, false);
    }

    /**
     * Sets the action for the builtin sound alert. If this is set to false, the sound alert will
     * never be activated. If this is set to true, the configured sound, or the default
     * notification sound, will be played.
     *
     * @param on true to turn on the builtin sound alert when new notifications are recieved.
     */
    public static void setSoundOn(boolean on) {
        // commit writes synchronously, so the new value is persisted when this returns.
        MNSNotifier.getMNSSharedPreferences().edit().putBoolean(PREF_NOTIFICATION_SOUND, on).commit();
    }

    /**
     * Tells you if the builtin Vibration alert is on.
     *
     * @return true if the builtin Vibration alert is being played when new notifications are received.
     */
    public static boolean isVibrationOn() {
        // Off until setVibrationOn(true) has been stored.
        return MNSNotifier.getMNSSharedPreferences().getBoolean(PREF_NOTIFICATION_VIBRATE, false);
    }

    /**
     * Sets the action for the builtin vibration alert. If this is set to false, the vibration alert will
     * never be activated. If this is set to true, the device vibrates on alert.
     *
     * @param on true to turn on the builtin vibrate alert when new notifications are recieved.
     */
    public static void setVibrationOn(boolean on) {
        MNSNotifier.getMNSSharedPreferences().edit().putBoolean(PREF_NOTIFICATION_VIBRATE, on).commit();
    }

    public static boolean isAutoAlertOn() {
        // Unlike sound and vibration, automatic alerting defaults to on.
        return MNSNotifier.getMNSSharedPreferences().getBoolean(PREF_NOTIFICATION_ALERT_AUTOMATICALLY, true);
    }

    
    public static MNSNotificationIntent getBuiltinNotificationIntent(String gcmPayload, Context context) {
        return MNSNotificationDisplayer.intentFromPayload(gcmPayload, context);
    }

    /**
     * Launches the correct Intent for the given Notification, alerts if configured.
     *
     * @param intent the intent to launch.
     * @param context the current context to launch the Activity or Service.
     * @param isService set to true if this intent should start a Service instead of an Activity.
     */
    public static void launchNotification(final Intent intent, final Context context, final boolean isService) {
        // preLaunch runs off the UI thread because built-in intents may download an image first.
        // The component is started on the UI thread only after that finishes. A null intent throws
        // from the background thread.
        new AsyncTask<Void, Void, Void> () {
			protected Void doInBackground(Void... args){
				MNSNotifier.preLaunch(intent, context);
				return null;
			}
	
			protected void onPostExecute(Void arg){
                // Built-in intents do not alert here; they carry alert_when_done so their handler
                // alerts. Other intents alert right away if automatic alerting is on. Built-in
                // types may only start activities.
                if (intent instanceof MNSNotificationIntent) {
                    if(isService) {
                        throw new IllegalArgumentException("Built-in notification types must not be launched as services!");
                    }
                    intent.putExtra("com.neusoft.mns.alert_when_done", true);
                } else {
                    if (isAutoAlertOn()) {
                        MNSNotifier.alert();
                    }
                }
                if(isService) {
                    context.startService(intent);
                } else {
                    context.startActivity(intent);
                }
			}
		}.execute();
    }

    public static void launchStatusBarNotification(final Intent intent, final Context context, final int iconId, final String ticker, final String title, final String message, final RemoteViews cusNotView, final boolean autoCancel){
		new AsyncTask<Void, Void, Void> () {
			protected Void doInBackground(Void... args){
				MNSNotifier.preLaunch(intent, context);
				return null;
			}
	
			protected void onPostExecute(Void arg){
				// Always alerts, regardless of isAutoAlertOn. Built-in intents are marked so that
				// whatever they open does not alert a second time.
				MNSNotifier.alert();
				if (intent instanceof MNSNotificationIntent) {
                    intent.putExtra("com.neusoft.mns.alert_when_done", false);
    			}

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The timestamp doubles as the PendingIntent request code and the notification id.
				// The int cast keeps the low 32 bits of the milliseconds value, so notifications
				// posted in different milliseconds get distinct ids and do not replace each other.
				long when = System.currentTimeMillis();
			    NotificationCompat.Builder mBuilder; 
			    mBuilder = new NotificationCompat.Builder(context);
		            
				PendingIntent conIntent = PendingIntent.getActivity(context, (int)when, intent, 0);
				
				final Notification notification = mBuilder
		                .setContentIntent(conIntent)
		                .setSmallIcon(iconId)
		                .setTicker(ticker)
		                .setWhen(when)
		                .setAutoCancel(autoCancel)
		                .setContentTitle(title)
		                .setContentText(message)
		                .build();
				
				// A custom view replaces the layout built above. The content intent is set again
				// alongside it.
				if(cusNotView != null){
					notification.contentView = cusNotView;
					notification.contentIntent = conIntent;
				}
				
				notificationManager.notify((int)when, notification);
			}
		}.execute();
	}
    
    /**
     * Built lazily under the class lock. Every method reads mConfiguration at call time, so the
     * proxy reflects whatever init stored. Calls made before init reach a null mConfiguration.
     */
    public static MNSConfiguration getConfig() {
        synchronized (MNSNotifier.class) {
            if (mConfigProxy == null) {
                mConfigProxy = new MNSConfiguration() {

                    public Class<? extends Annotation> annotationType() {
                        return mConfiguration.annotationType();
                    }

                    public int resNotifPopUpTitle() {
                        return mConfiguration.resNotifPopUpTitle();
                    }

                    public String sharedPreferencesName() {
                        return mConfiguration.sharedPreferencesName();
                    }

                    public int sharedPreferencesMode() {
                        return mConfiguration.sharedPreferencesMode();
                    }

                    public int resNotifSound() {
                        return mConfiguration.resNotifSound();
                    }

                    public String serverAddress() {
                        return mConfiguration.serverAddress();
                    }

                    public String senderAccount() {
                        return mConfiguration.senderAccount();
                    }
                    
                    public int logLevel() {
                        return mConfiguration.logLevel();
                    }

                    public String appSecret() {
                        return mConfiguration.appSecret();
                    }
                
                    public ConfigurationChecker.STRICTNESS configCheckStrictness() {
                        return mConfiguration.configCheckStrictness();
                    }
                    
                    public String basePackageName() {
                        return mConfiguration.basePackageName();
                    }
                };
            }
        }
        return mConfigProxy;
    }

    public static SharedPreferences getMNSSharedPreferences() {
        final SharedPreferences returnPrefs;
        // An empty name, which is the annotation default, selects the application's default
        // preferences. Otherwise the named file is opened with the configured mode.
        if (mConfiguration.sharedPreferencesName().length() > 0) {
            returnPrefs = shared().mContext.getSharedPreferences(
                mConfiguration.sharedPreferencesName(),
                mConfiguration.sharedPreferencesMode());
        }
        else {
            returnPrefs = PreferenceManager.getDefaultSharedPreferences(shared().mContext);
        }
        return returnPrefs;
    }
    
    public static Context getApplicationContext() {
        return shared().mContext;
    }
    
    /**
     * Requires a non-null intent. Only built-in intents get their image fetched into the cache.
     */
    private static void preLaunch(Intent intent, Context context) {
        if (intent == null) {
            throw new IllegalArgumentException("No intent provided");
        }
        if (intent instanceof MNSNotificationIntent) {
            MNSNotificationDisplayer.downloadImgToCache(intent, context);
		}
    }
}
