/*
 * Answers a presence invitation by connecting PresenceApi in onCreate and showing the dialog, or
 * reattaching to it after recreation. An accept either starts AcceptInvitationTask at once or,
 * while the API is not yet connected, is held in mAcceptPending until the listener sees a
 * connection. If the API turns out disabled, the held accept ends in a failure toast. Every exit
 * from the dialog finishes the activity, and onDestroy detaches the listener and disconnects the
 * API.
 */
package fi.dormeza.rcshub.presence;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.presence.PresenceApi;
import fi.dormeza.rcshub.utils.ContactUtils;

/**
 * Answers a contact's invitation to share presence (action fi.dormeza.rcshub.PRESENCE_INVITATION,
 * extras "contact" and "contactDisplayname"). Shows PresenceInvitationDialogFragment; accepting
 * shares the own presence with the contact through PresenceApi, ignoring leaves the invitation
 * unanswered. The activity finishes with the dialog.
 */
public class PresenceInvitationActivity extends SherlockFragmentActivity implements
        PresenceInvitationDialogFragment.OnActionListener {

    private static final String DTAG = "PresenceInvitationActivity";

    private static final String DIALOG_TAG = "PresenceInvitationDialog";

    private String mContact = null;

    private PresenceApi mPresenceApi = null;

    private boolean mPresenceApiConnected = false;

    /**
     * Accepted before the API was connected; the answer is sent on connection
     */
    private boolean mAcceptPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mContact = intent.getStringExtra("contact");
        String displayName = intent.getStringExtra("contactDisplayname");
        // Without a contact there is nothing to answer, so the activity closes before connecting
        // the API or showing any dialog.
        if (mContact == null) {
            finish();
            return;
        }

        mPresenceApi = new PresenceApi(getApplicationContext());
        mPresenceApi.addApiEventListener(mPresenceApiListener);
        // Connecting is asynchronous, so the accept handler cannot assume the API is ready and
        // checks mPresenceApiConnected first.
        mPresenceApi.connectApi();

        PresenceInvitationDialogFragment dialog = (PresenceInvitationDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(DIALOG_TAG);
        // After the activity is recreated, the fragment manager still holds the dialog. Only the
        // listener is reattached to this new instance, because showing it again would stack a
        // second dialog.
        if (dialog == null) {
            dialog = new PresenceInvitationDialogFragment();
            // A non-empty display name is preferred over the raw number. The warning appears when
            // the number is not in the address book.
            dialog.setSender(displayName != null && displayName.length() > 0 ? displayName : mContact)
                    .setShowUnidentifiedSenderWarning(!ContactUtils.isNumberInAddressBook(mContact));
            dialog.setOnActionListener(this);
            dialog.show(getSupportFragmentManager(), DIALOG_TAG);
        } else {
            dialog.setOnActionListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenceApi != null) {
            mPresenceApi.removeApiEventListener(mPresenceApiListener);
            mPresenceApi.disconnectApi();
        }
    }

    @Override
    public void onPresenceInvitationAccepted() {
        if (mPresenceApiConnected) {
            // The task calls inviteContact off the main thread and finishes the activity once it
            // has a result.
            new AcceptInvitationTask().execute(mContact);
        } else {
            mAcceptPending = true;
        }
    }

    @Override
    public void onPresenceInvitationDeclined() {
        finish();
    }

    @Override
    public void onRememberSelectionCheckboxChecked() {
    }

    @Override
    public void onRememberSelectionCheckboxUnchecked() {
    }

    @Override
    public void onDialogCanceled() {
        finish();
    }

    /**
     * The flag is cleared before the task starts, so a later reconnection does not send the answer
     * a second time.
     */
    private ClientApiListener mPresenceApiListener = new ClientApiListener() {
        public void handleApiConnected() {
            mPresenceApiConnected = true;
            if (mAcceptPending) {
                mAcceptPending = false;
                new AcceptInvitationTask().execute(mContact);
            }
        }

        public void handleApiDisconnected() {
            mPresenceApiConnected = false;
        }

        // A disabled API can never deliver the held accept, so the user is told that it failed
        // instead of waiting.
        public void handleApiDisabled() {
            mPresenceApiConnected = false;
            if (mAcceptPending) {
                mAcceptPending = false;
                showFailedToastAndFinish();
            }
        }
    };

    private void showFailedToastAndFinish() {
        Toast.makeText(getApplicationContext(), getString(R.string.presence_invite_failed_toast, mContact),
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Shares the own presence with the contact who invited
     */
    private class AcceptInvitationTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... contacts) {
            try {
                // Any exception from the API call counts as a failure, so onPostExecute shows the
                // toast rather than ending silently.
                return mPresenceApi.inviteContact(contacts[0]);
            } catch (Exception e) {
                Log.e(DTAG, "inviteContact", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both outcomes end the activity; only a failure shows the toast naming the contact.
            if (result) {
                finish();
            } else {
                showFailedToastAndFinish();
            }
        }
    }
}
