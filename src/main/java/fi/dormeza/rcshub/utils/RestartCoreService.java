/*
 * Runs as a sticky service that listens for the SERVICE_STATUS broadcast for as long as it exists:
 * onCreate registers the receiver and onDestroy unregisters it, so the two calls must stay paired.
 * A status extra of 3 relaunches the RCS service through LauncherUtils and then stops this
 * service.
 */
package fi.dormeza.rcshub.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import fi.dormeza.rcshub.service.LauncherUtils;

public class RestartCoreService extends Service {
	
	private static final String	DTAG = "RestartCoreService";
	private ServiceStatusBroadcastReceiver mServiceStatusReceiver = new ServiceStatusBroadcastReceiver();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(DTAG, "onCreate");
		
		mServiceStatusReceiver = new ServiceStatusBroadcastReceiver();
		registerReceiver(mServiceStatusReceiver, new IntentFilter("fi.dormeza.rcshub.SERVICE_STATUS"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DTAG, "onDestroy");
		
		unregisterReceiver(mServiceStatusReceiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	public class ServiceStatusBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("fi.dormeza.rcshub.SERVICE_STATUS")) {
				// A missing extra reads as -1 and matches nothing, so only an explicit 3 triggers
				// the relaunch.
				int status = intent.getIntExtra("status", -1);
				// Relaunch the service once it reports status 3, then stop
				if (status == 3) {
					LauncherUtils.launchRcsService(context, true);
					// stopSelf leads to onDestroy, which unregisters this receiver, so no further
					// status broadcasts are handled once the service is destroyed.
					stopSelf();
				}
			}
		}
	}
}
