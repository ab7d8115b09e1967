package fi.dormeza.rcshub.mns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.neusoft.mnslib.MNSNotifier;

/**
 * Helpers of the push notification glue
 */
public class MnsUtils {

    private static final String PREFS_NAME = "MnsUtils";

    private static final String PREF_FIRST_SERVICE_REGISTRATION_COMPLETED = "firstServiceRegistrationCompleted";

    /**
     * True once the push service has been registered for the first time
     */
    public static boolean isFirstServiceRegistrationCompleted(Context context) {
        return getPreferences(context).getBoolean(PREF_FIRST_SERVICE_REGISTRATION_COMPLETED, false);
    }

    public static void setIsFirstServiceRegistrationCompleted(Context context, boolean completed) {
        getPreferences(context).edit().putBoolean(PREF_FIRST_SERVICE_REGISTRATION_COMPLETED, completed).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Turns the push library's registration intent into the application's one: action
     * MnsApi.REGISTRATION_COMPLETE with the registration id, valid flag, error and retrying flag
     * under MnsApi's extra names.
     */
    public static Intent convertRegistrationIntent(Intent intent) {
        Intent converted = new Intent(MnsApi.REGISTRATION_COMPLETE);
        converted.putExtra(MnsApi.EXTRA_REGISTRATION_ID, intent.getStringExtra(MNSNotifier.EXTRA_REGISTRATION_ID));
        converted.putExtra(MnsApi.EXTRA_REGISTRATION_VALID,
                intent.getBooleanExtra(MNSNotifier.EXTRA_REGISTRATION_VALID, false));
        converted.putExtra(MnsApi.EXTRA_REGISTRATION_ERROR, intent.getStringExtra(MNSNotifier.EXTRA_REGISTRATION_ERROR));
        converted.putExtra(MnsApi.EXTRA_REGISTRATION_RETRYING,
                intent.getBooleanExtra(MNSNotifier.EXTRA_REGISTRATION_RETRYING, false));
        return converted;
    }

    /**
     * Sets the push notifications' sound and vibration from the ringer mode: normal gives sound
     * and vibration, vibrate gives vibration only, silent neither.
     */
    public static void configureSoundAndVibrateSettings(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        MNSNotifier.setSoundOn(ringerMode == AudioManager.RINGER_MODE_NORMAL);
        MNSNotifier.setVibrationOn(ringerMode != AudioManager.RINGER_MODE_SILENT);
    }
}
