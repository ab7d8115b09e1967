// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker): accepts hits and
// sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * The hit is accepted and dropped: nothing leaves the device.
     */
    public void send(Map<String, String> params) {
    }
}
