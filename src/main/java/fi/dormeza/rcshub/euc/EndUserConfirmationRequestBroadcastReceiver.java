/*
 * Routes end user confirmation broadcasts by the status extra: a non-null status marks an
 * acknowledgement shown by EndUserConfirmationAckDialog, otherwise the intent is a request passed
 * to EndUserConfirmationRequestActivity.showDialog with its id, pin flag (false when absent) and
 * button labels.
 */
package fi.dormeza.rcshub.euc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver class for receiving End User Confirmation notifications.
 * 
 */
public class EndUserConfirmationRequestBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Receiving broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String subject = intent.getStringExtra("subject");
		String text = intent.getStringExtra("text");
		String id = intent.getStringExtra("id");
		String status = intent.getStringExtra("status");
		boolean pin = intent.getBooleanExtra("pin",false);
		String acceptButtonLabel = intent.getStringExtra("acceptButtonLabel"); 
		String rejectButtonLabel = intent.getStringExtra("rejectButtonLabel");
		
		// Request-only extras such as id, pin and the labels are ignored for acknowledgements.
		if (status != null) {
			EndUserConfirmationAckDialog.showAckDialog(context, subject, text, status);
		} else {
			EndUserConfirmationRequestActivity.showDialog(context, subject, text, id, pin, acceptButtonLabel, rejectButtonLabel);
		}
	}
}
