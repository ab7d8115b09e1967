/*
 * Shows an incoming live video offer with the contact's name, and lets the user accept or decline
 * it. Accepting copies the launching intent and drops the acceptance extra. It then sends the
 * intent to IpCallActivity as a new task and closes this screen. Declining, including by Back,
 * disables both buttons and binds VideoShareService. The connection callback then stops the share
 * if it is still waiting, unbinds and closes. mIsDeclining makes any later decline a no-op while
 * that bind is pending.
 */
package fi.dormeza.rcshub.videoshare_new;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;

/**
 * Incoming live video invitation: the user accepts the video, which opens it on the call
 * screen, or declines it.
 */
public class VideoShareInvitationActivity extends Activity {

    private static final String DTAG = "VideoShareInvitationActivity";

    /**
     * Extra asking the call screen to show this acceptance UI
     */
    private static final String EXTRA_SHOW_ACCEPTANCE = "show_acceptance";

    /**
     * Is the decline waiting for the service
     */
    private boolean mIsDeclining = false;

    /**
     * Declines the share once the service is bound
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        // Stops the share only while the service still reports it waiting, so a share that has
        // started or ended in the meantime is left alone. The cast relies on the service handing
        // out its local binder.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(DTAG, "onServiceConnected");
            VideoShareService shareService = ((VideoShareService.VideoShareServiceBinder) service).getService();
            if (shareService.isIncomingShareWaiting()) {
                shareService.stopIncomingVideoShare();
            }
            // Unbinds before finishing so the binding does not outlive the activity and keep the
            // service alive.
            unbindService(this);
            finish();
        }

        // A lost service closes the screen without declining anything further.
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_share_invitation);
        // A touch outside the window does not finish the activity, so it is left only through
        // accept, decline or Back.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        // The contact number and display name come from the intent the service built for this
        // offer.
        String contactName = ChatUtils.getContactNameFromNumber(
                IpCallIntentApi.getContactNumber(intent),
                IpCallIntentApi.getContactDisplayName(intent), this);
        ((TextView) findViewById(R.id.videoShareInvitationText))
                .setText(contactName + " wants to share live video with you.");

        findViewById(R.id.videoShareInvitationAcceptButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.videoShareInvitationDeclineButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                decline();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back declines the offer rather than just closing, so the service is not left with a
        // share waiting for an answer.
        decline();
    }

    /**
     * Open the video on the call screen, which accepts it
     */
    private void accept() {
        Log.d(DTAG, "accept");
        // Copying the launching intent keeps its contact and session extras. Removing
        // show_acceptance stops the call screen from asking again about a share already accepted
        // here.
        Intent callIntent = new Intent(getIntent());
        callIntent.removeExtra(EXTRA_SHOW_ACCEPTANCE);
        callIntent.setClass(getApplicationContext(), IpCallActivity.class);
        // setFlags replaces every flag copied from the launching intent, leaving only NEW_TASK.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
        finish();
    }

    /**
     * Decline the video
     */
    private void decline() {
        Log.d(DTAG, "decline");
        // The flag is never reset, so a second tap or Back during the pending bind returns here.
        if (mIsDeclining) {
            return;
        }
        mIsDeclining = true;
        // Disabling both buttons keeps accept from running after a decline has begun.
        findViewById(R.id.videoShareInvitationAcceptButton).setEnabled(false);
        findViewById(R.id.videoShareInvitationDeclineButton).setEnabled(false);
        // If the bind cannot be made, the screen closes without telling the service, and the share
        // stays as the service has it.
        if (!bindService(new Intent(this, VideoShareService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            finish();
        }
    }
}
