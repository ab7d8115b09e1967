package fi.dormeza.rcshub.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import fi.dormeza.rcshub.provider.settings.RcsSettings;

/**
 * Starts and stops the RCS core service, and tells which user account the history belongs to.
 */
public class LauncherUtils {

    /**
     * Class name of the RCS core service.
     */
    public static final String CORE_SERVICE_CLASS = "fi.dormeza.rcshub.service.RcsCoreService";

    /**
     * Boolean extra of the start intent: true when the start comes from the system (boot,
     * package update, restart after a stop) rather than from the user.
     */
    public static final String EXTRA_BOOT = "boot";

    private static Intent getCoreServiceIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), CORE_SERVICE_CLASS));
        return intent;
    }

    /**
     * Launches the RCS core service if the service is activated in the settings.
     *
     * @param boot true when launched by the system rather than by the user
     */
    public static void launchRcsService(Context context, boolean boot) {
        if (!RcsSettings.getInstance().isServiceActivated()) {
            return;
        }
        Intent intent = getCoreServiceIntent(context);
        intent.putExtra(EXTRA_BOOT, boot);
        context.startService(intent);
    }

    /**
     * Starts the RCS core service.
     */
    public static void launchRcsCoreService(Context context) {
        context.startService(getCoreServiceIntent(context));
    }

    /**
     * Stops the RCS core service.
     */
    public static void stopRcsService(Context context) {
        context.stopService(getCoreServiceIntent(context));
    }

    /**
     * The account is the subscriber id (IMSI) of the SIM, or the provisioned MSISDN when the
     * subscriber id cannot be read. Rows of the message history carry it (column imsi).
     *
     * @return the current user account, or null when there is none
     */
    public static String getCurrentUserAccount(Context context) {
        String account = null;
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                account = tm.getSubscriberId();
            }
        } catch (SecurityException e) {
            account = null;
        }
        if (account == null || account.length() == 0) {
            RcsSettings settings = RcsSettings.getInstance();
            account = settings != null ? settings.getMsisdn() : null;
        }
        if (account == null || account.length() == 0) {
            return null;
        }
        return account;
    }
}
