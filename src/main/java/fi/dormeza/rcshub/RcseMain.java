package fi.dormeza.rcshub;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.neusoft.mnslib.annotation.MNSConfiguration;

import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.mns.MnsApi;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Custom Application class for setting global state and accessing resources
 * application wide like Context from static method.
 */

@MNSConfiguration(senderAccount = Config.GCMPROJECTNUMBER,
    logLevel = com.neusoft.mnslib.util.MNSLog.LOG_LEVEL_VERBOSE,
    serverAddress = Config.VILKESERVERADDRESS,
    appSecret = Config.VILKEAPPSECRET,
    basePackageName = "fi.dormeza.rcshub",
    resNotifPopUpTitle = R.string.mns_notif_popup_title)
public class RcseMain extends Application {

    private static boolean mIsCustomFontInstalled = false;

    // ++ google analytics
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     * Trackers are stored in the Application object so that they are created
     * only once per application instance.
     */
    public enum TrackerName{ APP_TRACKER, GLOBAL_TRACKER,
                            ECOMMERCE_TRACKER
                          }
    /**
     * When this is empty, getTracker falls back to the XML tracker, and only for APP_TRACKER.
     */
    private static String TRACKING_ID = "";

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    // -- google analytics

    private SiltaUncaughtExceptionHandler mExceptionHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A missing fonts folder or file leaves the default fonts, and isCustomFontInstalled
            // stays false.
            if (Arrays.asList(getAssets().list("fonts")).contains("font_regular.ttf")) {
                mIsCustomFontInstalled = true;
                CalligraphyConfig.initDefault("fonts/font_regular.ttf", R.attr.fontPath);
            }
        } catch (java.io.IOException e) {
            // No custom fonts available
        }

        // Save Application Context
        final Context appContext = getApplicationContext();

        AndroidFactory.setApplicationContext(appContext);
        RcsSettings.createInstance(appContext);
        // Create database in all cases (for application upgrade)
        RichMessaging.createInstance(appContext);
        PhoneUtils.initialize(appContext);
        // Restart phone contact service
        Intent PhoneContactsServiceIntent = new Intent(
            getApplicationContext(),
            ContactListService.class);
        // Stopping before starting makes the contact service begin fresh on each process start.
        stopService(PhoneContactsServiceIntent);
        startService(PhoneContactsServiceIntent);

        // Initialise Push Notifications
         MnsApi.initializePushNotifications(this);

        // Uncaught exception handler
        mExceptionHandler = new SiltaUncaughtExceptionHandler(this);
        // The handler is constructed before it is installed, so it saves the previous default
        // handler rather than itself. Reversing these steps would make it forward to itself.
        Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
    };

    public static boolean isCustomFontInstalled() {
        return mIsCustomFontInstalled;
    }

    // ++ google analytics
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // mTrackers is a plain HashMap, guarded by the synchronized method. A name that got no
        // tracker, or whose creation threw, is retried on the next call, and get returns null
        // meanwhile.
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = null;
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                if(TRACKING_ID.length() > 0) {
                    // Initalize Google Analytics
                    GoogleAnalytics.getInstance(this).getLogger()
                        .setLogLevel(Logger.LogLevel.VERBOSE);

                    tracker = analytics.newTracker(TRACKING_ID);
                    tracker.enableAutoActivityTracking(true);
                    tracker.enableExceptionReporting(true);
                    // A sample rate of 100 sends all hits.
                    tracker.setSampleRate(100d);
                    tracker.setSessionTimeout(-1);
                    mTrackers.put(trackerId, tracker);
                } else {
                    if (trackerId == TrackerName.APP_TRACKER) {
                        tracker = analytics.newTracker(R.xml.app_tracker);
                    }

                    if (tracker != null)
                        mTrackers.put(trackerId, tracker);
                }
            } catch (Exception e) {
                // Tracker stays unavailable
            }
        }

        return mTrackers.get(trackerId);
    }
    // -- google analytics
}
