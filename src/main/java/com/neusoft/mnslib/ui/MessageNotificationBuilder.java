/*
 * Shows a custom action notification with a title, a body and two labelled buttons. build() fills
 * the views from intent extras named as in getFields(). Accept decodes the Base64 data extra and,
 * depending on the exe extra, either opens it as a web address or hands it to C2DMManager,
 * dismissing first in both cases. Reject just uses the base class's dismissal handler.
 */
package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.neusoft.mnslib.c2dm.C2DMManager;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/*
 * Builder for custom action notifications
 * 
 */
public class MessageNotificationBuilder extends NotificationBuilder {

	MessageNotificationBuilder() {
	}

	MessageNotificationBuilder(Activity controller) {
		super(controller);
	}

	@Override
	protected void build() {
		setContentView(getResourceIdByName("layout.mns_notification_type_custom_action"));

		super.build();

		// Title text shown at top of view
		TextView titleTextView = (TextView) findViewByName("id.mns_notif_custom_action_text_area_title");
		// Fixed-locale uppercasing keeps the title independent of the device language.
		titleTextView.setText(getIntent().getStringExtra("title").toUpperCase(Locale.ENGLISH));
		// Content text showed in view below title
		FixedWidthTextView contentTextView = (FixedWidthTextView) findViewByName("id.mns_notif_custom_action_text_area_content");
		contentTextView.setWidthFromResourceName(getController(), "drawable.mns_notification_bg_title", 40);
		contentTextView.setText(getIntent().getStringExtra("text"));
		// Button yes / accept
		ImageButton btnYes = (ImageButton) findViewByName("id.mns_notif_custom_action_button_accept");
		FittableTextView btnYesText = (FittableTextView) findViewByName("id.mns_notif_custom_action_button_accept_text");
		// Each label is anchored to its button's enabled drawable before the text is set.
		btnYesText.setAnchoringDrawable(getController(), "drawable.mns_notification_button_accept_enabled");
		btnYesText.setText(getIntent().getStringExtra("yes"));
		// Button no / reject
		ImageButton btnNo = (ImageButton) findViewByName("id.mns_notif_custom_action_button_reject");
		FittableTextView btnNoText = (FittableTextView) findViewByName("id.mns_notif_custom_action_button_reject_text");
		btnNoText.setAnchoringDrawable(getController(), "drawable.mns_notification_button_reject_enabled");
		btnNoText.setText(getIntent().getStringExtra("no"));

		btnYes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String url_processed_string;
				String url_base64 = getIntent().getStringExtra("data");
				// Base64.DEFAULT decoding; malformed input makes decode() throw
				// IllegalArgumentException, which this handler does not catch.
				byte[] decoded = Base64.decode(url_base64, Base64.DEFAULT);
				try {
					url_processed_string = new String(decoded, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					// If the charset were rejected, the undecoded Base64 text is used as is.
					url_processed_string = url_base64;
				}

				// exe is a required tag in getRegex(), so the extra is present; only 0 opens a
				// viewer and any other value goes to the app.
				if (getIntent().getStringExtra("exe").equals("0")) { // open the URL in a viewer
					if (!url_processed_string.startsWith("http://") && !url_processed_string.startsWith("https://")) {
						url_processed_string = "http://" + url_processed_string;
					}
					Uri uri = Uri.parse(url_processed_string);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					handleDismissal();
					getController().startActivity(intent);
				} else { // hand the data over to the app
					handleDismissal();
					C2DMManager.shared().handleAppSpecificData(getController(), url_processed_string);
				}
			}
		});
		btnNo.setOnClickListener(getDismissalHandler());
	}

	@Override
	protected String[] getFields() {
		// Order matches getRegex() groups: text x, url r, img_url i, img_action o, exe e, title h,
		// yes y, no n, data s; r, i and o are optional and the rest are required.
		return new String[] { "text", "url", "img_url", "img_action", "exe", "title", "yes", "no", "data" };
	}

	@Override
	protected String getRegex() {
		return "^" + // <text><url><img_url><img_action><exe><title><yes><no><data>
				"(?=.*<x>(.+)</x>)" + "(?=(?:.*<r>(.+)</r>)?)" + "(?=(?:.*<i>(.+)</i>)?)" + "(?=(?:.*<o>(.+)</o>)?)"
				+ "(?=.*<e>(.+)</e>)"
				+ "(?=.*<h>(.+)</h>)" + "(?=.*<y>(.+)</y>)" + "(?=.*<n>(.+)</n>)" + "(?=.*<s>(.+)</s>)" + ".*$";
	}

}
