package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.neusoft.mnslib.MNSNotificationIntent;
import com.neusoft.mnslib.MNSNotifier;

/**
 * Activity capable of displaying various types of notification views.
 * 
 */
public class MNSNotificationDisplayer extends Activity {

	/**
	 * Set this extra to enable alert when this activity is brought to front
	 */
	public static final String EXTRA_ALERT_WHEN_DONE = "com.neusoft.mns.alert_when_done";
	/**
	 * Replaced for every incoming intent; onCreateDialog delegates to the current one.
	 */
	private NotificationBuilder mBuilder;

	/**
	 * Return rest of the payload that is not for specific view type.
	 * 
	 * @param payload
	 *            e.g. <t>...</t><custom_payload>...</custom_payload>
	 * @return everything between <custom_payload> and </custom_payload> or
	 *         null, if nothing.
	 */
	public static String getCustomPayloadContent(String payload) {
		return NotificationBuilder.getCustomPayloadContent(payload);
	}

	/**
	 * Return the payload used for resource fetching.
	 * 
	 * @param payload
	 *            e.g. <t>...</t><r>...</r>
	 * @return everything between <r> and </r> or empty string, if nothing.
	 */
	public static String getFetchablePayloadContent(String payload) {
		return NotificationBuilder.getFetchablePayloadContent(payload);
	}

	/**
	 * Returns an intent that can be used to display the notification view
	 * correctly.
	 * 
	 */
	public static MNSNotificationIntent intentFromPayload(String payload, Context context) {
		return NotificationBuilder.intentFromPayload(payload, context);
	}

	/**
	 * Loads received image to disk cache that can be utilized later when
	 * building the view for that image
	 */
	public static void downloadImgToCache(final Intent intent, final Context controller) {
		NotificationBuilder.downloadImgToCache(intent, controller);
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before build(), which sets the content view; a window feature cannot be
		// requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBuilder = NotificationBuilder.create(getIntent(), this);
		mBuilder.setTitle(getResources().getString(MNSNotifier.getConfig().resNotifPopUpTitle()));
		mBuilder.build();
		playAlertIfNeeded();
	}

	/** {@inheritDoc} */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent() return the new intent, which the new builder and the alert
		// check read.
		setIntent(intent);
		// No window feature request here, since the window already exists from onCreate.
		mBuilder = NotificationBuilder.create(getIntent(), this);
		mBuilder.setTitle(getResources().getString(MNSNotifier.getConfig().resNotifPopUpTitle()));
		mBuilder.build();
		playAlertIfNeeded();
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the current builder's dialog id is served; any other id yields null.
		return (id == mBuilder.getDialogId()) ? mBuilder.buildDialog() : null;
	}

	private void playAlertIfNeeded() {
		// Alerts only when the extra is set to true.
		if (getIntent().getBooleanExtra(EXTRA_ALERT_WHEN_DONE, false)) {
			MNSNotifier.alert();
		}
	}
}
