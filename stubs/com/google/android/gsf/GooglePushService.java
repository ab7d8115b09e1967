// Stand-in for Google's push service (C2DM/GCM) that runs on a device in package com.google.android.gsf and is
// defunct: a plain Service answering the intents the push library sends to that package.
// REGISTER (extras "app" = the app's PendingIntent, "sender") is answered with a REGISTRATION broadcast to the app
// (category = its package) carrying "registration_id", or "error" (INVALID_SENDER without a sender, or the error
// set with setRegistrationError, e.g. SERVICE_NOT_AVAILABLE); UNREGISTER is answered with "unregistered".
// deliver(...) is the network side: the MNS server stand-in calls it to push a RECEIVE broadcast with "payload"
// (and "ack") to the app that holds the registration id. Each broadcast goes to the app's receivers that match it
// (action, category, package) as the system resolves them. The tests (testutil/PushHost) route the app's
// startService intents for package com.google.android.gsf to this class, as the device would.
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePushService extends Service {

    public static final String PACKAGE = "com.google.android.gsf";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** registration id -> package of the app that holds it */
    private static final Map<String, String> sRegistrations = new HashMap<String, String>();
    private static Context sContext;
    private static String sRegistrationError;
    private static int sCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sRegistrations) {
            sContext = getApplicationContext();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent app = intent.getParcelableExtra("app");
        // The app is known only by the creator of its PendingIntent; without one nobody can be answered.
        String pkg = (app == null) ? null : app.getCreatorPackage();
        if (pkg == null) {
            return START_NOT_STICKY;
        }
        Intent answer = new Intent(ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg);
        synchronized (sRegistrations) {
            if (ACTION_REGISTER.equals(intent.getAction())) {
                String sender = intent.getStringExtra("sender");
                if (sRegistrationError != null) {
                    answer.putExtra("error", sRegistrationError);
                } else if (sender == null || sender.length() == 0) {
                    answer.putExtra("error", "INVALID_SENDER");
                } else {
                    String id = idOf(pkg);
                    if (id == null) {
                        id = "APA91b-" + pkg + "-" + (++sCounter);
                        sRegistrations.put(id, pkg);
                    }
                    answer.putExtra("registration_id", id);
                }
            } else if (ACTION_UNREGISTER.equals(intent.getAction())) {
                String id;
                while ((id = idOf(pkg)) != null) {
                    sRegistrations.remove(id);
                }
                answer.putExtra("unregistered", pkg);
            } else {
                return START_NOT_STICKY;
            }
        }
        send(this, answer);
        return START_NOT_STICKY;
    }

    /**
     * Sends the broadcast to each receiver of the app that matches it (action, category and package), as the
     * system resolves it, as an explicit broadcast.
     */
    private static void send(Context context, Intent intent) {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            Intent explicit = new Intent(intent);
            explicit.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
            context.sendBroadcast(explicit);
        }
    }

    private static String idOf(String pkg) {
        for (Map.Entry<String, String> e : sRegistrations.entrySet()) {
            if (e.getValue().equals(pkg)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Pushes a message to the app holding the registration id.
     *
     * @return false when the id is not registered (or the service is not running)
     */
    public static boolean deliver(String registrationId, String payload, String ack) {
        final Context context;
        final Intent message;
        synchronized (sRegistrations) {
            String pkg = sRegistrations.get(registrationId);
            if (pkg == null || sContext == null) {
                return false;
            }
            context = sContext;
            message = new Intent(ACTION_RECEIVE).setPackage(pkg).addCategory(pkg);
        }
        message.putExtra("payload", payload);
        if (ack != null) {
            message.putExtra("ack", ack);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                send(context, message);
            }
        });
        return true;
    }

    /**
     * Makes REGISTER answer with this error (null: answer normally).
     */
    public static void setRegistrationError(String error) {
        synchronized (sRegistrations) {
            sRegistrationError = error;
        }
    }

    /**
     * Forgets all registrations and the running instance (a new device).
     */
    public static void reset() {
        synchronized (sRegistrations) {
            sRegistrations.clear();
            sContext = null;
            sRegistrationError = null;
        }
    }
}
