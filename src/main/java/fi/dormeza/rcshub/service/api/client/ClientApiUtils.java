package fi.dormeza.rcshub.service.api.client;

import android.app.ActivityManager;
import android.content.Context;

import fi.dormeza.rcshub.service.LauncherUtils;

import java.util.List;

/**
 * State of the RCS core service.
 */
public class ClientApiUtils {

    /**
     * @return true when the RCS core service of this application is running
     */
    public static boolean isServiceStarted(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null
                    && ctx.getPackageName().equals(info.service.getPackageName())
                    && LauncherUtils.CORE_SERVICE_CLASS.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the RCS core service.
     */
    public static void startRcsService(Context ctx) {
        LauncherUtils.launchRcsCoreService(ctx);
    }
}
