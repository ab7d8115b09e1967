package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * "Basic" default notification. There are no JS libraries, no Webviews,
 * nor anything of the sort: it's just a background image, plain text, and
 * a save button.
 */
public class BasicNotificationBuilder extends NotificationBuilder {
	
	BasicNotificationBuilder() {
		super();
	}
	
	BasicNotificationBuilder(Activity controller) {
		super(controller);
	}
	
	/**
	 * setContentView must run before super.build(), which looks up views in that layout.
	 */
	@Override
	protected void build() {
		// Set inflated view as content view
		setContentView(getResourceIdByName("layout.mns_notification_type_basic"));
		
		// Perform superclass build after since this needs the content view
		// set (which must occur after inflation)
		super.build();
		
		// Set the text and width of the main text area
		FixedWidthTextView textArea = (FixedWidthTextView) findViewByName("id.mns_notif_basic_text_area");
		// Maximum width is the title background's intrinsic width less 40 px.
		textArea.setWidthFromResourceName(getController(),
				"drawable.mns_notification_bg_title", 40);
		
		// If there's a text component of the payload, use that.
		String txt = getIntent().getStringExtra("text");
		// Visibility changes only when the payload has text; otherwise the layout default stays.
		if (txt != null) {
			textArea.setVisibility(View.VISIBLE);
			textArea.setText(txt);
		}
		
		// Wire up button handlers
		ImageView saveBtn = (ImageView) findViewByName("id.mns_notif_basic_button_save");
		saveBtn.setOnClickListener(getDismissalHandler());
	}
	
	@Override
	protected String[] getFields() {
		// Order must match the capture groups of getRegex: group 1 text, 2 url, 3 img_url, 4
		// img_action.
		return new String[] {
				"text",
				"url",
				"img_url",
				"img_action"};
	}
	
	@Override
	protected String getRegex() {
		// text | url | image url | image action
		return "^(?=(?:.*<x>(.+)</x>)?)(?=(?:.*<r>(.+)</r>)?)(?=(?:.*<i>(.+)</i>)?)(?=(?:.*<o>(.+)</o>)?).*$";
	}
}
