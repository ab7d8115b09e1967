/*
 * Shows an invitation notification as a calendar card and lets the user answer it. build() reads
 * intent extras named as in getFields() and turns begins/ends into shifted Dates kept in
 * mStartDate and mEndDate. It then fills the date, time, text and location views and wires the
 * accept and reject buttons. Either button fires an optional HTTP GET with the matching answer on
 * a background task. Reject then dismisses, while accept gathers calendars into mCalendars and
 * either saves the event directly, asks the activity to show the picker built by buildDialog(), or
 * flashes a message. build() must run before saveToCalendar(), and mCalendars must be filled
 * before buildDialog() is called.
 */
package com.neusoft.mnslib.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.neusoft.mnslib.util.HttpUtilities;
import com.neusoft.mnslib.util.MNSLog;
import com.neusoft.mnslib.util.ViewId;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builder for "invite" event type notifications.
 * 
 */
public class InvitationNotificationBuilder extends NotificationBuilder {

	/**
	 * Returned by getDialogId() and passed to showDialog() when more than one calendar qualifies,
	 * so the activity can route it to buildDialog().
	 */
	private static final int DLG_PICK_CALENDAR = ViewId.getInstance().getUniqueId();

	/**
	 * One selectable calendar row: the provider _id as a string, used for the insert, and the
	 * label shown in the picker.
	 */
	private static class CalendarEntry {
		public String id;
		public String name;
	}

	/**
	 * Set in build() and reused by saveToCalendar() as the event's start and end millis.
	 */
	private Date mStartDate;
	private Date mEndDate;
	/**
	 * Recreated on every accept tap and filled by getUserCalendars(); list positions match the
	 * picker's item indexes in buildDialog().
	 */
	private List<CalendarEntry> mCalendars;
	/**
	 * Base URL with a scheme ensured; the chosen answer string is appended straight onto it.
	 */
	private String mFeedbackUrl;
	/**
	 * Answer strings from the no/yes extras; when one is null, that button sends no request.
	 */
	private String mFeedbackRejected;
	private String mFeedbackAccepted;

	InvitationNotificationBuilder() {
	}

	InvitationNotificationBuilder(Activity controller) {
		super(controller);
	}

	/**
	 * Returns the locale's short date format with the year removed.
	 */
	private static DateFormat getShortDateWithoutYears() {
		// locale specific short date pattern, year part stripped
		SimpleDateFormat shortDateWithoutYears = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		// Removes every run of y together with the non-letter characters around it, so M/d/yy
		// becomes M/d and dd.MM.yyyy becomes dd.MM, leaving the other pattern letters as they are.
		String pattern = shortDateWithoutYears.toLocalizedPattern();
		pattern = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
		shortDateWithoutYears.applyLocalizedPattern(pattern);
		return shortDateWithoutYears;
	}

	/**
	 * Writes the weekday name (EEE short or EEEE full) with its first letter uppercased, a space,
	 * then the yearless short date. For Finnish the full name loses its last two characters and
	 * the day-month part gets a trailing period, turning dd.MM into dd.MM.
	 */
	private void setDate(TextView textView, Date date, boolean createShortName) {
		// localized short label for weekday + month + day
		SimpleDateFormat shortDateLabel = new SimpleDateFormat();
		shortDateLabel.applyLocalizedPattern(createShortName ? "EEE" : "EEEE");
		String dateLabelWeekday = shortDateLabel.format(date);
		dateLabelWeekday = dateLabelWeekday.substring(0, 1).toUpperCase() + dateLabelWeekday.substring(1);
		String dateLabelMonthDay = getShortDateWithoutYears().format(date);
		if (Locale.getDefault().getLanguage().equals("fi")) {
			// shorten Finnish date label
			dateLabelWeekday = createShortName ? dateLabelWeekday : dateLabelWeekday.substring(0, dateLabelWeekday.length() - 2);
			dateLabelMonthDay = dateLabelMonthDay + ".";
		}

		textView.setText(dateLabelWeekday + " " + dateLabelMonthDay);
	}

	@Override
	protected void build() {
		// The layout is installed before super.build() and before every findViewByName() call
		// below, which all look up views in it.
		setContentView(getResourceIdByName("layout.mns_notification_type_calendar_event"));

		super.build();
		FixedWidthTextView calTitle = (FixedWidthTextView) findViewByName("id.mns_notif_calendar_event_calendar_title");
		// Uppercased with a fixed locale so the result does not change with the device language;
		// the title extra must be present or this call throws.
		calTitle.setText(getIntent().getStringExtra("title").toUpperCase(Locale.ENGLISH));
		calTitle.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_calendar", 0);

		// localized short label for day + month
		TextView startDateStr = (TextView) findViewByName("id.mns_notif_calendar_event_calendar_start_date");
		// Both extras must be in the form GetLocalDateStringFromUTCString() parses; the Calendars
		// below are only used to compare the resulting day and year.
		mStartDate = GetLocalDateStringFromUTCString(getIntent().getStringExtra("begins"));
		mEndDate = GetLocalDateStringFromUTCString(getIntent().getStringExtra("ends"));
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		startCal.setTime(mStartDate);
		endCal.setTime(mEndDate);

		TextView dividerTv = (TextView) findViewByName("id.mns_notif_calendar_event_calendar_date_divider");
		TextView endDateStr = (TextView) findViewByName("id.mns_notif_calendar_event_calendar_end_date");
		// Same day means the same day-of-year in the same year, so an event from 23:00 to 01:00
		// the next day still shows two dates.
		if (startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)
				&& startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
			// end date is same as start date -> no separate end date needed
			dividerTv.setVisibility(View.GONE);
			endDateStr.setVisibility(View.GONE);
			// keep the original top margin, center the start date horizontally
			int oldMarginTop = ((FrameLayout.LayoutParams) startDateStr.getLayoutParams()).topMargin;
			// The third argument is gravity 1, horizontal centering; the old top margin is copied
			// because freshly built params start with zero margins.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(0, oldMarginTop, 0, 0);
			startDateStr.setLayoutParams(params);
			setDate(startDateStr, mStartDate, false);
		} else {
			// Two dates share the card here, so short weekday names are used; the single-date
			// branch above uses the full name.
			setDate(startDateStr, mStartDate, true);
			dividerTv.setText(">>");
			setDate(endDateStr, mEndDate, true);
		}

		// localized time label
		TextView startTimeStr = (TextView) findViewByName("id.mns_notif_calendar_event_calendar_start_time");
		// Times use the locale's short time style in the default time zone.
		startTimeStr.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(mStartDate));
		TextView endTimeStr = (TextView) findViewByName("id.mns_notif_calendar_event_calendar_end_time");
		endTimeStr.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(mEndDate));

		FixedWidthTextView bodyText = (FixedWidthTextView) findViewByName("id.mns_notif_calendar_event_calendar_body_text");
		bodyText.setText(getIntent().getStringExtra("text"));
		bodyText.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_calendar", 0);

		FixedWidthTextView locText = (FixedWidthTextView) findViewByName("id.mns_notif_calendar_event_calendar_location");
		locText.setText(getIntent().getStringExtra("location"));
		locText.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_calendar", 0);

		ImageButton btnYes = (ImageButton) findViewByName("id.mns_notif_calendar_event_button_accept");
		ImageButton btnNo = (ImageButton) findViewByName("id.mns_notif_calendar_event_button_reject");
		String tmpUrl = getIntent().getStringExtra("feedback_url");
		if (tmpUrl != null && !tmpUrl.startsWith("http://") && !tmpUrl.startsWith("https://")) {
			tmpUrl = "http://" + tmpUrl;
		}
		mFeedbackUrl = tmpUrl;
		mFeedbackRejected = getIntent().getStringExtra("no");
		mFeedbackAccepted = getIntent().getStringExtra("yes");

		btnYes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The request is fired without waiting; the calendar flow below runs whatever its
				// outcome.
				if (mFeedbackUrl != null && mFeedbackAccepted != null) {
					handleSending(mFeedbackUrl, mFeedbackAccepted);
				} else {
					MNSLog.i(LOG_TAG, "feedback param(s) null, not sending user-response");
				}
				// A fresh list on each tap keeps repeated taps from piling up duplicate rows.
				mCalendars = new ArrayList<CalendarEntry>();
				// false only when no calendar qualified; the info view then flips back after its
				// delay instead of closing.
				if (!getUserCalendars()) {
					showInfoView(getStringResource("string.mns_notif_no_calendars_found"), false);
				}
			}
		});
		btnNo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mFeedbackUrl != null && mFeedbackRejected != null) {
					handleSending(mFeedbackUrl, mFeedbackRejected);
				} else {
					MNSLog.i(LOG_TAG, "feedback param(s) null, not sending user-response");
				}
				// Dismissal happens right away while the background request carries on by itself.
				handleDismissal();
			}
		});
	}

	private void handleSending(final String url, final String queryParam) {
		// Runs the request off the UI thread; any exception, including a non-200 status, is only
		// logged and the user sees no result.
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				try {
					sendFeedback(url, queryParam);
				} catch (Exception e) {
					MNSLog.e(this.getClass().getSimpleName(), "Failed to send feedback!", e);
				}
				return null;
			}
		}.execute();
	}

	protected void sendFeedback(String url, String feedback) throws IOException, URISyntaxException {
		DefaultHttpClient client = HttpUtilities.getHttpClient();
		HttpGet request = new HttpGet();
		request.setURI(new URI(url + feedback));
		int status;
		try {
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
		} finally {
			client.getConnectionManager().shutdown();
		}
		if (status != 200) {
			throw new IOException("Got status " + status);
		}
	}

	/**
	 * Converts a UTC time string into a
	 * date object in local time zone
	 * 
	 * @param utcDateTime input date String in format "yyyyMMdd'T'HHmm'Z'" 
	 * @return date object in local time zone
	 */
	public Date GetLocalDateStringFromUTCString(String utcDateTime) {
		// The input must not be null, since this log call dereferences it.
		MNSLog.e(LOG_TAG, "GetLocalDateStringFromUTCString utcDateTime: " + utcDateTime.toString());
		Date resultDate;
		// The formatter keeps the default time zone, so the literal Z is matched but not applied:
		// the digits are first read as local wall time.
		SimpleDateFormat utcSdf = new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'");

		long currentDateOffset = 0;
		try {
			// If parsing fails the millis stay 0, giving a Date near the epoch plus the zone
			// offsets rather than an exception.
			currentDateOffset = utcSdf.parse(utcDateTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Daylight saving is decided by the parsed time, not by the current moment.
		long dstSavings = TimeZone.getDefault().inDaylightTime(new Date(currentDateOffset)) ? TimeZone.getDefault().getDSTSavings() : 0;

		// Adds the raw zone offset and, when the parsed instant is in daylight time, the DST
		// amount. For example, a time part of 1000 in a zone at +2 hours with no daylight saving
		// is read as 10:00 local and yields a Date that displays 12:00.
		resultDate = new Date(currentDateOffset + TimeZone.getDefault().getRawOffset() + dstSavings);
		MNSLog.e(LOG_TAG, "GetLocalDateStringFromUTCString localDate: " + resultDate.toString());
		return resultDate;
	}

	@Override
	protected int getDialogId() {
		// MNSNotificationDisplayer.onCreateDialog() compares against this id to decide whether to
		// call buildDialog().
		return DLG_PICK_CALENDAR;
	}

	@Override
	protected Dialog buildDialog() {
		// Requires mCalendars to be filled; items keep list order so the clicked index picks the
		// same entry's id.
		final CharSequence[] items = new CharSequence[mCalendars.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = mCalendars.get(i).name;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getController());
		String title = getStringResource("string.mns_notif_pick_calendar");
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// The insert runs on the UI thread through the content resolver; success closes
				// the view after the info delay, failure flips back.
				boolean success = saveToCalendar(mCalendars.get(item).id);
				String infoText = getStringResource(success ? "string.mns_notif_event_added_ok"
						: "string.mns_notif_event_added_nok");
				showInfoView(infoText, success);
			}
		});
		return builder.create();
	}

	private void showInfoView(String message, final boolean finishWhenUserReturns) {
		// Flips from the card to the info text; a one-shot timer after 2000 ms then either
		// dismisses (finishWhenUserReturns true) or flips back.
		final ViewSwitcher switcher = (ViewSwitcher) findViewByName("id.mns_notif_calendar_event_switcher");
		FixedWidthTextView infoTextView = (FixedWidthTextView) findViewByName("id.mns_notif_calendar_event_info_text");
		infoTextView.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_title", 0);

		int inAnimId = getResourceIdByName("anim.mns_notification_flip_in");
		int outAnimId = getResourceIdByName("anim.mns_notification_flip_out");
		switcher.setInAnimation(getController(), inAnimId);
		switcher.setOutAnimation(getController(), outAnimId);
		infoTextView.setText(message);
		switcher.showNext();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling ends the Timer's own thread once its single task has run.
				timer.cancel();
				// Timer tasks run on a background thread, so the view changes are posted to the UI
				// thread.
				getController().runOnUiThread(new Runnable() {
					public void run() {
						if (finishWhenUserReturns) {
							handleDismissal();
						} else {
							switcher.showPrevious();
						}
					}
				});
			}
		}, 2000);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean getUserCalendars() {
		// Before Ice Cream Sandwich the provider is queried by raw URI and column names, skipping
		// hidden calendars; later releases use CalendarContract, label rows with the account name
		// and apply no hidden filter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			String[] projection = new String[] { "_id", "name", "ownerAccount" };
			Uri calendars = Uri.parse("content://com.android.calendar/calendars");

			// managedQuery ties the cursor to the activity's lifecycle, which is why it is not
			// closed here.
			Cursor managedCursor = getController().managedQuery(calendars, projection, "hidden=0", null, null);
			if (managedCursor != null && managedCursor.moveToFirst()) {
				int nameIdx = managedCursor.getColumnIndex("name");
				int idIdx = managedCursor.getColumnIndex("_id");
				int ownerIdx = managedCursor.getColumnIndex("ownerAccount");
				do {
					CalendarEntry cEntry = new CalendarEntry();
					cEntry.id = managedCursor.getString(idIdx);
					cEntry.name = managedCursor.getString(nameIdx);
					// Inside a do-while, continue jumps to moveToNext(), so rows with a null id or
					// name are skipped without ending the loop.
					if (cEntry.id == null || cEntry.name == null) {
						continue;
					}
					String ownerAccount = managedCursor.getString(ownerIdx);
					// Rows with no owner, or an owner not containing calendar.google.com, are
					// kept; owners containing it are left out.
					if (ownerAccount == null || !ownerAccount.contains("calendar.google.com")) {
						mCalendars.add(cEntry);
					}
				} while (managedCursor.moveToNext());
			}
		} else {

			Uri calendars = CalendarContract.Calendars.CONTENT_URI;
			String[] projection = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
					CalendarContract.Calendars.OWNER_ACCOUNT };

			Cursor managedCursor = getController().managedQuery(calendars, projection, null, null, null);
			if (managedCursor != null && managedCursor.moveToFirst()) {
				int idIdx = managedCursor.getColumnIndex(CalendarContract.Calendars._ID);
				int nameIdx = managedCursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
				int ownerIdx = managedCursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
				do {
					CalendarEntry cEntry = new CalendarEntry();
					cEntry.id = managedCursor.getString(idIdx);
					cEntry.name = managedCursor.getString(nameIdx);
					if (cEntry.id == null || cEntry.name == null) {
						continue;
					}
					String ownerAccount = managedCursor.getString(ownerIdx);
					if (ownerAccount == null || !ownerAccount.contains("calendar.google.com")) {
						mCalendars.add(cEntry);
					}
				} while (managedCursor.moveToNext());
			}
		}
		// More than one calendar opens the picker, exactly one is saved to directly, none returns
		// false; true comes back even if that direct save fails, as the info view already reports
		// it.
		if (mCalendars.size() > 1) {
			// multiple calendars -> user picks
			getController().showDialog(DLG_PICK_CALENDAR);
		} else if (mCalendars.size() == 1) {
			// exactly 1 calendar found -> event added automatically
			boolean success = saveToCalendar(mCalendars.get(0).id);
			String infoText = getStringResource(success ? "string.mns_notif_event_added_ok" : "string.mns_notif_event_added_nok");
			showInfoView(infoText, success);
		} else {
			// no calendars found!
			return false;
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean saveToCalendar(String calendar_id) {
		// Title comes from the text extra and description from the title extra; the times are the
		// millis computed in build().
		ContentResolver cr = getController().getContentResolver();
		ContentValues values = new ContentValues();
		Uri uri = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			values.put("calendar_id", calendar_id);
			values.put("title", getIntent().getStringExtra("text"));
			values.put("description", getIntent().getStringExtra("title"));
			values.put("eventLocation", getIntent().getStringExtra("location"));
			values.put("dtstart", mStartDate.getTime());
			values.put("dtend", mEndDate.getTime());

			Uri calendars = Uri.parse("content://com.android.calendar/events");
			uri = cr.insert(calendars, values);
		} else {

			values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
			values.put(CalendarContract.Events.TITLE, getIntent().getStringExtra("text"));
			values.put(CalendarContract.Events.DESCRIPTION, getIntent().getStringExtra("title"));
			values.put(CalendarContract.Events.EVENT_LOCATION, getIntent().getStringExtra("location"));
			values.put(CalendarContract.Events.DTSTART, mStartDate.getTime());
			values.put(CalendarContract.Events.DTEND, mEndDate.getTime());
			// This path also supplies an event time zone, which the CalendarContract provider
			// requires for event inserts.
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
		}

		// A null URI from insert() is the only failure signal checked.
		return uri != null;
	}

	@Override
	protected String[] getFields() {
		// Order matches the capture groups of getRegex(): text x, url r, img_url i, img_action o,
		// title h, location l, begins b, ends d, feedback_url w, no n0, yes n1.
		return new String[] { "text", "url", "img_url", "img_action", "title", "location", "begins", "ends", "feedback_url", "no",
				"yes" };
	}

	@Override
	protected String getRegex() {
		// Each field is a lookahead from the start, so tags may appear in any order. x, h, l, b
		// and d must be present for a match; r, i, o, w, n0 and n1 sit in optional groups whose
		// captures stay null when absent. With greedy .* a repeated tag is captured from its last
		// opening tag.
		return "^" + // <text><url><img_url><img_action><title><location><begins><ends><feedback_url><no><yes>
				"(?=.*" + "<x>" + "(.+)" + "</x>" + ")" + "(?=(?:.*" + "<r>" + "(.+)" + "</r>" + ")?)"
                + "(?=(?:.*" + "<i>" + "(.+)" + "</i>" + ")?)" + "(?=(?:.*" + "<o>" + "(.+)" + "</o>" + ")?)" + "(?=.*" + "<h>"
                + "(.+)" + "</h>" +
				")" + "(?=.*" + "<l>" + "(.+)" + "</l>" + ")" + "(?=.*" + "<b>" + "(.+)" + "</b>" + ")" + "(?=.*" + "<d>" + "(.+)"
				+ "</d>" + ")" + "(?=(?:.*" + "<w>" + "(.+)" + "</w>" + ")?)" + "(?=(?:.*" + "<n0>" + "(.+)" + "</n0>" + ")?)" +
				"(?=(?:.*" + "<n1>" + "(.+)" + "</n1>" + ")?)" + ".*$";
	}
}
