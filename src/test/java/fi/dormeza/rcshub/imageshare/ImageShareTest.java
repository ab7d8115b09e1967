package fi.dormeza.rcshub.imageshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.testutil.CallTestCase;
import fi.dormeza.rcshub.testutil.Device;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pictures shared during an IP call, both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageShareTest extends CallTestCase {

    /**
     * Writes 2048 zero bytes into the app's private files directory. The content is not a real
     * image, and the tests only depend on the file's name and its presence.
     */
    private File picture(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        return file;
    }

    /**
     * The user taps "Share picture" on the call screen and picks the picture from the gallery.
     */
    private void sharePictureFromGallery(IpCallActivity call, File file) {
        // Pictures go as they are
        RcsSettings.getInstance().setImageCompressionValue(1);
        // The click handler is called directly, with a null view.
        call.onImageShareButtonClick(null);
        ImageShareInitiateActivity initiate = open(ImageShareInitiateActivity.class);
        AlertDialog chooser = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        // The negative button of the source dialog leads to the gallery. The camera test below
        // presses the positive one.
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The gallery's part: it takes the request and answers it
        Device.idle();
        ShadowActivity shadow = shadowOf(initiate);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        idle();
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertTrue(initiate.isFinishing());
    }

    /**
     * ALICE shares a picture; the user opens the notification.
     */
    private ImageShareReceiveActivity remoteSharesPicture() throws Exception {
        File file = picture("beach.jpg");
        String sessionId = RemoteParty.sharesImage(ALICE, file.getPath());
        idle();
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification invitation = shadowOf(nm).getNotification("ImageShareInvitation", sessionId.hashCode());
        assertTrue(title(invitation).endsWith(" wants to share a picture"));
        // Opens the receive screen from the very intent saved in the notification's PendingIntent,
        // rather than one built by hand, so the extras it carries are tested too.
        Intent open = shadowOf(invitation.contentIntent).getSavedIntent();
        ImageShareReceiveActivity activity = Robolectric.buildActivity(ImageShareReceiveActivity.class, open).setup().get();
        // Only the base name is shown, not the path in the files directory.
        assertEquals("beach.jpg", ((TextView)activity.findViewById(R.id.imageShareReceiveFileName)).getText().toString());
        return activity;
    }

    @Test
    public void pictureSentDuringCall() throws Exception {
        IpCallActivity call = establishedCall();
        sharePictureFromGallery(call, picture("photo.jpg"));
        assertTrue(notificationTitles().contains("Picture sent"));
    }

    @Test
    public void pictureRefusedByPhoneWithoutImageShare() throws Exception {
        IpCallActivity call = establishedCall();
        // Capabilities with only IP voice calls set. Re-joining ALICE with them leaves her phone
        // without picture sharing, so the send is expected to end with a failure notification.
        Capabilities caps = new Capabilities();
        caps.setIPVoiceCallSupport(true);
        RemoteParty.join(ALICE, caps);
        sharePictureFromGallery(call, picture("photo.jpg"));
        assertTrue(notificationTitles().contains("Failed to send picture"));
    }

    @Test
    public void shareScreenClosesOnPhoneWithoutCameraApp() throws Exception {
        IpCallActivity call = establishedCall();
        call.onImageShareButtonClick(null);
        ImageShareInitiateActivity initiate = open(ImageShareInitiateActivity.class);
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException. That is how a phone without a camera app is played here. The
        // positive button asks for the camera, and the screen must close instead of staying open.
        shadowOf(app).checkActivities(true);
        ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(initiate.isFinishing());
    }

    @Test
    public void pictureReceivedWhenAccepted() throws Exception {
        establishedCall();
        ImageShareReceiveActivity activity = remoteSharesPicture();
        activity.findViewById(R.id.imageShareReceiveAcceptButton).performClick();
        idle();
        assertTrue(notificationTitles().contains("Picture received"));
    }

    @Test
    public void pictureDeclined() throws Exception {
        establishedCall();
        ImageShareReceiveActivity activity = remoteSharesPicture();
        activity.findViewById(R.id.imageShareReceiveDeclineButton).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(notificationTitles().contains("Picture received"));
        // After declining, only the call's own notification may remain, and nothing about the
        // picture.
        assertEquals(java.util.Arrays.asList("Ongoing Wi-Fi call"), notificationTitles());
    }
}
