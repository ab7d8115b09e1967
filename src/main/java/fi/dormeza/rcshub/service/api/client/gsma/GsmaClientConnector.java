package fi.dormeza.rcshub.service.api.client.gsma;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import fi.dormeza.rcshub.provider.settings.RcsSettings;

import java.util.List;
import java.util.Vector;

/**
 * RCS clients installed on the device. A client declares itself with the application meta-data
 * "gsma.joyn.client" set to true.
 */
public class GsmaClientConnector {

    public static final String META_DATA_CLIENT = "gsma.joyn.client";

    /**
     * @return the installed RCS clients, this one included when it declares itself
     */
    public static Vector<ApplicationInfo> getRcsClients(Context context) {
        Vector<ApplicationInfo> result = new Vector<ApplicationInfo>();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            if (app.metaData != null && app.metaData.getBoolean(META_DATA_CLIENT, false)) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * Only the activation of this client is known here (the service activation setting); another
     * client counts as not activated.
     */
    public static boolean isRcsClientActivated(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) {
            return RcsSettings.getInstance().isServiceActivated();
        }
        return false;
    }
}
