/*
 * Shows a confirmation request as a non-cancelable dialog with accept and reject buttons,
 * optionally with a PIN field, and reports the choice through TermsApi on a background thread.
 * showDialog starts the activity and also posts an "euc" notification that reopens it with the
 * same extras, which onCreate reads back. Either button sets clicked, cancels that notification,
 * starts the API call and finishes at once. If the activity is destroyed without a click,
 * onDestroy posts the notification again when no matching pending intent exists. The TermsApi
 * connection opened in onCreate is closed in onDestroy.
 */
package fi.dormeza.rcshub.euc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.service.api.client.terms.TermsApi;
import fi.dormeza.rcshub.utils.Utils;

/**
 * 
 * Dialog to show the end user confirmation request
 */
public class EndUserConfirmationRequestActivity extends Activity {
	
	/**
	 * Together with the "euc" tag this fixed id makes every post replace the previous request
	 * notification and lets each button's cancel remove it, so at most one request notification is
	 * shown.
	 */
	private static int mNotificationId = 444444444;
	private String subject = null;
	private String text = null;
	private TermsApi mTermsApi = null;
	private boolean pin = false;
	private String id = null;
	AlertDialog dialog = null;
	private EditText input;
	private String acceptButtonLabel;
	private String rejectButtonLabel;
	/**
	 * Set by either button before finish; onDestroy reads it to decide whether the request must
	 * stay reachable from a notification.
	 */
	private boolean clicked= false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras come from showDialog or from the intent rebuilt in onDestroy, and both use
		// these same keys.
		Bundle b = getIntent().getExtras();
		subject = b.getString("subject");
		text = b.getString("text");
		pin = b.getBoolean("pin");
		id = b.getString("id");
		acceptButtonLabel = b.getString("acceptButtonLabel");
		rejectButtonLabel = b.getString("rejectButtonLabel");
		
		Log.d("EndUserConfirmationRequestActivity", "onCreate\n    - subject = " + subject + "\n    - text = " + text + "\n    - id = " + id);
		 
		// Kept open for the activity's lifetime because the button threads call acceptTerms or
		// rejectTerms on it after the dialog closes.
		mTermsApi = new TermsApi(getApplicationContext());
		mTermsApi.connectApi();

		
		// Any exception while building the dialog finishes the activity; onDestroy then runs with
		// clicked still false.
		try {
			ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.Dialog);
	    	View v = LayoutInflater.from(wrapper).inflate(R.layout.end_user_confirmation_dialog, null);

	    	SpannableStringBuilder buf = new SpannableStringBuilder();
	    	buf.append(text);
	    	
	    	// Activate links e.g. web, email, phone, map if found
	    	Linkify.addLinks(buf, Linkify.ALL);
	    	
	    	// Set the text to the dialog
	    	((TextView)v.findViewById(R.id.message)).setText(buf);
	    	((TextView)v.findViewById(R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	    	
	    	// PIN mode reveals the editor that the layout otherwise hides.
	    	if (pin) {
	    		input = (EditText) v.findViewById(R.id.pinEditor);
	    		input.setVisibility(View.VISIBLE);
	    		
	    		// The watcher reads the dialog field, which builder.show() assigns below, so it
	    		// relies on the field being typed into only after the dialog is shown.
	    		input.addTextChangedListener(new TextWatcher() {
	    			public void afterTextChanged (Editable s) {
	    				// Clearing the field disables accept again; typing re-enables it and swaps
	    				// the PIN-requested label back to the accept label.
	    				if (s.length() == 0) {
	    					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	    				} else {
	    					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	    					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(acceptButtonLabel);
	    				}
	    			}
	    			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
	    			}
	    			public void onTextChanged (CharSequence s, int start, int before, int count) {
	    			}
	    		});
	    	}
	    	
	    	// Create the dialog
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(subject);
	    	builder.setView(v);
	    	builder.setCancelable(false);
	    	
	    	// Set "Accept" -button
	    	builder.setPositiveButton(acceptButtonLabel, acceptBtnListener);
	    	// Set "Reject" -button
	    	builder.setNegativeButton(rejectButtonLabel, declineBtnListener);

	    	// Show the dialog
	    	dialog = builder.show();
	    	
	    	//if pin request, set positive button disabled until pin typed
	    	if (pin) {
	    		// Buttons exist only after show(), so the disabled state and PIN-requested label
	    		// are set here and undone by the watcher on the first typed character.
	    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	    		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.euc_pin_requested);
			}
	    	
		} catch (Exception exception) {
			// Dialog can not be shown, close the activity
			finish();
		}
	}

	 @Override
    protected void onStart() {
		super.onStart();

	    // Send screen view event to the tracker
	    Utils.sendScreenToTracker(this, getLocalClassName());
	}

	 /**
    * Called when Activity no longer visible.
    */
	 @Override
	 public void onStop() {
		 super.onStop();
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("EndUserConfirmationRequestActivity", "onDestroy. Disconnect API");
		mTermsApi.disconnectApi();
		if (dialog != null) {
			dialog.dismiss();
		}
		// Closing without a choice, such as from the failure path in onCreate, leaves the request
		// pending, so it is re-offered as a notification.
		if(clicked==false){
			Intent intenttest = new Intent(this, EndUserConfirmationRequestActivity.class); //checkif the same intent already exists
			// FLAG_NO_CREATE returns null when no matching pending intent exists; matching ignores
			// extras, so the one from showDialog (same class, request code 0) also counts.
			PendingIntent test = PendingIntent.getActivity(this, 0, intenttest, PendingIntent.FLAG_NO_CREATE);
			if(test == null){
				Intent intent = new Intent(this,EndUserConfirmationRequestActivity.class);
				intent.putExtra("subject", subject);
				intent.putExtra("text", text);
				intent.putExtra("id", id);
				intent.putExtra("pin", pin);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("acceptButtonLabel", acceptButtonLabel);
				intent.putExtra("rejectButtonLabel", rejectButtonLabel);
				// FLAG_UPDATE_CURRENT overwrites the extras of an existing match, so tapping opens
				// this request's values.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				int icon = 2130837888;
				Notification notif = new Notification(icon,subject, System.currentTimeMillis());
				notif.flags = Notification.FLAG_AUTO_CANCEL;
				notif.setLatestEventInfo(this,
						subject, null, contentIntent);
				// Only vibration is kept here, unlike showDialog which adds DEFAULT_ALL.
				notif.defaults = 0; // Clear all value
				notif.defaults |= Notification.DEFAULT_VIBRATE;
				Log.d("EndUserConfirmationRequestActivity", "Show notification for id " + id );
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify("euc", mNotificationId, notif);
				Utils.illuminateDisplay(this);
			}
			  
		}
	}

    /**
     * Accept button listener
     */
	private DialogInterface.OnClickListener acceptBtnListener = new DialogInterface.OnClickListener() {
		// A second guard besides the disabled button: with an empty PIN only a toast is shown, no
		// API call is made and clicked stays false.
		public void onClick(DialogInterface dialog, int which) {
			if (pin && input.getText().toString().length() == 0) {
				Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.euc_pin_requested), Toast.LENGTH_LONG).show();
			} else {
				clicked = true;
				// The API call runs off the main thread while finish() proceeds immediately, so
				// its outcome is never shown by this activity.
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel("euc",mNotificationId);
							Log.d("EndUserConfirmationRequestActivity", "euc"+id);
							if (pin) {
								Log.d("EndUserConfirmationRequestActivity", "pin requested reading it from user input field");
								Log.d("EndUserConfirmationRequestActivity", "pin entered");
								mTermsApi.acceptTerms(id,input.getText().toString());
							} else {
								mTermsApi.acceptTerms(id, null);
							}
						} catch (Exception exception) {
							// Failures are only logged; nothing is retried or shown to the user.
							exception.printStackTrace();
							Log.d("EndUserConfirmationRequestActivity",  "Failed to accept the incomining request");
						}
					}   	
				};
				thread.start();
				finish();
			}
		}
	};

	/**
	 * Decline button listener
	 */
	private DialogInterface.OnClickListener declineBtnListener = new DialogInterface.OnClickListener() {
		// Unlike accept, reject never checks the PIN field; in PIN mode rejectTerms receives a
		// fixed string rather than the typed text.
		public void onClick(DialogInterface dialog, int which) {
			clicked = true;
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel("euc",mNotificationId);
						Log.d("EndUserConfirmationRequestActivity", "euc"+id);
						if (pin) {
							mTermsApi.rejectTerms(id, "1234");
						} else {
							mTermsApi.rejectTerms(id, null);
						}
					} catch (Exception exception) {
						// Rejecting failed, do nothing
					}
				}
			};
			thread.start();
			finish();
		}
	};
	
	/**
	 * Show message dialog
	 * 
	 * @param context Context
	 * @param subject Subject
	 * @param text Text
	 * @param id ID
	 * @param pin Pin field
	 * @param acceptlabel label for accept button
	 * @param rejectlabel label for reject button
	 */
	public static void showDialog(Context context,
			String subject, String text, String id, boolean pin, String acceptlabel, String rejectlabel) {
		// The request is shown twice: as this activity at once and as a notification that reopens
		// it, removed when a button is chosen.
		Intent intent = new Intent(context, EndUserConfirmationRequestActivity.class);
		intent.putExtra("subject", subject);
		intent.putExtra("text", text);
		intent.putExtra("id", id);
		intent.putExtra("pin", pin);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("acceptButtonLabel", acceptlabel);
		intent.putExtra("rejectButtonLabel", rejectlabel);
		context.startActivity(intent);
		// Request code 0 with this activity class is what the FLAG_NO_CREATE check in onDestroy
		// looks up.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = 2130837888;
		Notification notif = new Notification(icon,subject, System.currentTimeMillis());
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.setLatestEventInfo(context,
				subject, null, contentIntent);
		notif.defaults |= Notification.DEFAULT_ALL;
		
		Log.d("EndUserConfirmationRequestActivity", "Show notification for id " + id );
		// Send the notifications
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify("euc", mNotificationId, notif);
		Utils.illuminateDisplay(context);
	}
}
