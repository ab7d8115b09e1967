package fi.dormeza.rcshub.platform;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. RcseMain sets it at
 * process start, before anything reads it.
 */
public class AndroidFactory {

    private static Context mApplicationContext = null;

    public static void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    public static Context getApplicationContext() {
        return mApplicationContext;
    }
}
