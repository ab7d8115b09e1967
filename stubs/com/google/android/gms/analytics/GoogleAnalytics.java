// Stand-in for Google Play services analytics (com.google.android.gms.analytics.GoogleAnalytics), which no
// registry here serves: hands out trackers that accept hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /**
     * @param configResId tracker configuration xml resource
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
