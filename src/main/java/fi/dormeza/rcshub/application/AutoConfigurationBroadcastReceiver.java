/*
 * Reacts to provisioning status broadcasts. A settings-updated state downloads the custom contacts
 * file into contacts.json, while other states may open the authentication activity with the state,
 * SMS data and local-config flag. Any other broadcast action is ignored.
 */
package fi.dormeza.rcshub.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.Utils;

public class AutoConfigurationBroadcastReceiver extends BroadcastReceiver {
	
	private static final String DTAG = "AutoConfigurationBroadcastReceiver"; 
	// Service not available
	public static final int SRV_SERVICE_UNAVAILABLE = 8;
	// Connectivity issue
	public static final int CONNECTIVITY_ISSUE = 6;

	public static final int PROVISION_STATE_SETTINGS_UPDATED = 20;

	/**
	 * @param context
	 *            The context
	 * @param intent
	 *            The intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("fi.dormeza.rcshub.PROVISIONING_STATUS")) {
			int state = intent.getIntExtra("engineState", 0);
			String data = intent.getStringExtra("smsData");
			boolean localconf = intent
					.getBooleanExtra("localconf", false);
			
			// A missing engineState extra reads as 0, so it falls through to the launch branch
			// below.
			if (state == PROVISION_STATE_SETTINGS_UPDATED) {
				Utils.downloadFileFromURLAndSave(context, RcsSettings.getInstance().getCustomContactsURL(), 
						"contacts.json");

			} else {
				// For example, state 8 is never launched, state 6 is launched only when the
				// authentication activity is already in the foreground, and any other value (say
				// 3) is always launched.
				if (state != SRV_SERVICE_UNAVAILABLE
						&& (state != CONNECTIVITY_ISSUE || AutoConfigurationAuthenticationActivity
								.isActivityForeground())) {
					launchAutoConfigurationAuthenticationActivity(context, state, data, localconf);
				} else {
					Log
							.d("AutoconfigurationBroadcast",
									"autoconf activity is not foreground do not lauch it when there is connectivity issue");
				}
			}
		}
	}

	private void launchAutoConfigurationAuthenticationActivity(Context context, int state,
			String data, boolean localconf) {
		Log.d(DTAG, "launchAutoConfigurationAuthenticationActivity state: " + String.valueOf(state));
		Intent intent = new Intent(context, AutoConfigurationAuthenticationActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context, while
		// REORDER_TO_FRONT and SINGLE_TOP reuse an existing authentication screen instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("state", state);
		intent.putExtra("smsData", data);
		intent.putExtra("localconf", localconf);
		context.startActivity(intent);
	}
}
