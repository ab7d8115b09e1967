package com.neusoft.mnslib.c2dm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.neusoft.mnslib.ImproperlyConfiguredException;
import com.neusoft.mnslib.MNSNotifier;
import com.neusoft.mnslib.ui.MNSNotificationDisplayer;
import com.neusoft.mnslib.util.HttpUtilities;
import com.neusoft.mnslib.util.MNSLog;

/**
 * A C2DM Message handling class. This file contains any methods needed to
 * handle messages, and automatically sends messages to the correct message
 * receivers.
 *
 */
public class C2DMManager {

    private static final String LOG_TAG = C2DMManager.class.getSimpleName();
    /**
     * Built when the class loads. Its constructor initializes the preferences container from
     * MNSNotifier's context, so MNSNotifier.init must have run before this class is first used.
     * The container throws if initialized twice, and only this constructor initializes it.
     */
    private static final C2DMManager SHARED = new C2DMManager();
    private AppDataIntentWrapper mAppDataHandler;

    private Class<? extends BroadcastReceiver> mReceiver;

    /**
     * @return the C2DM shared instance.
     */
    public static C2DMManager shared() {
        return SHARED;
    }

    private C2DMManager() {
        C2DMPrefsContainer.init(MNSNotifier.getApplicationContext());
    }

    /**
     * start, stop and cancel each send an action intent to C2DMService through startService. The
     * service acts on the action.
     */
    private static void startService() {
        MNSLog.d(LOG_TAG, "C2DM manager starting service");
        Context context = MNSNotifier.getApplicationContext();
        Intent start = new Intent(context, C2DMService.class);
        start.setAction("com.neusoft.mns.c2dm.START");
        context.startService(start);
    }

    private static void stopService() {
        MNSLog.d(LOG_TAG, "C2DM manager stopping service");
        Context context = MNSNotifier.getApplicationContext();
        Intent start = new Intent(context, C2DMService.class);
        start.setAction("com.neusoft.mns.c2dm.STOP");
        context.startService(start);
    }

    private static void cancelService() {
        MNSLog.d(LOG_TAG, "C2DM manager canceling service");
        Context context = MNSNotifier.getApplicationContext();
        Intent start = new Intent(context, C2DMService.class);
        start.setAction("com.neusoft.mns.c2dm.CANCEL");
        context.startService(start);
    }

    /**
     * Enables C2DM
     */
    public static void enableReceiving() {
        startService();
    }

    /**
     * Disables C2DM
     */
    public static void disableReceiving() {
        // Order: cancel current work, unregister, then stop the service.
        C2DMManager.cancel();
        C2DMService.unregister(0L);
        C2DMManager.stopService();
    }

    /**
     * Cancels current C2DM Service
     */
    public static void cancel() {
        cancelService();
    }

    /**
     * @return true if a registration id is stored.
     */
    public static boolean isEnabled() {
        // A stored id of "" means not registered. Clearing the id therefore disables receiving.
        return !C2DMManager.getRegistrationId().equals("");
    }

    /**
     * @return the current Registration ID for this device.
     */
    public static String getRegistrationId() {
        return C2DMPrefsContainer.getRegistrationId();
    }

    /**
     * Sets the notification receiver object for default notifications.
     * @param receiver The receiver for basic notifications
     */
    public void setNotificationReceiver(Class<? extends BroadcastReceiver> receiver) {
        
        // The receiver is looked up by the application's package name and the class's canonical
        // name, so it must be declared in the manifest. If it is not, mReceiver keeps its previous
        // value and ImproperlyConfiguredException is thrown.
        ComponentName cn = new ComponentName(MNSNotifier.getApplicationContext().getPackageName(),
                receiver.getCanonicalName());
        
        try {
            MNSNotifier.getApplicationContext().getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            MNSLog.e(LOG_TAG, "The receiver " + receiver.getCanonicalName()
                  + " is not declared in the manifest.");
            throw new ImproperlyConfiguredException("Receiver " + receiver.getCanonicalName()
                  +" not declared in application manifest");
         
        }
        mReceiver = receiver;
    }

    /**
     * @return the Notification Receiver for C2DM
     */
    public Class<?> getNotificationReceiver() {
        return mReceiver;
    }

    /**
     * Sets a receiver intent for app-specific data on the C2DMessage.
     * @param intent The intent to launch when the data is available
     * @param isService Whether the receiver is a service or an activity
     */
    public void setAppSpecificDataHandler(Intent intent, boolean isService)  {
        // Replaces any earlier handler; only one is kept.
        mAppDataHandler = new AppDataIntentWrapper(intent, isService);
    }

    /**
     * Handles app-specific data.
     * @param context The current runnning context
     * @param appData The app-specific data to pass to the intent
     */
    public void handleAppSpecificData(Context context, String appData) {
        // Without a handler, app-specific data is dropped. The same stored Intent is reused, so
        // each call overwrites the previous EXTRA_APP_DATA.
        if(mAppDataHandler != null) {
            Intent appIntent = mAppDataHandler.getIntent();
            appIntent.putExtra(MNSNotifier.EXTRA_APP_DATA, appData);

            if(mAppDataHandler.isService()) {
                context.startService(appIntent);
            } else {
                context.startActivity(appIntent);
            }
        }
    }

    /**
     * Used to broadcast C2DM messages back to the Notification Receiver
     * @param messageString - The message
     * @param receiptId - The receipt URL for this message.  If not null, a
     *        receipt is sent back.
     */
    void messageReceived(String messageString, String receiptId) {
        // A message that arrives with no stored registration id is not delivered and triggers a
        // silent disable.
        if (!isEnabled()) {
            disableSilently();
            return;
        }

        Context notificationReceiver = MNSNotifier.getApplicationContext();
        Class<?> notificationReceiverCls = C2DMManager.shared().getNotificationReceiver();

        // With no receiver set, the message is dropped and no receipt is sent.
        if (notificationReceiverCls == null) {
            return;
        }

        Intent broadcastIntent = new Intent(MNSNotifier.ACTION_MESSAGE_RECEIVED);
        broadcastIntent.setClass(MNSNotifier.getApplicationContext(), notificationReceiverCls);

        // A null result means the raw message is forwarded unchanged.
        String customized = MNSNotificationDisplayer.getCustomPayloadContent(messageString);

        if (customized == null) {
            broadcastIntent.putExtra(MNSNotifier.EXTRA_PAYLOAD, messageString);
        }
        else {
            broadcastIntent.putExtra(MNSNotifier.EXTRA_PAYLOAD, customized);
        }

        notificationReceiver.sendBroadcast(broadcastIntent);
        // The receipt is sent only after the broadcast has been issued.
        if (receiptId != null) {
            sendAck(receiptId);
        }
    }

    /**
     * Used to broadcast C2DM registration failures back to the Notification Receiver
     * @param reason - The reason why C2DM failed.
     * @param isFutile - Passed on as the registration retrying flag
     */
    void registrationFailed(String reason, boolean isFutile) {
        // The silent flag hides exactly one failure callback and is cleared here.
        if (C2DMPrefsContainer.getSilentUnregistration()) {
            C2DMPrefsContainer.setSilentUnregistration(false);
            return;
        }

        Context notificationReceiver = MNSNotifier.getApplicationContext();
        Class<?> notificationReceiverCls = C2DMManager.shared().getNotificationReceiver();

        if (notificationReceiverCls == null) {
            return;
        }

        Intent broadcastIntent = new Intent(MNSNotifier.ACTION_REGISTRATION_COMPLETE);
        broadcastIntent.setClass(MNSNotifier.getApplicationContext(), notificationReceiverCls);
        
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_ID,
            C2DMPrefsContainer.getRegistrationId());
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_VALID, false);
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_ERROR, reason);
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_RETRYING, isFutile);
        notificationReceiver.sendBroadcast(broadcastIntent);

    }

    /**
     * Used to broadcast C2DM registration completion back to the Notification Receiver
     * @param isValid - Whether the outcome of the operation was valid or invalid
     */
    void registrationComplete(boolean isValid) {
        // The silent flag suppresses only invalid outcomes. A valid completion is still broadcast
        // and leaves the flag set.
        if (C2DMPrefsContainer.getSilentUnregistration() && !isValid) {
                C2DMPrefsContainer.setSilentUnregistration(false);
                return;
        }

        Context notificationReceiver = MNSNotifier.getApplicationContext();
        Class<?> notificationReceiverCls = C2DMManager.shared().getNotificationReceiver();

        if (notificationReceiverCls == null) {
            return;
        }

        Intent broadcastIntent = new Intent(MNSNotifier.ACTION_REGISTRATION_COMPLETE);
        broadcastIntent.setClass(notificationReceiver, notificationReceiverCls);
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_ID,
            C2DMPrefsContainer.getRegistrationId());
        broadcastIntent.putExtra(MNSNotifier.EXTRA_REGISTRATION_VALID, isValid);

        notificationReceiver.sendBroadcast(broadcastIntent);

    }

    /**
     * Disables C2DM without notifying the receiver about the unregistration.
     */
    static void disableSilently() {
        // The flag is set before disabling so that the callbacks caused by the unregistration
        // already see it.
        C2DMPrefsContainer.setSilentUnregistration(true);
        C2DMManager.disableReceiving();
    }

    /**
     * Used to send the acknowledgement for messages successfully received.
     * @param receiptId The receipt URL being requested.
     */
    private void sendAck(String receiptId) {
        // A leading slash is stripped, e.g. "/r/42" becomes "r/42".
        String cleanedReceiptUrl = receiptId.startsWith("/") ? receiptId.substring(1) : receiptId;
        new AsyncTask<Void, Void, Void> () {

            // The network call runs off the UI thread. The registration id is read at send time,
            // not when the message arrived.
            protected Void doInBackground(Void... arg0) {
                HttpUtilities.sendReceipt(cleanedReceiptUrl,
                    C2DMPrefsContainer.getRegistrationId());
                return null;
            }


        }.execute();

    }

        
    private static class AppDataIntentWrapper {
        private Intent mIntent;
        private boolean mIsService;

        AppDataIntentWrapper(Intent intent, boolean isService) {
            mIntent = intent;
            mIsService = isService;
        }

        boolean isService() {
            return mIsService;
        }

        Intent getIntent() {
            return mIntent;
        }
    }

}
