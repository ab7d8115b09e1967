/*
 * An Activity that shows one dialog for a file transfer, chosen by the launching Intent's action,
 * and then finishes. onCreate registers a cancel broadcast receiver and then picks among these
 * dialogs: no-capability (either general or for a named contact), no location push, compression
 * progress, and unexpected or out-of-memory error. It finishes at once for an unknown action or a
 * missing contact. Cancelling the progress dialog returns RESULT_CANCELED. The cancel broadcast
 * returns RESULT_OK only while no alert is shown. OK dialogs finish without setting a result.
 * onDestroy dismisses any dialog and unregisters the receiver.
 */
package fi.dormeza.rcshub.filetransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;

/**
 * FileTransferDialogActivity handles showing progress dialogs and dialog events.
 */
public class FileTransferDialogActivity extends Activity {

    /**
     * Broadcast action that closes this activity, unless an alert dialog is showing.
     */
    public static final String FILE_TRANSFER_CANCEL_DIALOG_RECEIVER = "fi.dormeza.rcshub.filetransfer.FILE_TRANSFER_CANCEL_DIALOG";

    /**
	 * Intent values
	 */
    public static final String FT_ACTION_SHOW_COMPRESS_PROGRESS = "fi.dormeza.rcshub.SHOW_IMAGE_COMPRESS_PROGRESS";
    public static final String FT_ACTION_DIALOG_NO_CAPS = "fi.dormeza.rcshub.SHOW_DIALOG_NO_CAPS";
	public static final String FT_ACTION_DIALOG_NO_GEOLOC_PUSH = "fi.dormeza.rcshub.SHOW_DIALOG_NO_GEOLOC_PUSH";
	/**
	 * Extra holding the contact URI used to look up a display name.
	 */
	public static final String FT_DIALOG_CONTACT_EXTRA = "contact";
	/**
	 * Boolean extra; when true, the no-capability action shows the general service-unavailable
	 * dialog and ignores the contact.
	 */
	public static final String FT_DIALOG_COMMON_NOT_AVAILABLE = "serviceNotAvailable";
    public static final String FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION = "fi.dormeza.rcshub.SHOW_DIALOG_UNEXCEPTED_EXCEPTION";
    public static final String FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR = "fi.dormeza.rcshub.SHOW_DIALOG_OUT_OF_MEMORY_ERROR";

    /**
     * Cancel receiver. Finishes this activity when a cancel dialog broadcast arrives.
     */
    private BroadcastReceiver mCancelReceiver = null;

    /**
     * Progress dialog.
     */
    private Dialog mDialog = null;

    /**
	 * Alert dialog.
	 */
	private AlertDialog mAlertDialog = null;

    /**
     * Not static, so it can read the enclosing activity's mAlertDialog.
     */
    public class FileTransferDialogReceiver extends BroadcastReceiver {

        private Activity mActivity = null;

        FileTransferDialogReceiver(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("FileTransferDialogReceiver", "onReceive");
            if (intent.getAction().equals(FILE_TRANSFER_CANCEL_DIALOG_RECEIVER)) {
                // An alert stays up until the user presses OK, so in practice the broadcast closes
                // only the progress dialog case or an activity with no dialog.
                if (mActivity != null && mAlertDialog == null) {
    				Intent outIntent = new Intent();
    		    	mActivity.setResult(Activity.RESULT_OK, outIntent);
                    mActivity.finish();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
		Log.d("FileTransferDialogActivity", "onDestroy");
    	super.onDestroy();
    	
    	// Dismissing here stops a dialog window from outliving the destroyed activity.
    	if (mDialog != null) {
	        mDialog.dismiss();
	    }
    	
    	if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
    	
    	// onCreate always registers the receiver before any early finish, so this unregister
    	// always has a matching registration.
    	unregisterReceiver(mCancelReceiver);
    	mCancelReceiver = null;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.lockScreenOrientation(this);
		Log.d("FileTransferDialogActivity", "onCreate");

        mDialog = null;

        // Registered before the action is examined, so a cancel broadcast arriving while the
        // progress dialog is up finishes the activity.
        mCancelReceiver = new FileTransferDialogReceiver(this);
        registerReceiver(mCancelReceiver, new IntentFilter(FILE_TRANSFER_CANCEL_DIALOG_RECEIVER));

        if (getIntent().getAction().equals(FT_ACTION_DIALOG_NO_CAPS)) {
            Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_NO_CAPS");
            String contact = getIntent().getStringExtra(FT_DIALOG_CONTACT_EXTRA);
			boolean commonDialog = getIntent().getBooleanExtra(FT_DIALOG_COMMON_NOT_AVAILABLE, false);
			// The general flag takes precedence; the contact is only read when it is false.
			if (commonDialog) {
				showCommonNotAvailableDialog();
			}
			else {
				if (contact != null) {
					showNotAvailableDialog(contact);
				}
				else {
					finish();
				}
			}
        } else if (getIntent().getAction().equals(FT_ACTION_DIALOG_NO_GEOLOC_PUSH)) {
            Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_NO_GEOLOC_PUSH");
            String contact = getIntent().getStringExtra(FT_DIALOG_CONTACT_EXTRA);
			if (contact != null) {
				showNotGeolocPushCapaple(contact);
			}
			else {
				finish();
			}
        } else if (getIntent().getAction().equals(FT_ACTION_SHOW_COMPRESS_PROGRESS)) {
			Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_SHOW_COMPRESS_PROGRESS");
            startProgressBarDialog();
        } else if (getIntent().getAction().equals(FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION) ||
                   getIntent().getAction().equals(FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR)) {
            Log.d("FileTransferDialogActivity", "onCreate. Intent.FT_ACTION_DIALOG_UNEXCEPTED_EXCEPTION");
            // Both error actions share this branch; the action decides whether the out-of-memory
            // or the general text is shown.
            boolean isOutOfMemory = getIntent().getAction().equals(FT_ACTION_DIALOG_OUT_OF_MEMORY_ERROR);
            showUnexpectedExceptionDialog(isOutOfMemory);
        } else {
            // Unknown actions finish at once without showing anything.
            finish();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		
    	Utils.sendScreenToTracker(this, getLocalClassName());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * 显示压缩进度运行框
	 */
	private void startProgressBarDialog() {
		// A translucent, untitled dialog that holds the compression progress layout.
		mDialog  = new Dialog(this, android.R.style.Theme_Translucent);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.file_transfer_compress_progress);//文件正在压缩中...
        // Cancelable, so pressing Back calls onCancel, which finishes with RESULT_CANCELED.
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Intent outIntent = new Intent();
		    	FileTransferDialogActivity.this.setResult(Activity.RESULT_CANCELED, outIntent);
		    	FileTransferDialogActivity.this.finish();
			}
        });
        mDialog.show();
	}

	private void showNotAvailableDialog(String contact) {
		// The number is taken out of the contact URI and turned into a contact name for the
		// message text.
		String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact), getApplicationContext());
		showOkDialog(getApplicationContext().getResources().getString(R.string.ft_transfer_failed_dlg_title), 
				     getApplicationContext().getResources().getString(R.string.ft_error_contact_not_available, displayname));
	}

    private void showUnexpectedExceptionDialog(boolean isOutOfMemory) {

        // Dismisses any earlier progress or alert dialog before showing the error.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
            mAlertDialog = null;
		}

        if(isOutOfMemory) {
            showOkDialog(getApplicationContext().getResources().getString(R.string.out_of_memory_dlg_title),
                    getApplicationContext().getResources().getString(R.string.out_of_memory_dlg_content));

        } else {
            showOkDialog(getApplicationContext().getResources().getString(R.string.general_error_dialog_title),
                        getApplicationContext().getResources().getString(R.string.common_dlg_content_try_again));
        }
    }

	private void showCommonNotAvailableDialog() {
		showOkDialog(getApplicationContext().getResources().getString(R.string.rcs_core_not_available),
					 getApplicationContext().getResources().getString(R.string.common_dlg_content_feature_unavailable_try_again));
	}

	private void showNotGeolocPushCapaple(String contact) {
		String displayname = ChatUtils.getContactNameFromNumber(PhoneUtils.extractNumberFromUri(contact), getApplicationContext());
		// The display name is formatted into both the title and the message.
		showOkDialog(getApplicationContext().getResources().getString(R.string.lp_notification_location_share_failed_title, displayname), 
				     getApplicationContext().getResources().getString(R.string.lp_notification_location_share_failed_unavailable_descr, displayname));
	}

    private void showOkDialog(String title, String message) {
		// Cannot be cancelled, so only OK closes it. That finishes the activity without setResult,
		// and the caller gets the default RESULT_CANCELED.
		mAlertDialog = new AlertDialog.Builder(this)
		.setTitle(title).setMessage(message)
		.setCancelable(false).setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
        }).show();
	}

}
