package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.widget.ViewSwitcher;

import com.neusoft.mnslib.util.HttpUtilities;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides a base feedback implementation: sending feedback to a URL
 * and showing an informative view before dismissal.
 */
public abstract class FeedbackNotificationBuilder extends
		NotificationBuilder {
	
	/**
	 * The delay of the timer after showing the info view in milliseconds.
	 */
	private static final long SUCCESS_DELAY_MILLIS = 2000;
	
	FeedbackNotificationBuilder() {
		super();
	}
	
	FeedbackNotificationBuilder(Activity controller) {
		super(controller);
	}
	
	/**
	 * Subclasses must set their content view before calling this, because the switcher is looked
	 * up in it.
	 */
	@Override
	protected void build() {
		// Perform superclass build after since this needs the content view
		// set (which must occur after inflation)
		super.build();
		
		// Set switcher animation
		ViewSwitcher switcher = (ViewSwitcher) findViewByName("id.mns_notif_feedback_switcher");
		int animIn = getResourceIdByName("anim.mns_notification_flip_in");
		int animOut = getResourceIdByName("anim.mns_notification_flip_out");
		switcher.setInAnimation(getController(), animIn);
		switcher.setOutAnimation(getController(), animOut);
	}
	
	/**
	 * Sends the feedback by requesting the feedback URL with the
	 * feedback value appended.
	 * 
	 * @param url The prefix to the feedback URL.
	 * @param feedback The feedback value appended to the URL.
	 * @throws IOException Thrown if the server's response is anything
	 *             other that status code 200.
	 * @throws URISyntaxException Thrown if the resulting feedback URL
	 *             does not obey RFC 2396.
	 */
	protected void sendFeedback(String url, String feedback)
			throws IOException, URISyntaxException {
		DefaultHttpClient client = HttpUtilities.getHttpClient();
		HttpGet request = new HttpGet();
		request.setURI(new URI(url + feedback));
		int statusCode;
		try {
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
		} finally {
			// release the connection manager's resources
			client.getConnectionManager().shutdown();
		}
		
		// Only 200 counts as success; 204 or 302, for example, throws.
		if (statusCode == 200) {
			// success
		} else {
			throw new IOException("Got status " + statusCode);
		}
	}
	
	/**
	 * Shows the informative view and starts a timer after which the
	 * notification is dismissed. Note that this is synchronized to the
	 * UI thread.
	 */
	protected void showInfoView() {
		ViewSwitcher switcher = (ViewSwitcher) findViewByName("id.mns_notif_feedback_switcher");
		
		FixedWidthTextView infoView = (FixedWidthTextView) findViewByName("id.mns_notif_feedback_info_text");
		infoView.setWidthFromResourceName(getController(),
				"drawable.mns_notification_bg_title", 0);
		String msg = getStringResource("string.mns_notif_feedback_ok");
		infoView.setText(msg);
		
		switcher.showNext();
		
		// The task runs on the Timer's thread after 2000 ms. Dismissal is posted back to the UI
		// thread because the views may only be touched there.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				getController().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleDismissal();
					}
				});
			}
		}, SUCCESS_DELAY_MILLIS);
	}
}
