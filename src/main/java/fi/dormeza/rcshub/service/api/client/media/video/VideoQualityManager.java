/*
 * Decides whether high-quality video sharing can be offered, based on the active connection and
 * the configured video size. isHighQualityPossible reads the active network from the platform
 * connectivity service. It returns true only when that network is connected, is Wi-Fi or a mobile
 * LTE or HSPA+ link, and the configured size is QVGA or unset.
 */
package fi.dormeza.rcshub.service.api.client.media.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.provider.settings.RcsSettings;

public class VideoQualityManager {
    
    /**
     * Raw telephony subtype codes, compared against NetworkInfo.getSubtype().
     */
    private final static int NETWORK_TYPE_LTE = 13;
    private final static int NETWORK_TYPE_EHRPD = 14;
    private final static int NETWORK_TYPE_HSPAP = 15;
    
    private final static String QVGA = "QVGA";

    public static boolean isHighQualityPossible() {
        boolean result;
        ConnectivityManager connMgr = (ConnectivityManager) AndroidFactory.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // No active network, or a disconnected one, yields false without reading the settings.
        if (info != null && info.isConnected()) {
            boolean isLteLevelNetworkAvailable = isLteLevelNetworkAvailable(info.getType(),
                    info.getSubtype());
            RcsSettings settings = RcsSettings.getInstance();
            String videoSize = settings.getCShVideoSize();
            boolean isRequestedVideoSizeQvga;
            // A missing size setting counts as QVGA, so only an explicit non-QVGA value blocks the
            // result.
            if (videoSize == null) {
                isRequestedVideoSizeQvga = true;
            } else {
                isRequestedVideoSizeQvga = videoSize.equals(QVGA);
            }
            result = isLteLevelNetworkAvailable && isRequestedVideoSizeQvga;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Is LTE level network available: Wi-Fi, or a mobile network of type LTE or HSPA+.
     */
    private static boolean isLteLevelNetworkAvailable(int networkType, int subType) {
        boolean result;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            result = true;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            // Only subtypes 13 and 15 pass; every other mobile subtype, including the EHRPD value,
            // gives false.
            switch (subType) {
                case NETWORK_TYPE_LTE:
                case NETWORK_TYPE_HSPAP:
                    result = true;
                    break;
                default:
                    result = false;
            }
        } else {
            result = false;
        }

        return result;
    }
}
