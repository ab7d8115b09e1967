// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Logger): keeps the log level.
package com.google.android.gms.analytics;

public class Logger {

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    private int mLogLevel;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
