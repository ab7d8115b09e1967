package fi.dormeza.rcshub.utils.logger;

import android.util.Log;

/**
 * Logger writing to logcat under the simple name of the class it was made for.
 */
public class Logger {

    /**
     * Logging is on for all loggers.
     */
    private static boolean sActivated = true;

    private final String mTag;

    protected Logger(String tag) {
        int i = (tag != null) ? tag.lastIndexOf('.') : -1;
        mTag = (i >= 0) ? tag.substring(i + 1) : tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public boolean isActivated() {
        return sActivated;
    }

    public void debug(String message) {
        Log.d(mTag, message);
    }

    public void info(String message) {
        Log.i(mTag, message);
    }

    public void error(String message) {
        Log.e(mTag, message);
    }

    public void error(String message, Throwable error) {
        Log.e(mTag, message, error);
    }

    /**
     * Logs the exception with its stack trace and prints the trace to the error stream too.
     */
    public void printErrorToLoggerAndLogCat(Exception e) {
        Log.e(mTag, String.valueOf(e.getMessage()), e);
        e.printStackTrace();
    }
}
