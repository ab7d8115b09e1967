/*
 * Restarts the RCS core service after this app's package has been replaced, but only while
 * provisioning is in one of two particular states.
 */
package fi.dormeza.rcshub.contactsobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;

public class PackageUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PackageUpdateReceiver", "onReceive");
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)){
			// Any other provisioning value leaves the service stopped, since, as the log notes,
			// launching it then would disturb the autoconfiguration state.
			if (RcsSettings.getInstance().getProvisioningState() == 11
					|| RcsSettings.getInstance().getProvisioningState() == 9) {
				
				Log.d("PackageUpdateReceiver", "onReceive launch service as provisionin state is done or initial");
				LauncherUtils.launchRcsService(context, true);
			}else{
				Log.d("PackageUpdateReceiver", "provisionin state is not done or initial do no lauch service as it will mess autoconf state");
			}
		}
	}

}
