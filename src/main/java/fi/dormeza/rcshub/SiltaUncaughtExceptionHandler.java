package fi.dormeza.rcshub;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.utils.Utils;

/**
 * SiltaUncaughtExceptionHandler
 *
 * Implements default "Uncaught Exception Handler" a) Catches out of memory
 * exceptions, Illegal argument e.x UiThread not added to fragment context,
 * b) Restore valid state if exception occurs during IpCall c) Shows report
 * exception dialog to the user
 */
public class SiltaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /** Debug */
    private static final String DTAG = "SiltaUncaughtExceptionHandler";

    /** Application context */
    private Context mAppContext = null;

    /** Default uncaught exception handler */
    private Thread.UncaughtExceptionHandler mSystemExceptionHandler = null;

    /**
     * Constructor
     *
     * @param ctx Application context
     */
    public SiltaUncaughtExceptionHandler(Context ctx) {
        mAppContext = ctx;
        // This saves the default handler current at construction, so construct this before calling
        // setDefaultUncaughtExceptionHandler.
        mSystemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * (non-Javadoc)
     * @see Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread,
     * java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The crash is logged before cleanup, so it is recorded even if cleanup fails.
        Log.d(DTAG, "uncaughtException", ex);
        // Restore audio mode and clear notifications
        try {
            boolean isIpCallActive = false;

            // 0 is the idle IP call state
            if (IpCallCallStateListener.getIpCallState() != 0) {
                isIpCallActive = true;
            }

            if (isIpCallActive) {
                // Restore possible corrupted audio settings, if caused by
                // IpCall
                restoreValidSystemAudioState();
            }
            // Remove all notifications
            removeSiltaNotifications();
        }
        catch (Exception e) {
            Log.e(DTAG, "uncaughtException", e);
        }
        // Catch OutOfMemoryError, IllegalArgumentException,
        // NullPointerException and forward the other exception to system
        // error handler
        if (ex.getClass().equals(OutOfMemoryError.class)
                || ex.getClass().equals(IllegalArgumentException.class)
                || ex.getClass().equals(NullPointerException.class)
                || (ex.getCause() != null
                        && ex.getCause().getClass().equals(NullPointerException.class))) {
            // Only exact classes reach this branch, so subclasses such as NumberFormatException go
            // to the system handler. For a NullPointerException, only the direct cause is checked.
            Log.e(DTAG, "uncaughtException Error Catched By App");
            try {
                // Show the exception dialog if app is in foreground.
                if (Utils.isSiltaAppInForeground(mAppContext)) {
                    showUnexpectedExceptionDialog(ex.getClass().equals(
                            OutOfMemoryError.class) ? true : false);
                }

                // Kill current process and exit, as the exception might
                // have broken something
                android.os.Process.killProcess(android.os.Process.myPid());
                // exit runs only if killProcess returned.
                System.exit(10);
            }
            catch (OutOfMemoryError oome) {
                Log.e(DTAG, "uncaughtException", oome);
                // If showing the dialog itself fails, the original exception goes to the saved
                // system handler.
                mSystemExceptionHandler.uncaughtException(thread, ex);
            }
            catch (Exception e) {
                Log.e(DTAG, "uncaughtException", e);
                mSystemExceptionHandler.uncaughtException(thread, ex);
            }
        }
        else {
            // 1. Exception not OutOfMemoryError, IllegalArgumentException,
            // NullPointerException
            // 2. Exception not cause NullPointerException
            // let the system handler handle it
            mSystemExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Restores valid system audio state e.x. VOIP call has crashed before
     * restoring audio system to GSM call mode. This might cause GSM call in
     * Norm mode
     */
    private void restoreValidSystemAudioState() {
        // Get the current audio mode from system
        Log.d(DTAG, "restoreValidSystemAudioState");
        // The ring stream and microphone are unmuted and the speaker is turned off. The mode
        // follows the cellular call state, so an active call keeps MODE_IN_CALL.
        AudioManager aManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        aManager.setStreamMute(AudioManager.STREAM_RING, false);
        aManager.setMicrophoneMute(false);
        aManager.setSpeakerphoneOn(false);
        if (IpCallCallStateListener.getCsCallState(mAppContext) != TelephonyManager.CALL_STATE_IDLE) {
            aManager.setMode(AudioManager.MODE_IN_CALL);
        }
        else {
            aManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Remove all Silta notifications
     */
    private void removeSiltaNotifications() {
        // Get notication manager
        Log.d(DTAG, "removeSiltaNotifications");
        // cancelAll removes every notification this application posted, not only call
        // notifications.
        NotificationManager nManager = (NotificationManager) mAppContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // All other notifications, cancel all
        nManager.cancelAll();
    }

    /**
     * Send INTENT to UI layer and Show Unhandled exception dialog on foreground
     * if application is active.
     *
     * @param isMemoryError Catched exception OutOfMemoryError
     */
    private void showUnexpectedExceptionDialog(boolean isMemoryError) {

        Intent i = new Intent();
        if (isMemoryError) {
            i.setAction("fi.dormeza.rcshub.SHOW_DIALOG_OUT_OF_MEMORY_ERROR");
        }
        else {
            i.setAction("fi.dormeza.rcshub.SHOW_DIALOG_UNEXCEPTED_EXCEPTION");
        }
        // This flag is needed to start an activity from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mAppContext.getApplicationContext().startActivity(i);
    }
}
