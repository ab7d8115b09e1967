/*
 * Posts and removes status-bar notices for IP calls and paused video sharing. Each notice is keyed
 * by a tag plus an integer id taken from the contact's digits. Every public method first drops
 * empty numbers and looks up a display name. It then builds a base notice through one shared
 * helper, attaches a PendingIntent that opens the call screen, the chat view or the system call
 * log, and posts or cancels it. The ongoing and on-hold notices share one tag and id, so either
 * cancel method removes whichever of them is showing, while missed-call and video notices use
 * their own tags and can coexist.
 */
package fi.dormeza.rcshub.ipcall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.StringUtils;
import fi.dormeza.rcshub.utils.Utils;

public class IpCallNotificationManager {
	/**
	 * Android identifies a notification by tag and id together, so the same contact id can appear
	 * once under each of these tags.
	 */
	private static final String VIDEO_SHARE_PAUSED_TAG = "VIDEO_SHARE_PAUSED";
	private static final String VOIP_CALL_TAG = "VOIP_CALL";

	private static final String VOIP_CALL_MISSED_TAG = "VOIP_CALL_MISSED";
	private static final String DTAG = "IpCallNotificationManager";

	private Context mContext = null;
	private NotificationManager mManager = null;

	public IpCallNotificationManager(Context context) {
		mContext = context;
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notifyVoipCallActive(String contactNumber) {
		Log.d(DTAG, "notifyVoipCallActive");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "notifyVoipCallActive - INVALID NUMBER");
			return;
		}

		String contactName = ChatUtils.getContactNameFromNumber(contactNumber, null, mContext);
		NotificationCompat.Builder builder;
		// The VoWifi variant applies only when the customer variant equals "vowifi" ignoring case
		// and VoIP sessions are not supported; here it only changes the title resource.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi")
				&& !RcsSettings.getInstance().isVoipSessionSupported()) {
			/* VoWifi */
			builder = buildIpCallUiBaseNotification(contactNumber, contactName,
					R.string.voip_notification_call_ongoing, R.string.label_call_ongoing,
					2130837888);
		} else {
			builder = buildIpCallUiBaseNotification(contactNumber, contactName,
					R.string.voip_notification_call_ongoing, R.string.voip_label_call_ongoing,
					2130837888);
		}

		PendingIntent contentIntent = getLaunchActionForIpCallUi(contactNumber, contactName);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();

		// FLAG_NO_CLEAR keeps the ongoing-call notice out of the user's clear-all, so it stays
		// until one of the cancel methods removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// Same tag and id as the on-hold notice, so posting here replaces an on-hold notice for
		// this contact.
		mManager.notify(VOIP_CALL_TAG, getNotificationId(contactNumber), notification);
	}

	public void cancelVoipCallActive(String contactNumber) {
		Log.d(DTAG, "cancelVoipCallActive");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "cancelVoipCallActive - INVALID NUMBER");
			return;
		}

		// Cancels whatever sits under VOIP_CALL_TAG for this contact, which may be the on-hold
		// notice.
		mManager.cancel(VOIP_CALL_TAG, getNotificationId(contactNumber));
	}

	public void notifyVoipCallOnHold(String contactNumber) {
		Log.d(DTAG, "notifyVoipCallOnHold");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "notifyVoipCallOnHold - INVALID NUMBER");
			return;
		}

		String contactName = ChatUtils.getContactNameFromNumber(contactNumber, null, mContext);

		NotificationCompat.Builder builder;
		// The on-hold notice has no VoWifi branch and always uses the same resources.
		builder = buildIpCallUiBaseNotification(contactNumber, contactName,
				R.string.label_ipcallui_notification_ticker_call_onhold,
				R.string.label_ipcallui_notification_title_call_onhold, 2130837888);

		PendingIntent contentIntent = getLaunchActionForIpCallUi(contactNumber, contactName);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;

		mManager.notify(VOIP_CALL_TAG, getNotificationId(contactNumber), notification);
	}

	public void cancelVoipCallOnHold(String contactNumber) {
		Log.d(DTAG, "cancelVoipCallOnHold");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "cancelVoipCallOnHold - INVALID NUMBER");
			return;
		}
		mManager.cancel(VOIP_CALL_TAG, getNotificationId(contactNumber));
	}

	public void notifyVoipCallMissed(String contactNumber, boolean showTicker) {
		Log.d(DTAG, "notifyVoipCallMissed");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "notifyVoipCallMissed - INVALID NUMBER");
			return;
		}

		String contactName = ChatUtils.getContactNameFromNumber(contactNumber, null, mContext);
		NotificationCompat.Builder builder;
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi")
				&& !RcsSettings.getInstance().isVoipSessionSupported()) {
			/* VoWifi */
			builder = buildIpCallUiBaseNotification(contactNumber, contactName,
					R.string.voip_notification_call_missed, R.string.label_call_missed,
					android.R.drawable.stat_notify_missed_call);
		} else {
			builder = buildIpCallUiBaseNotification(contactNumber, contactName,
					R.string.voip_notification_call_missed, R.string.voip_label_call_missed,
					2130837888);
		}

		// The missed-call notice clears itself when tapped and lacks FLAG_NO_CLEAR, so the user
		// can dismiss it; its own tag lets it sit beside a call notice for the same contact.
		builder.setAutoCancel(true);

		if (!showTicker) {
			// Clearing the ticker that the base builder set posts the notice without scrolling
			// ticker text.
			builder.setTicker(null);
		}

		// The same VoWifi test picks the tap target: the system call log in that variant,
		// otherwise the chat view for the contact.
		if (RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi")
				&& !RcsSettings.getInstance().isVoipSessionSupported()) {
			PendingIntent contentIntent = getLaunchActionForNativeLogsUi();
			builder.setContentIntent(contentIntent);
		} else {
			PendingIntent contentIntent = getLaunchActionForChat(contactNumber, contactName);
			builder.setContentIntent(contentIntent);
		}
		mManager.notify(VOIP_CALL_MISSED_TAG, getNotificationId(contactNumber), builder.build());
	}

	/**
	 * ACTION_VIEW with the call-log content type lets the platform pick the call log app;
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a notification, outside any
	 * task.
	 */
	private static Intent createOpenCallLogIntent() {
		Intent intent;
		intent = new Intent(Intent.ACTION_VIEW, null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(CallLog.Calls.CONTENT_TYPE);
		return intent;
	}

	public void notifyVideoSharePaused(String contactNumber) {
		Log.d(DTAG, "notifyVideoSharePaused");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "notifyVideoSharePaused - INVALID NUMBER");
			return;
		}

		final String contactName = ChatUtils.getContactNameFromNumber(contactNumber, null, mContext);

		NotificationCompat.Builder builder = buildIpCallUiBaseNotification(contactNumber,
				contactName, R.string.video_share_paused_notification_title,
				R.string.video_share_paused_notification_title, R.drawable.ic_video_share);
		// Auto-cancel lets a tap remove the notice, while the FLAG_NO_CLEAR set below keeps it out
		// of clear-all.
		builder.setAutoCancel(true);

		PendingIntent contentIntent = getLaunchActionForIpCallUi(contactNumber, contactName);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;

		mManager.notify(VIDEO_SHARE_PAUSED_TAG, getNotificationId(contactNumber), notification);
	}

	public void cancelVideoSharePaused(String contactNumber) {
		Log.d(DTAG, "cancelVideoSharePaused");
		if (StringUtils.isEmpty(contactNumber)) {
			Log.d(DTAG, "cancelVideoSharePaused - INVALID NUMBER");
			return;
		}
		mManager.cancel(VIDEO_SHARE_PAUSED_TAG, getNotificationId(contactNumber));
	}

	/**
	 * The ticker resource is formatted with the contact name as its argument, the title takes no
	 * argument, and the content text shows the name. Defaults of 0 mean no default sound,
	 * vibration or lights. Auto-cancel starts false for callers to override, and the timestamp is
	 * the build time.
	 */
	private NotificationCompat.Builder buildIpCallUiBaseNotification(String contactNumber,
			String contactName, int tickerRes, int titleRes, int iconRes) {
		Resources resources = mContext.getResources();
		String tickerText = resources.getString(tickerRes, contactName);
		String titleText = resources.getString(titleRes);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(iconRes).setContentTitle(titleText).setContentText(contactName)
				.setTicker(tickerText).setDefaults(0).setAutoCancel(false)
				.setWhen(System.currentTimeMillis());
		return builder;
	}

	/**
	 * Opens IpCallActivity with the number, the display name and a flag marking the launch as
	 * coming from a notification; NEW_TASK is required to start it from outside an activity.
	 */
	private PendingIntent getLaunchActionForIpCallUi(String contactNumber, String contactName) {
		Intent intent = new Intent();
		intent.setClass(mContext, IpCallActivity.class);
		intent.putExtra("contact", contactNumber);
		intent.putExtra("contactDisplayName", contactName);
		intent.putExtra("isNotificationIntent", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code comes from the contact number, used with FLAG_UPDATE_CURRENT. Intents
		// for the same target compare equal without regard to extras, so only a newer
		// notification for the same contact rewrites the extras of an older one still showing.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				getNotificationId(contactNumber), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return contentIntent;
	}

	private PendingIntent getLaunchActionForNativeLogsUi() {
		Intent intent = createOpenCallLogIntent();
		// The request code is the constant 0, and the call-log intent carries no per-contact
		// extras, so one shared PendingIntent serves every missed call.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return contentIntent;
	}

	private PendingIntent getLaunchActionForChat(String contactNumber, String contactName) {
		Intent intent = new Intent();

		// Dual-pane layouts open the home activity on its recent view; otherwise the chat is
		// opened by the ChatUtils.NEUSOFT_SINGLE_CHAT action. Either way the number goes in the
		// contact extra.
		if (Utils.isDualPaneLayoutSupported(mContext)) {
			intent.setClass(mContext.getApplicationContext(),  SiltaHomeActivity.class);
			intent.putExtra("openRecentView", true);
		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		}
		intent.putExtra("contact", contactNumber);

		// Uses the same contact-based request code as the call screen intent; the two intents have
		// different targets, so their PendingIntents stay distinct.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				getNotificationId(contactNumber), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return contentIntent;
	}

	private int getNotificationId(String contactNumber) {
		// Dropping every non-digit means spaces, dashes or a leading plus do not change the id; a
		// number with no digits leaves an empty string and Long.parseLong throws
		// NumberFormatException.
		String strippedNumber = contactNumber.replaceAll("[^\\d]", "");
		// The cast keeps only the low 32 bits: "+358 40 1234567" strips to 358401234567, which
		// becomes 1918948999.
		return (int) Long.parseLong(strippedNumber);
	}
}
