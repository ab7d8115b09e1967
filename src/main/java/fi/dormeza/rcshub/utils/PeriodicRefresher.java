package fi.dormeza.rcshub.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import fi.dormeza.rcshub.platform.AndroidFactory;

/**
 * Calls periodicProcessing every period seconds, on an alarm that wakes the device, until
 * stopTimer is called.
 */
public abstract class PeriodicRefresher {

    /**
     * Counter that gives each refresher its own alarm action.
     */
    private static int sCounter = 0;

    private final String mAction;

    private boolean mTimerStarted = false;

    private int mPeriod = 0;

    private PendingIntent mAlarmIntent = null;

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (PeriodicRefresher.this) {
                if (!mTimerStarted) {
                    return;
                }
                setAlarm();
            }
            periodicProcessing();
        }
    };

    public PeriodicRefresher() {
        synchronized (PeriodicRefresher.class) {
            sCounter++;
            mAction = "fi.dormeza.rcshub.utils.PeriodicRefresher." + getClass().getName() + "." + sCounter;
        }
    }

    /**
     * Starts the timer; the first call of periodicProcessing comes after one period. A period of
     * zero or less does not start it.
     */
    public synchronized void startTimer(int period) {
        if (mTimerStarted || period <= 0) {
            return;
        }
        Context context = AndroidFactory.getApplicationContext();
        mPeriod = period;
        context.registerReceiver(mAlarmReceiver, new IntentFilter(mAction), Context.RECEIVER_NOT_EXPORTED);
        mAlarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(mAction).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        mTimerStarted = true;
        setAlarm();
    }

    public synchronized void stopTimer() {
        if (!mTimerStarted) {
            return;
        }
        mTimerStarted = false;
        Context context = AndroidFactory.getApplicationContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mAlarmIntent);
        context.unregisterReceiver(mAlarmReceiver);
    }

    public synchronized boolean isTimerStarted() {
        return mTimerStarted;
    }

    private void setAlarm() {
        AlarmManager am = (AlarmManager) AndroidFactory.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mPeriod * 1000L, mAlarmIntent);
    }

    /**
     * Called on the main thread each time the period has passed.
     */
    public abstract void periodicProcessing();
}
