/*
 * Starts the RCS core service when a charger is connected, but only if the service is activated,
 * not already running, and an IMS username is stored in the settings provider. The start call runs
 * inside an AsyncTask, and the context reaches that task through the receiver's ctx field. Any
 * exception during the checks is caught and printed.
 */
package fi.dormeza.rcshub.contactsobserver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.api.client.ClientApiUtils;

public class PowerConnectorObserver extends BroadcastReceiver{

	/**
	 * Carries the context from onReceive into StartServiceTask. It must be set before execute,
	 * because the task reads it on its worker thread.
	 */
	Context ctx = null;
	private static final String KEY_KEY = "key";
	private static final Uri databaseUri = Uri.parse("content://fi.dormeza.rcshub.settings/settings");
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PowerConnectorObserver", "onReceive");
		try{
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){
				if (RcsSettings.getInstance().isServiceActivated() && !ClientApiUtils.isServiceStarted(context)) {
					String userName =  readParameter(context.getContentResolver(), "ImsUsername");
					// A missing or empty username means there are no credentials yet, so no start
					// is attempted.
					if(userName == null || userName.equals("")){
						return;
					}
					ctx = context;
					new StartServiceTask().execute();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	

	private class StartServiceTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Because run is called directly, the service start happens on the AsyncTask worker
			// thread and no further thread is created.
			new Runnable() {
				
				@Override
				public void run() {
					Log.d("PowerConnectorObserver", "start");
					ctx.startService(new Intent(ctx, RcsCoreService.class));
				}
			}.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Looks up the row whose key equals param and returns the text in column index 2 of the first
	 * match. It returns null when the query gives no cursor or no rows, and it always closes the
	 * cursor it got.
	 */
	public static String readParameter(ContentResolver cr, String param) {
		String result = null;

		// Query database
		String where = KEY_KEY + "=?";
		Cursor c = cr.query(databaseUri, null, where, new String[] { param }, null);
		if (c != null) {
			if (c.getCount() > 0) {
				// First value matching value is returned
				if (c.moveToFirst()) {
					result = c.getString(2);
				}
			}
			c.close();
		}

		return result;
	}

}
