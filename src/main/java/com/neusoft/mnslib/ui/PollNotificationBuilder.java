/*
 * Builds the yes/no poll screen. It inflates the poll layout, runs the shared header and image
 * setup, and shows the text extra. It then wires both buttons to send the stored yes or no value
 * to the feedback url. Sending uses the inherited sendFeedback off the UI thread and calls
 * showInfoView only after it succeeds.
 */
package com.neusoft.mnslib.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import com.neusoft.mnslib.util.MNSLog;

public class PollNotificationBuilder extends FeedbackNotificationBuilder
{

	/**
	 * Used by intentFromPayload to read the regex and fields.
	 */
	PollNotificationBuilder()
	{
		super();
	}

	PollNotificationBuilder( Activity controller )
	{
		super( controller );
	}

	@Override
	protected void build()
	{
		setContentView( getResourceIdByName( "layout.mns_notification_type_poll" ) );
		super.build();
		FixedWidthTextView textView = ( FixedWidthTextView ) findViewByName( "id.mns_notif_poll_poll_text" );
		// The text width is derived from the title background drawable plus an offset of 40.
		textView.setWidthFromResourceName( getController(), "drawable.mns_notification_bg_title", 40 );

		ImageButton acceptButton = ( ImageButton ) findViewByName( "id.mns_notif_poll_button_accept" );
		ImageButton rejectButton = ( ImageButton ) findViewByName( "id.mns_notif_poll_button_reject" );

		String tmpUrl = getIntent().getStringExtra( FB_URL_FIELD );
		if ( tmpUrl != null )
		{
			if ( !tmpUrl.startsWith( HTTP ) && !tmpUrl.startsWith( HTTPS ) )
			{
				tmpUrl = HTTP + tmpUrl;
			}
		}
		final String feedbackUrl = tmpUrl;

		String textField = getIntent().getStringExtra( TXT_FIELD );
		textView.setText( textField );

		acceptButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				String yesParam = getIntent().getStringExtra( YES_FIELD );
				handleSending( feedbackUrl, yesParam );
			}
		} );

		rejectButton.setOnClickListener( new View.OnClickListener()
		{

			@Override
			public void onClick( View view )
			{
				String noParam = getIntent().getStringExtra( NO_FIELD );
				handleSending( feedbackUrl, noParam );
			}
		} );
	}
	
	/**
	 * url may be null when the payload had no http scheme fix to apply, and queryParam is the yes
	 * or no extra read at click time.
	 */
	private void handleSending( final String url, final String queryParam )
	{
		// The request runs off the UI thread. A failure is only logged, and the info view is then
		// not shown.
		new AsyncTask< Void, Void, Boolean >()
		{
			
			@Override
			protected Boolean doInBackground( Void... params )
			{
				try
				{
					sendFeedback( url, queryParam );
					return true;
				}
				catch ( Exception e )
				{
					MNSLog.e( getClass().getSimpleName(), "Failed to send feedback!", e );
				}
				return false;
			}

			@Override
			protected void onPostExecute( Boolean sent )
			{
				if ( sent )
				{
					showInfoView();
				}
			}
		}.execute();
	}

	@Override
	protected String[] getFields()
	{
		// Same order as the groups in getRegex()
		return new String[]{ TXT_FIELD, FB_URL_FIELD, NO_FIELD, YES_FIELD, URL_FIELD, IURL_FIELD, IMG_ACTION_FIELD };
	}

	@Override
	protected String getRegex()
	{
		// Each lookahead restarts at the beginning, so tags may appear in any order. <x>, <w>,
		// <n0> and <n1> are required, while <r>, <i> and <o> are optional and leave their groups
		// null when absent.
		return "^" + "(?=.*<x>(.+)</x>)" + "(?=.*<w>(.+)</w>)" + "(?=.*<n0>(.+)</n0>)" + "(?=.*<n1>(.+)</n1>)"
			+ "(?=(?:.*<r>(.+)</r>)?)" + "(?=(?:.*<i>(.+)</i>)?)" + "(?=(?:.*<o>(.+)</o>)?)" + ".*$";
	}
}
