/*
 * Posts the invitation notification for an incoming shared image and shows the screen where the
 * user accepts or declines it. The static showNotification packs the contact, session id, size and
 * file name into the notification's intent, and onCreate reads those extras back to fill the
 * screen. The Accept button, the Decline button and Back all go through answer. answer cancels the
 * notification and starts ImageShareService with the incoming flag and the user's choice. The
 * notification is keyed by NOTIFICATION_TAG and sessionId.hashCode(), so answer can cancel it with
 * nothing but the session id.
 */
package fi.dormeza.rcshub.imageshare;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatUtils;

/**
 * Incoming image share: the notification of the invitation and the screen where the user
 * accepts or declines the picture.
 */
public class ImageShareReceiveActivity extends Activity {

    private static final String TAG = "ImageShareReceiveActivity";

    /**
     * Notification tag of the invitations
     */
    private static final String NOTIFICATION_TAG = "ImageShareInvitation";

    private String mContact;

    private String mSessionId;

    private String mFilename;

    private long mSize;

    /**
     * Shows the notification of an incoming image; opening it shows the acceptance screen
     *
     * @param context Context
     * @param contact Remote contact
     * @param sessionId Image sharing session id
     * @param size Image size in bytes, -1 if not known
     * @param filename Image file name
     */
    public static void showNotification(Context context, String contact, String sessionId, long size, String filename) {
        Log.d(TAG, "showNotification");
        // Without a session id the user could not answer the invitation, and sessionId.hashCode()
        // below would throw, so nothing is posted.
        if (sessionId == null) {
            return;
        }
        String contactName = ChatUtils.getContactNameFromNumber(contact, context);

        Intent intent = new Intent(context, ImageShareReceiveActivity.class);
        intent.putExtra(ImageShareService.EXTRA_CONTACT, contact);
        intent.putExtra(ImageShareService.EXTRA_SESSION_ID, sessionId);
        intent.putExtra(ImageShareService.EXTRA_SIZE, size);
        intent.putExtra(ImageShareService.EXTRA_FILENAME, filename);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using sessionId.hashCode() as the request code keeps each session's PendingIntent
        // separate. FLAG_UPDATE_CURRENT then only refreshes the extras when the same session is
        // notified again, not the extras of another invitation.
        PendingIntent contentIntent = PendingIntent.getActivity(context, sessionId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String title = contactName + " wants to share a picture";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_file_share)
                .setContentTitle(title)
                .setContentText(filename)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel in answer uses the same tag and id pair, so it removes exactly this invitation.
        manager.notify(NOTIFICATION_TAG, sessionId.hashCode(), builder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_share_receive);
        // A touch outside the window does not finish the screen, so the invitation is only closed
        // through answer.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        mContact = intent.getStringExtra(ImageShareService.EXTRA_CONTACT);
        mSessionId = intent.getStringExtra(ImageShareService.EXTRA_SESSION_ID);
        mFilename = intent.getStringExtra(ImageShareService.EXTRA_FILENAME);
        // The default of -1 follows the same "size unknown" rule that showNotification documents.
        mSize = intent.getLongExtra(ImageShareService.EXTRA_SIZE, -1);

        String contactName = ChatUtils.getContactNameFromNumber(mContact, this);
        ((TextView) findViewById(R.id.imageShareReceiveTitle)).setText(contactName + " wants to share a picture");
        ((TextView) findViewById(R.id.imageShareReceiveFileName)).setText(mFilename);
        TextView sizeView = (TextView) findViewById(R.id.imageShareReceiveFileSize);
        if (mSize >= 0) {
            // Shows whole kilobytes, rounded down by integer division: 1536 bytes gives 1536 /
            // 1024 = 1.
            sizeView.setText(getResources().getString(R.string.ft_download_size, (int) (mSize / 1024)));
        } else {
            // When the size is unknown (-1), the size row is hidden instead of showing a wrong
            // number.
            sizeView.setVisibility(View.GONE);
        }

        findViewById(R.id.imageShareReceiveAcceptButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.imageShareReceiveDeclineButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back counts as a decline, so the service still rejects the session instead of leaving it
        // unanswered. The screen is closed by finish inside answer.
        answer(false);
    }

    /**
     * Accept or decline the image through the image share service
     */
    private void answer(boolean accept) {
        Log.d(TAG, "answer: " + accept);
        // Without a session id the service has nothing to accept or reject, but the screen still
        // closes below.
        if (mSessionId != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_TAG, mSessionId.hashCode());

            Intent intent = new Intent(getApplicationContext(), ImageShareService.class);
            // The incoming flag makes the service build an incoming Transfer from the session id.
            // EXTRA_ACCEPT decides between acceptSession and rejectSession. The size is not passed
            // on.
            intent.putExtra(ImageShareService.EXTRA_IS_INCOMING, true);
            intent.putExtra(ImageShareService.EXTRA_ACCEPT, accept);
            intent.putExtra(ImageShareService.EXTRA_CONTACT, mContact);
            intent.putExtra(ImageShareService.EXTRA_SESSION_ID, mSessionId);
            intent.putExtra(ImageShareService.EXTRA_FILENAME, mFilename);
            startService(intent);
        }
        // Runs on every path, so each answer closes the screen exactly once.
        finish();
    }
}
