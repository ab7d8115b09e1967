/*
 * Reads the sender, session id, size and filename from an incoming image share broadcast and
 * passes them to ImageShareReceiveActivity to show a notification.
 */
package fi.dormeza.rcshub.imageshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Image share invitation received: shows a notification for the incoming image.
 */
public class ImageShareInvitationBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Log.d("ImageShareInvitationBroadcastReceiver", "OnReceive");
        // Extract requester from intent
        String requester = intent.getStringExtra("contact");
        String sessionId = intent.getStringExtra("sessionId");
        // The -1 default marks a missing "size" extra, in which case "filesize" is read; if both
        // are absent, -1 is passed on.
        long size = intent.getLongExtra("size", -1);
        if (size == -1)
            size = intent.getLongExtra("filesize", -1);
        String filename = intent.getStringExtra("filename");
        ImageShareReceiveActivity.showNotification(context, requester, sessionId, size, filename);
    }
}
