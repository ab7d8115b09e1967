/*
 * Keeps an ongoing notification posted while this started, unbound service is alive. Each start
 * command that carries an intent posts the notification under a fixed ID. Destroying the service
 * cancels that same ID.
 */
package fi.dormeza.rcshub.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.dormeza.rcshub.R;

public class VoWiFiNotificationService extends Service {


    private final static String DTAG = "VoWiFiNotificationService";

    /**
     * Fixed notification ID shared by notify and cancel, so both calls must use this value.
     */
    private int mId = 20112015;

    NotificationManager mNotificationManager = null;

    NotificationCompat.Builder mNotificationBuilder = null;


    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(DTAG, "onStart");

    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        // Cancelling with the ID used in notify removes the ongoing notification, which the user
        // cannot swipe away.
        mNotificationManager.cancel(mId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");

        // A null intent is skipped, so no notification is posted for it.
        if (intent != null) {
            createStartLoggingNotification();
        }

        // START_NOT_STICKY means the system does not restart the service on its own if the process
        // is killed.
        return START_NOT_STICKY;
    }


    private void createStartLoggingNotification() {
        Log.d(DTAG, "createStartLoggingNotification");

        Intent intent = new Intent(this, VoWiFiNotificationService.class);
        // The tap target is this same service. Tapping sends a new start command with a non-null
        // intent, which posts the notification again. FLAG_ONE_SHOT lets this PendingIntent be
        // sent only once.
        PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.vowifi_notification_wifi_calls_enabled))
                .setContentText("")
                .setSmallIcon(R.drawable.ic_stat_notification_vowifi_call_active)
                .setContentIntent(pIntent)
                .setOngoing(true)
                .setAutoCancel(false);

        mNotificationManager.notify(mId, mNotificationBuilder.build());
    }


}
