/*
 * On boot completion, reads the stored IMS username from the settings provider and, only if it is
 * non-empty, chains two background tasks. StopServiceTask sleeps 3000 ms and then posts
 * StartServiceTask. StartServiceTask sleeps 2000 ms and then posts Utils.restartNotifications with
 * the context kept from onReceive. The notifications are therefore restarted about five seconds
 * after the broadcast, and the handler created with the receiver carries each hand-off.
 */
package fi.dormeza.rcshub.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class RCSeBootReceiver extends BroadcastReceiver {

	private static final String KEY_KEY = "key";
	private static final Uri databaseUri = Uri
			.parse("content://fi.dormeza.rcshub.settings/settings");
	/**
	 * Assigned in onReceive and read later by StartServiceTask, so it must be set before the task
	 * chain starts.
	 */
	Context mContext;

	private Handler handler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RCSeBootReceiver", "onReceive");
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			mContext = context;
			String userName = readParameter(mContext.getContentResolver(),
					"ImsUsername");
			if (userName != null && !userName.equals("")) {
				new StopServiceTask().execute();
			}
		}
	}

	public static String readParameter(ContentResolver mContentResolver,
			String key) {
		String value = null;
		String selection = "key=?";

		// Returns null when the cursor is null or empty; only the first row's third column (index
		// 2) is read, and the cursor is closed whenever one was returned.
		Cursor c1 = mContentResolver.query(databaseUri, null, selection, new String[] { key }, null);
		if (c1 != null && c1.getCount() > 0) {
			// There should be only one record found
			if (c1.moveToFirst()) {
				// Value is stored in the third column
				value = c1.getString(2);
			}
		}
		if (c1 != null) {
			c1.close();
		}
		return value;
	}

	private class StartServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Both one-second waits run here in the background, not on the main thread.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// restartNotifications runs on the handler's thread, after the 2000 ms sleep ends.
			handler.post(new Runnable() {

				public void run() {
					Log.d("Boot", "Service started");
					Utils.restartNotifications(mContext);

				}
			});
		}
	}

	private class StopServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.post(new Runnable() {

				public void run() {
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The wait runs here in the background, so doInBackground returns after it.
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			handler.post(new Runnable() {

				public void run() {
					// Starting the second task from this posted runnable puts its 2000 ms wait
					// after the 3000 ms one.
					new StartServiceTask().execute();
				}
			});
		}
	}
}
