package com.neusoft.mnslib.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper for C2DM Shared Preferences. Provides much simpler access to pull
 * Shared Preferences.
 */
class C2DMPrefsContainer {
    /**
     * 10000 ms = 10 s, returned by getBackoff when no backoff is stored.
     */
    final static long DEFAULT_BACKOFF = 10000L;
    private final static C2DMPrefsContainer SHARED = new C2DMPrefsContainer();
    /**
     * A private file of its own, separate from the preferences chosen through MNSConfiguration.
     */
    private static final String C2DM_SHARED_PREFS = "com.neusoft.mns.c2dm";

    private SharedPreferences mPrefs;

    /**
     * Initializes the container.
     * @param context Running context, which is used to pull the SharedPreferences
     */
    static void init(Context context) {
        // Init is allowed only once. Every accessor dereferences mPrefs, so a call made before
        // init throws.
        if (C2DMPrefsContainer.shared().mPrefs != null) {
            throw new IllegalStateException("Init called more than once");
        }
        shared().mPrefs = context.getSharedPreferences(C2DM_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the shared instance of the class
     */
    static C2DMPrefsContainer shared() {
        return SHARED;
    }

    /**
     * @return the current registration id.
     */
    static String getRegistrationId() {
        return shared().mPrefs.getString("registration_id", "");
    }

    /**
     * Sets the current registration id.
     * @param regId The registration id to set.
     */
    static void setRegistrationId(String regId) {
        final SharedPreferences.Editor editor = shared().mPrefs.edit();
        editor.putString("registration_id", regId);
        // The change time is recorded on every write, including when the id is cleared.
        editor.putLong("last_registration_change", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Resets the current registration id to "".
     */
    static void clearRegistrationId() {
        // "" is the value C2DMManager.isEnabled treats as not registered.
        setRegistrationId("");
    }

    /**
     * @return whether the unregistration should fail silently.
     */
    static boolean getSilentUnregistration() {
        return shared().mPrefs.getBoolean("silent_unreg", false);
    }

    /**
     * Sets the unregistration status of the current connection..
     * @param silent whether the unregistration should fail silently.
     */
    static void setSilentUnregistration(boolean silent) {
        final SharedPreferences.Editor editor = shared().mPrefs.edit();
        editor.putBoolean("silent_unreg", silent);
        editor.commit();
    }

    /**
     * @return the current backoff.
     */
    static long getBackoff() {
        return shared().mPrefs.getLong("backoff", DEFAULT_BACKOFF);
    }

    /**
     * Sets the C2DM backoff.
     * @param backoff The backoff to set.
     */
    static void setBackoff(long backoff) {
        final SharedPreferences.Editor editor = shared().mPrefs.edit();
        editor.putLong("backoff", backoff);
        editor.commit();
    }

}
