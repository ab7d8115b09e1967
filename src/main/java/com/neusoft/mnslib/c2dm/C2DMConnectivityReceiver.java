/*
 * Watches for the background-data setting being switched off and, when a registration id is
 * stored, disables C2DM receiving through C2DMManager.disableSilently, which first sets the
 * silent-unregistration flag so the resulting unregistration is not broadcast as a registration
 * failure.
 */
package com.neusoft.mnslib.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.neusoft.mnslib.util.MNSLog;

/**
 * BroadcastReceiver to handle any connectivity issues surrounding the 
 * C2DM Service.
 */
public class C2DMConnectivityReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = C2DMConnectivityReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		MNSLog.d(LOG_TAG, "Received action: " + action);
		if ("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED".equals(action)) {
			ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Acts only if background data is now off and a registration id is stored; any other
			// action is just logged.
			if (!connMan.getBackgroundDataSetting() && C2DMManager.isEnabled()) {
				MNSLog.d(LOG_TAG, "Background data setting switched off, disabling service...");
				C2DMManager.disableSilently();
			}
		}
		
	}

}
