/*
 * Maps the active connection to one of the NETWORK_ACCESS_ codes and tests those codes against the
 * "VoipActivationFlag" bit mask to decide whether VoIP and IP video may run. Connectivity comes
 * from the application context through AndroidFactory, the flag and the VoWiFi threshold from
 * RcsSettings. Each call queries the system afresh; nothing is cached.
 */
package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;

/**
 * Current network access of the device.
 */
public class NetworkUtils {

    /**
     * The codes are distinct ints but not ordered by speed: Wi-Fi is 3 and 4G is 4.
     */
    public static final int NETWORK_ACCESS_UNKNOWN = -1;
    public static final int NETWORK_ACCESS_2G = 0;
    public static final int NETWORK_ACCESS_3G = 1;
    public static final int NETWORK_ACCESS_3GPLUS = 2;
    public static final int NETWORK_ACCESS_WIFI = 3;
    public static final int NETWORK_ACCESS_4G = 4;

    /**
     * Bits of the "VoipActivationFlag" setting: the accesses where VoIP is allowed. The technical
     * settings store 1 (Wi-Fi), 8 (4G), 9, 12, 13, 14 or 15 (all).
     */
    private static final int VOIP_ON_WIFI = 1;
    private static final int VOIP_ON_2G = 2;
    private static final int VOIP_ON_3G = 4;
    private static final int VOIP_ON_4G = 8;
    private static final int VOIP_ON_ALL = 15;

    /**
     * Returns the access of the active network: NETWORK_ACCESS_WIFI (3), a mobile access, or
     * NETWORK_ACCESS_UNKNOWN when there is no connected network.
     */
    public static int getNetworkAccessType() {
        ConnectivityManager cm = (ConnectivityManager) AndroidFactory.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as no access.
        if (info == null || !info.isConnected()) {
            return NETWORK_ACCESS_UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_ACCESS_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile data gets its generation from the radio subtype.
                return getMobileAccessType(info.getSubtype());
            default:
                return NETWORK_ACCESS_UNKNOWN;
        }
    }

    /**
     * Subtypes not listed here fall to UNKNOWN, which makes the VoIP check return false.
     */
    private static int getMobileAccessType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_ACCESS_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NETWORK_ACCESS_3G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_ACCESS_3GPLUS;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_ACCESS_4G;
            default:
                return NETWORK_ACCESS_UNKNOWN;
        }
    }

    /**
     * True when the "VoipActivationFlag" setting allows VoIP on the current access.
     */
    public static boolean isVoipSupportedInCurrentNetwork() {
        int flag = VOIP_ON_ALL;
        try {
            // parseInt throws NumberFormatException for null as well as for non-numeric text, so a
            // missing setting also keeps 15.
            flag = Integer.parseInt(RcsSettings.getInstance().readParameter("VoipActivationFlag"));
        } catch (NumberFormatException e) {
            // Not set: all accesses
        }
        // Example: flag 9 (8 | 1) gives true on Wi-Fi and 4G, false on 2G and on both 3G codes.
        switch (getNetworkAccessType()) {
            case NETWORK_ACCESS_WIFI:
                return (flag & VOIP_ON_WIFI) != 0;
            case NETWORK_ACCESS_2G:
                return (flag & VOIP_ON_2G) != 0;
            // 3G and 3G+ share the single VOIP_ON_3G bit.
            case NETWORK_ACCESS_3G:
            case NETWORK_ACCESS_3GPLUS:
                return (flag & VOIP_ON_3G) != 0;
            case NETWORK_ACCESS_4G:
                return (flag & VOIP_ON_4G) != 0;
            default:
                return false;
        }
    }

    /**
     * IP video calls follow the VoIP setting but never run on a 2G access.
     */
    public static boolean isIpVideoSupportedInCurrentNetwork() {
        // Example: with flag 15 this is true on Wi-Fi, 3G, 3G+ and 4G but false on 2G.
        return isVoipSupportedInCurrentNetwork() && getNetworkAccessType() != NETWORK_ACCESS_2G;
    }

    /**
     * True when the Wi-Fi signal level, in percent, reaches the VoWiFi call threshold of the
     * settings.
     */
    public static boolean isWifiSignalStrenghtStrongEnoughForCall(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null) {
            return false;
        }
        // Scales the RSSI to a level from 0 to 100, so the threshold is compared as a percentage;
        // a threshold of 60 needs level 60 or more.
        int level = WifiManager.calculateSignalLevel(info.getRssi(), 101);
        return level >= RcsSettings.getInstance().getVoWiFiCallSignalStrength();
    }
}
