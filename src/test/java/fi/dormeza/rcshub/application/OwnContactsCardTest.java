/*
 * Robolectric tests of the own card, opened from the home screen's profile menu item. openOwnCard
 * builds the card from the intent that click started, and each test changes availability, status
 * text, favorite link or photo through the card's views, dialogs and menu items. The published
 * presence is read back through ContactsManager.getMyPresenceInfo and polled with waitFor, since
 * publishing finishes later. One test destroys and reopens the card to check that the stored
 * values are shown again; another stops the engine to check that a failed publish keeps the
 * earlier state and shows an error dialog.
 */
package fi.dormeza.rcshub.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.service.api.client.presence.PhotoIcon;
import fi.dormeza.rcshub.service.api.client.presence.PresenceInfo;
import fi.dormeza.rcshub.testutil.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The own card, opened from the home screen's menu: what the user sets is published as the
 * user's presence and shown again from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnContactsCardTest extends ContactsTestBase {

    /**
     * Kept so a test can pause, stop and destroy the card and then open it again.
     */
    private ActivityController<OwnContactsCardActivity> controller;

    private OwnContactsCardActivity card;

    /**
     * The card is built from the next started activity, so the profile menu click must be the
     * latest activity start when this runs.
     */
    private void openOwnCard() {
        SiltaHomeActivity home = openHome(1).get();
        clickMenu(home, R.id.menu_item_profile);
        controller = Robolectric.buildActivity(OwnContactsCardActivity.class, nextStartedActivity()).setup();
        card = controller.get();
        Device.idle();
    }

    /**
     * The user's own presence as the store holds it; the tests compare its fields after each
     * change.
     */
    private static PresenceInfo published() {
        return ContactsManager.getInstance().getMyPresenceInfo();
    }

    private String statusText() {
        return ((TextView)card.findViewById(R.id.statusMessageTextView)).getText().toString();
    }

    /**
     * The user writes the status text in its editor and taps done.
     */
    private void editStatusText(String text) {
        // Opening the editor and then idling lets the dialog show, so getLatestAlertDialog returns
        // it and not an older one.
        card.findViewById(R.id.statusMessageLayout).performClick();
        Device.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)dialog.findViewById(R.id.messageEditor)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    private void waitForPublished(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition);
    }

    @Test
    public void availabilityStatusTextAndFavoriteLinkArePublishedAndShownAgain() throws Exception {
        openOwnCard();
        // the engine made the app's account when it started: no "RCS account missing" notification
        assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000));
        // Choosing busy must publish the presence status "closed".
        card.findViewById(R.id.availabilityBusyButton).performClick();
        waitForPublished("busy", new Callable<Boolean>() {
            public Boolean call() {
                return "closed".equals(published().getPresenceStatus());
            }
        });

        // The editor keeps the text within the limit of the settings
        card.findViewById(R.id.statusMessageLayout).performClick();
        Device.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText editor = (EditText)dialog.findViewById(R.id.messageEditor);
        // 150 characters are typed, but the editor keeps 100 and shows the max-characters toast;
        // cancelling then discards the text.
        char[] longText = new char[150];
        Arrays.fill(longText, 'x');
        editor.setText(new String(longText));
        assertEquals(100, editor.getText().length());
        assertEquals(card.getString(R.string.general_max_character_reached), ShadowToast.getTextOfLatestToast());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();

        editStatusText("Out for lunch");
        waitForPublished("status text", new Callable<Boolean>() {
            public Boolean call() {
                return "Out for lunch".equals(published().getFreetext());
            }
        });

        card.findViewById(R.id.favoriteLinkItemAdd).performClick();
        Device.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)dialog.findViewById(R.id.captionEditor)).setText("Blog");
        ((EditText)dialog.findViewById(R.id.linkEditor)).setText("blog.example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPublished("favorite link", new Callable<Boolean>() {
            public Boolean call() {
                return published().getFavoriteLink() != null
                        && "blog.example.com".equals(published().getFavoriteLink().getLink());
            }
        });

        // Tearing the card down and reopening it proves the values come from the store and not
        // from the old activity's views.
        controller.pause().stop().destroy();
        openOwnCard();
        assertEquals("Out for lunch", statusText());
        assertEquals("Blog", ((TextView)card.findViewById(R.id.favoriteLinkCaptionTextView)).getText().toString());
        // The busy label's left compound drawable must be the busy icon, showing the stored
        // availability.
        assertEquals(R.drawable.ic_status_busy, shadowOf(((TextView)card.findViewById(R.id.availabilityLabelBusy))
                .getCompoundDrawables()[0]).getCreatedFromResId());
        card.findViewById(R.id.favoriteLinkItemContentLayout).performClick();
        assertEquals("http://blog.example.com", nextStartedActivity().getData().toString());

        // An empty status text clears it: the hint shows
        editStatusText("");
        waitForPublished("empty status text", new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(published().getFreetext());
            }
        });
        assertEquals(card.getString(R.string.hint_type_status_message), statusText());
    }

    /**
     * Fills the bitmap with one color, writes it as a JPEG at quality 90 and closes the stream, so
     * each call needs a new stream.
     */
    private static void writeImage(OutputStream out, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * With previous null, any published photo ends the wait; otherwise its bytes must differ from
     * previous, so a second photo is detected while the first is still published.
     */
    private void waitForPhoto(final PhotoIcon previous) throws Exception {
        waitForPublished("photo", new Callable<Boolean>() {
            public Boolean call() {
                PhotoIcon photo = published().getPhotoIcon();
                return photo != null && (previous == null || !Arrays.equals(previous.getContent(), photo.getContent()));
            }
        });
    }

    @Test
    public void photoFromGalleryAndCameraIsPublishedAndRemoved() throws Exception {
        openOwnCard();
        // The context menu item is selected directly; the result is then sent to the card as a
        // file Uri answering the chooser.
        card.onContextItemSelected(new RoboMenuItem(R.id.menu_item_avatar_select_from_gallery));
        Intent chooser = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        writeImage(new FileOutputStream(picked), 300, 400, Color.BLUE);
        shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForPhoto(null);
        PhotoIcon fromGallery = published().getPhotoIcon();
        // A 300 by 400 picture is published as a 128 by 128 icon.
        assertEquals(128, fromGallery.getWidth());
        assertEquals(128, fromGallery.getHeight());

        // The phone's storage, where the camera saves the picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.installMediaProvider(app);
        card.onContextItemSelected(new RoboMenuItem(R.id.menu_item_avatar_select_from_camera));
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(app.getContentResolver().openOutputStream(output), 200, 150, Color.RED);
        // The camera result carries no data, so the card must read the picture from the output Uri
        // it passed.
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
        waitForPhoto(fromGallery);

        card.onContextItemSelected(new RoboMenuItem(R.id.menu_item_avatar_remove));
        waitForPublished("photo removed", new Callable<Boolean>() {
            public Boolean call() {
                return published().getPhotoIcon() == null;
            }
        });
    }

    @Test
    public void failedPublishRestoresPreviousStateWithErrorDialog() throws Exception {
        openOwnCard();
        editStatusText("Before");
        waitForPublished("status text", new Callable<Boolean>() {
            public Boolean call() {
                return "Before".equals(published().getFreetext());
            }
        });
        // The network goes away
        Device.stopEngine(app, engine);
        engine = null;
        editStatusText("After");
        // After the failure, both the card's text and the published freetext must still be
        // "Before".
        waitFor("error dialog", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && card.getString(R.string.profile_unable_to_update_dlg_title)
                        .equals(shadowOf(dialog).getTitle().toString());
            }
        });
        assertEquals("Before", statusText());
        assertEquals("Before", published().getFreetext());
    }
}
