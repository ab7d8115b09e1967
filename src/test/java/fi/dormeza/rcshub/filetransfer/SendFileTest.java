/*
 * Drives file sending end to end on Robolectric: each test builds an intent for
 * FileTransferInitiateActivity, answers the dialogs and pickers it opens, then runs the started
 * services and reads the transfer's row back from the history. The helpers below stand in for the
 * user. They answer the file picker, the contact picker and the chooser, and read the notification
 * the service posts for the transfer with Alice. The tests cover several ways in: the app's own
 * screens with a contact, forwarding without a contact, and single or multiple shares from other
 * apps. They also check the size limit and warning, compression, and a transfer declined by the
 * remote or cancelled by the user.
 */
package fi.dormeza.rcshub.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Sending a file: FileTransferInitiateActivity, FileTransferService, the engine; from the app's
 * screens and from other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFileTest extends FileTransferTestBase {

    /** The id of the notifications about transfers with Alice */
    private static final int ALICE_ID = (int)Long.parseLong(ALICE.substring(1));

    /**
     * Builds the intent the app's own screens send when the recipient is already known. It carries
     * the FILE_TRANSFER_FROM_APP action and a one-element participants list. Tests add "fileName"
     * or "mimetype" extras on top to skip or narrow the picker.
     */
    private Intent fromApp(String contact) {
        Intent intent = new Intent(app, FileTransferInitiateActivity.class);
        intent.setAction(FileTransferInitiateActivity.FILE_TRANSFER_FROM_APP);
        ArrayList<String> participants = new ArrayList<String>();
        participants.add(contact);
        intent.putStringArrayListExtra("participants", participants);
        intent.putExtra("geolocPushCapable", true);
        return intent;
    }

    /** The user picks the file in the picker the activity opened. */
    private void pick(Activity activity, File file) {
        // getNext removes the request from the shadow's queue, so each started picker can be
        // answered only once. The test that merely inspects the chooser uses peek instead, which
        // leaves the request here for this helper.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The user picks Alice in the contact picker the activity opened. */
    private void pickAlice(Activity activity) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Fails unless the request that was started goes to InviteContactsActivity, so a test
        // notices if the activity opened some other screen first.
        assertEquals(InviteContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The reply carries a parcelable participants list made by
        // ChatUtils.createContactItemList, holding only ALICE.
        Intent result = new Intent().putParcelableArrayListExtra("participants",
                ChatUtils.createContactItemList(new ArrayList<String>(Arrays.asList(ALICE)), app));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    private String notificationTitle() {
        // The notification is looked up by tag "ChatMessage" and the id derived from ALICE. A
        // transfer whose notification went under another tag or id fails the assertion below
        // instead of returning null.
        Notification n = shadowOf(notifications).getNotification("ChatMessage", ALICE_ID);
        assertNotNull("a notification about the transfer with Alice", n);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void fileOfKindOtherIsSentFromContactCard() throws Exception {
        File file = makeFile("notes.txt", 3000);
        Activity activity = start(FileTransferInitiateActivity.class, fromApp(ALICE)).get();
        AlertDialog kinds = latestDialog();
        assertEquals(app.getString(R.string.ft_select_file_type), shadowOf(kinds).getTitle().toString());
        // The kind dialog must list seven entries. Index 6 is the last one, which the test treats
        // as "other", so adding or reordering kinds breaks this click.
        assertEquals(7, kinds.getListView().getCount());
        shadowOf(kinds).clickOnItem(6); // other
        pick(activity, file);
        runStartedServices();

        String id = latestTransfer();
        assertEquals(file.getAbsolutePath(), historyValue(id, "_data"));
        // The status column is stored as text, so the expected values here and below are compared
        // as strings.
        assertEquals("1", historyValue(id, "status"));
        assertEquals("3000", historyValue(id, "size"));
        // After handing the file to the service, the activity must finish by itself.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.ft_notification_sent_singular), notificationTitle());
    }

    @Test
    public void imageFromChatAsksCompressionAndRemembersNo() throws Exception {
        File image = makeFile("photo.jpg", 2000);
        // The image mimetype makes the activity open a chooser limited to images, and it also
        // triggers the compression question after the pick.
        Intent intent = fromApp(ALICE).putExtra("mimetype", FileTransferInitiateActivity.MIMETYPE_IMAGE);
        Activity activity = start(FileTransferInitiateActivity.class, intent).get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        // The chooser wraps the real request in EXTRA_INTENT, so the type is read from the inner
        // intent.
        assertEquals("image/*", ((Intent)picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        pick(activity, image);
        AlertDialog question = latestDialog();
        assertEquals(app.getString(R.string.ft_compress_dlg_title_singular), shadowOf(question).getTitle().toString());
        ((CheckBox)question.findViewById(R.id.dialogCheckBox)).setChecked(true);
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runStartedServices();

        assertEquals(1, RcsSettings.getInstance().getImageCompressionValue());
        String id = latestTransfer();
        assertEquals(image.getAbsolutePath(), historyValue(id, "_data"));
        assertEquals("1", historyValue(id, "status"));
    }

    @Test
    public void imageCompressedOnRequestGoesOutAtCompressedSize() throws Exception {
        // A real 2560 by 1920 JPEG at quality 100 is written, unlike the zero-filled makeFile
        // files, so the compressor has actual pixels to shrink.
        File image = new File(app.getExternalFilesDir(null), "large.jpg");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(2560, 1920, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        Activity activity = start(FileTransferInitiateActivity.class,
                fromApp(ALICE).putExtra("mimetype", FileTransferInitiateActivity.MIMETYPE_IMAGE)).get();
        pick(activity, image);
        // The positive button asks for compression.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the app compresses on a thread of its own
        for (int i = 0; i < 3000 && latestTransfer() == null; i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        String id = latestTransfer();
        assertEquals("1", historyValue(id, "status"));
        long sent = Long.parseLong(historyValue(id, "total_size"));
        // The size sent must be positive and strictly below the original file's length, which
        // shows the compressed copy was sent rather than the picked file. The message string shows
        // both numbers on failure.
        assertTrue(sent + " < " + image.length(), sent > 0 && sent < image.length());
    }

    @Test
    public void cameraPictureIsSent() throws Exception {
        // the phone's storage, where the camera saves the picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.installMediaProvider(app);
        // The value is preset so that no compression dialog interrupts the flow after the photo
        // returns.
        RcsSettings.getInstance().setImageCompressionValue(1); // remembered: no compression
        Activity activity = start(FileTransferInitiateActivity.class, fromApp(ALICE)).get();
        // Index 1 of the kind dialog starts the camera.
        shadowOf(latestDialog()).clickOnItem(1); // take a picture
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An EXTRA_OUTPUT URI is needed because the camera writes into that file and returns no
        // data.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera writes the picture into the file the app made for it, and returns no data
        File photo = new File(RcsSettings.getInstance().getPhotoRootDirectory()).listFiles()[0];
        // 2500 zero bytes stand in for the photo, so the history size below can be checked
        // exactly.
        Files.write(photo.toPath(), new byte[2500]);
        // Null data matches a camera that only writes to EXTRA_OUTPUT. The activity must fall back
        // on the file it made.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        runStartedServices();

        String id = latestTransfer();
        assertEquals(photo.getAbsolutePath(), historyValue(id, "_data"));
        assertEquals("2500", historyValue(id, "size"));
        assertEquals("1", historyValue(id, "status"));
    }

    @Test
    public void fileOverMaximumSizeIsRefused() throws Exception {
        // The limit is written as "2", and the 5000-byte file is expected to be over it. With a
        // "fileName" extra the activity checks the size straight away and opens no picker.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.MAX_FILE_TRANSFER_SIZE, "2");
        File file = makeFile("big.txt", 5000);
        Activity activity = start(FileTransferInitiateActivity.class,
                fromApp(ALICE).putExtra("fileName", file.getAbsolutePath())).get();
        AlertDialog refusal = latestDialog();
        // The title is formatted with the bare file name, not the full path.
        assertEquals(app.getString(R.string.ft_error_cannot_send_file_dlg_title, "big.txt"),
                shadowOf(refusal).getTitle().toString());
        assertEquals(app.getString(R.string.ft_max_size_sending_dlg_content), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServices();

        assertTrue(activity.isFinishing());
        // Dismissing the refusal must leave no transfer in the history.
        assertNull(latestTransfer());
    }

    @Test
    public void sizeWarningAcceptedSendsFile() throws Exception {
        // Only the warning threshold is lowered. The file is over it, so the activity asks first,
        // and accepting the warning must still send the file.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.WARN_FILE_TRANSFER_SIZE, "2");
        File file = makeFile("large.txt", 5000);
        start(FileTransferInitiateActivity.class, fromApp(ALICE).putExtra("fileName", file.getAbsolutePath()));
        AlertDialog warning = latestDialog();
        assertEquals(app.getString(R.string.ft_warning_size_dlg_title), shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runStartedServices();

        assertEquals("1", historyValue(latestTransfer(), "status"));
    }

    @Test
    public void forwardedFileGoesToPickedContact() throws Exception {
        File file = makeFile("minutes.txt", 1000);
        // FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT carries a file but no participants, so the
        // activity has to open the contact picker. "removefile" set to false is passed along with
        // it.
        Intent intent = new Intent(app, FileTransferInitiateActivity.class)
                .setAction(FileTransferInitiateActivity.FILE_TRANSFER_FROM_APP_WITHOUT_CONTACT)
                .putExtra("fileName", file.getAbsolutePath()).putExtra("removefile", false);
        Activity activity = start(FileTransferInitiateActivity.class, intent).get();
        pickAlice(activity);
        runStartedServices();

        String id = latestTransfer();
        // The recipient stored in the history must be the contact returned by the picker.
        assertEquals(ALICE, historyValue(id, "contact"));
        assertEquals("1", historyValue(id, "status"));
    }

    @Test
    public void transferDeclinedByRemoteIsReported() throws Exception {
        RemoteParty.answersTransfers(ALICE);
        File file = makeFile("offer.txt", 1000);
        start(FileTransferInitiateActivity.class, fromApp(ALICE).putExtra("fileName", file.getAbsolutePath()));
        runStartedServices();
        String id = latestTransfer();
        assertEquals("3", historyValue(id, "status"));

        // The remote's rejection must move the same row to status "17" and change the notification
        // title.
        RemoteParty.rejects(ALICE);
        runStartedServices();
        assertEquals("17", historyValue(id, "status"));
        assertEquals(app.getString(R.string.ft_notification_receiving_declined), notificationTitle());
    }

    @Test
    public void transferCancelledByUser() throws Exception {
        RemoteParty.answersTransfers(ALICE);
        File file = makeFile("draft.txt", 1000);
        start(FileTransferInitiateActivity.class, fromApp(ALICE).putExtra("fileName", file.getAbsolutePath()));
        runStartedServices();
        String id = latestTransfer();

        // what the chat's cancel button sends
        app.sendBroadcast(new Intent(FileTransferService.CANCEL_INTENT).putExtra("session", id));
        runStartedServices();
        assertEquals("20", historyValue(id, "status"));
        assertEquals(app.getString(R.string.ft_notification_sending_canceled), notificationTitle());
        // An acceptance arriving after the cancel must not revive the transfer. The status has to
        // stay "20" once the device is idle.
        RemoteParty.accepts(ALICE);
        Device.idle();
        assertEquals("20", historyValue(id, "status"));
    }

    @Test
    public void contactCardSharedFromContactsAppIsSentAsVcf() throws Exception {
        // A contact is added to the installed contacts provider, and its lookup key is used to
        // build the vcard URI that the contacts app would share.
        Device.installContactsProvider(app);
        long contactId = addContact("Carol Jones", "+358403333333");
        String lookup = lookupKey(contactId);
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, FileTransferInitiateActivity.class)
                .setType("text/x-vcard")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookup));
        Activity activity = start(FileTransferInitiateActivity.class, send).get();
        pickAlice(activity);
        runStartedServices();

        // The activity is expected to write the vcard into external storage under the contact's
        // display name plus ".vcf". That file, not the content URI, is what gets sent.
        File vcf = new File(Environment.getExternalStorageDirectory(), "Carol Jones.vcf");
        assertTrue(new String(Files.readAllBytes(vcf.toPath()), "UTF-8").contains("FN:Carol Jones"));
        String id = latestTransfer();
        assertEquals(vcf.getAbsolutePath(), historyValue(id, "_data"));
        assertEquals("1", historyValue(id, "status"));
    }

    @Test
    public void filesSharedFromGalleryAreAllSent() throws Exception {
        File first = makeFile("one.txt", 100);
        File second = makeFile("two.txt", 200);
        // ACTION_SEND_MULTIPLE carries the URIs as a list in EXTRA_STREAM. Both files go to the
        // one contact picked.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, FileTransferInitiateActivity.class)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<Uri>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second))));
        Activity activity = start(FileTransferInitiateActivity.class, send).get();
        pickAlice(activity);
        runStartedServices();

        // Each file is looked up by itself, because latestTransfer would only return one of the
        // two transfers.
        assertEquals("1", historyValueOfFile(first, "status"));
        assertEquals("1", historyValueOfFile(second, "status"));
    }
}
