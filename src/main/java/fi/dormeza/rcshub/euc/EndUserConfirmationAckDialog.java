package fi.dormeza.rcshub.euc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.utils.Utils;

/**
 * 
 * Dialog to show the end user confirmation request result
 */
public class EndUserConfirmationAckDialog extends Activity {
	private String subject = null;
	private String text = null;
	AlertDialog dialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		subject = b.getString("subject");
		text = b.getString("text");
		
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
	    	
	    	// Create the dialog
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(subject);
	    	builder.setView(v);
	    	builder.setCancelable(false);

	    	// Set "OK" -button
	    	builder.setPositiveButton(2131230783, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			finish();
	    		}
	    	});

	    	// Show the dialog
	    	dialog = builder.show();
	    	
		} catch (Exception exception) {
			// Dialog can not be shown, close the activity
			Log.e("EndUserConfirmationAckDialog", "Can't show dialog", exception);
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
		Log.d("EndUserConfirmationAckDialog", "onDestroy");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Show Ack message dialog
	 * 
	 * @param context Context
	 * @param subject Subject
	 * @param text Text
	 * @param status Status
	 */
	public static void showAckDialog(Context context,
			String subject, String text, String status) {
		Intent intent = new Intent(context, EndUserConfirmationAckDialog.class);
		intent.putExtra("subject", subject);
		intent.putExtra("text", text);
		intent.putExtra("status", status);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
