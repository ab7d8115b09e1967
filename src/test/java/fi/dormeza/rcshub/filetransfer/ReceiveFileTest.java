/*
 * Tests the receiving side of file transfer on top of FileTransferTestBase. RemoteParty offers
 * files from ALICE, and the test reads the invitation notification, opens
 * FileTransferReceiveActivity from its content intent and presses the dialog buttons. Accepting
 * reaches the app's services from a worker thread through startService, so the tests poll:
 * awaitWorker waits for the start request, runStartedServices delivers it, and awaitSaved waits
 * for the history row's file path. Outcomes are checked in history columns, the saved file's bytes
 * and the notifications left behind.
 */
package fi.dormeza.rcshub.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.chat.SiltaChatActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.IMessagingApi;
import fi.dormeza.rcshub.testutil.Device;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Receiving a file: the invitation notification and dialog, accept, decline, a cancel from the
 * remote party, auto-accept.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveFileTest extends FileTransferTestBase {

    /**
     * The tag is "incomingfiletransfer" followed by the number without its leading '+'.
     */
    private static final String INVITATION_TAG = "incomingfiletransfer" + ALICE.substring(1);
    private static final String BOB = "+358402222222";
    /**
     * The number without '+' is parsed as a long and cast to int. 358401111111 exceeds int range,
     * so only its low 32 bits remain: 358401111111 - 83 × 4294967296 = 1918825543.
     */
    private static final int ALICE_ID = (int)Long.parseLong(ALICE.substring(1));

    private Notification invitation() {
        // Gives null when no invitation notification is posted.
        return shadowOf(notifications).getNotification(INVITATION_TAG, ALICE_ID);
    }

    /** The user taps the invitation notification; the dialog shows. */
    private AlertDialog openInvitation() {
        // Idles so the invitation notification gets posted.
        Device.idle();
        Notification notification = invitation();
        assertNotNull("the invitation notification is shown", notification);
        // getSavedIntent gives the Intent wrapped in the notification's PendingIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FileTransferReceiveActivity.class.getName(), intent.getComponent().getClassName());
        start(FileTransferReceiveActivity.class, intent);
        return latestDialog();
    }

    /** The path the received file is saved at, once the app's services and the engine have stored it. */
    private String awaitSaved(String id) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms until the "_data" value appears. Each round delivers
        // pending service starts if there are any, otherwise it idles the looper.
        for (int i = 0; i < 500 && historyValue(id, "_data") == null; i++) {
            Thread.sleep(10);
            // the accept reaches the app's services from the activity's worker thread
            if (shadowOf(app).peekNextStartedService() != null) {
                runStartedServices();
            } else {
                Device.idle();
            }
        }
        // Returns null if the file was not stored in time.
        return historyValue(id, "_data");
    }

    /** What the activity does on a worker thread has reached the app (startService). */
    private void awaitWorker() throws InterruptedException {
        // Polls up to 1000 rounds of 10 ms for the first recorded service start.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
            // the dialog's button reaches the activity through the main looper
            Device.idle();
        }
        // Pauses a further 50 ms after the start request is seen, before the caller drains the
        // services.
        Thread.sleep(50);
    }

    @Test
    public void acceptedFileIsSavedWithSentContent() throws Exception {
        File sent = makeFile("holiday.txt", 1500);
        String id = RemoteParty.offersFile(ALICE, sent.getAbsolutePath());
        AlertDialog dialog = openInvitation();
        assertEquals(app.getString(R.string.ft_wants_to_send_singular, ALICE),
                ((TextView)dialog.findViewById(R.id.inviteHeaderTextView)).getText().toString());
        // For this 1500-byte file, the expected size argument is 1.
        assertEquals(app.getString(R.string.ft_download_size, 1L),
                ((TextView)dialog.findViewById(R.id.fileSize)).getText().toString());

        // Accept is pressed, the worker's startService is awaited, and only then are the services
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitWorker();
        runStartedServices();

        File file = new File(awaitSaved(id));
        // The saved copy must exist and be a different file from the sent one.
        assertTrue(!file.equals(sent) && file.exists());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(file.toPath()));
        // After acceptance the history status is expected to be "1", as in the auto-accept test.
        assertEquals("1", historyValue(id, "status"));
        assertNull("the invitation is gone", invitation());
        // The completion notification sits under tag ChatMessage and ALICE_ID, and its intent
        // names the sender in "contact".
        Notification done = shadowOf(notifications).getNotification("ChatMessage", ALICE_ID);
        assertEquals(app.getString(R.string.ft_notification_received_singular), done.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ALICE, open.getStringExtra("contact"));
    }

    @Test
    public void declinedFileIsRejected() throws Exception {
        String id = RemoteParty.offersFile(ALICE, makeFile("spam.txt", 500).getAbsolutePath());
        AlertDialog dialog = openInvitation();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the dialog's button reaches the activity through the main looper; the rejection and the
        // notification's removal both come from the activity's worker thread
        for (int i = 0; i < 500 && (!"17".equals(historyValue(id, "status")) || invitation() != null); i++) {
            Thread.sleep(10);
            Device.idle();
        }
        // A last idle before the assertions.
        Device.idle();
        assertEquals("17", historyValue(id, "status"));
        assertNull("the invitation is gone", invitation());
    }

    @Test
    public void fileOverMaximumSizeCannotBeAccepted() throws Exception {
        // The limit "2" is set below the size of the 5000-byte file offered next, so the dialog
        // shows the over-size warning.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.MAX_FILE_TRANSFER_SIZE, "2");
        RemoteParty.offersFile(ALICE, makeFile("movie.txt", 5000).getAbsolutePath());
        AlertDialog dialog = openInvitation();
        assertEquals(app.getString(R.string.ft_max_size_receiving_dlg_content),
                ((TextView)dialog.findViewById(R.id.warningTextView)).getText().toString());
        assertEquals(app.getString(R.string.label_close), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        View decline = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Decline is either absent or hidden, which leaves only close.
        assertTrue(decline == null || decline.getVisibility() != View.VISIBLE);
    }

    @Test
    public void offerCancelledByRemoteReplacesInvitation() throws Exception {
        RemoteParty.offersFile(ALICE, makeFile("oops.txt", 500).getAbsolutePath());
        Device.idle();
        assertNotNull(invitation());

        // The cancel removes the invitation and posts a FileTransferCompleted notification in its
        // place.
        RemoteParty.cancelsFileOffers(ALICE);
        Device.idle();
        assertNull(invitation());
        Notification cancelled = shadowOf(notifications).getNotification("FileTransferCompleted", ALICE_ID);
        assertEquals(app.getString(R.string.ft_notification_receiving_canceled, ALICE),
                cancelled.extras.getString(Notification.EXTRA_TITLE));
        // The offer's id was not kept, so latestTransfer finds the newest transfer row.
        assertEquals("20", historyValue(latestTransfer(), "status"));
    }

    @Test
    public void fileIsAcceptedAutomaticallyPerSetting() throws Exception {
        // With auto-accept on and its value set to 2, the offer needs no dialog and is accepted
        // once the started services run.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER, RcsSettingsData.TRUE);
        RcsSettings.getInstance().setFtAutoAcceptValue(2);
        File sent = makeFile("auto.txt", 800);
        String id = RemoteParty.offersFile(ALICE, sent.getAbsolutePath());
        runStartedServices();

        // No invitation notification is left behind.
        assertNull(invitation());
        assertEquals("1", historyValue(id, "status"));
        assertArrayEquals(Files.readAllBytes(sent.toPath()),
                Files.readAllBytes(new File(historyValue(id, "_data")).toPath()));
        Notification done = shadowOf(notifications).getNotification("ChatMessage", ALICE_ID);
        assertEquals(app.getString(R.string.ft_notification_received_singular), done.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void fileOfKindWithNoApplicationStaysInChat() throws Exception {
        // The chat screen needs the contacts provider, cleared contact lists and chat sessions,
        // and a running ContactListService.
        Device.installContactsProvider(app);
        Device.resetContactLists();
        Device.resetChatSessions();
        Device.startAppService(app, ContactListService.class);
        RcsSettings.getInstance().writeParameter(RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER, RcsSettingsData.TRUE);
        RcsSettings.getInstance().setFtAutoAcceptValue(2);
        String id = RemoteParty.offersFile(ALICE, makeFile("report.pdf", 600).getAbsolutePath());
        runStartedServices();
        Notification done = shadowOf(notifications).getNotification("ChatMessage", ALICE_ID);
        // The completion notification's intent opens SiltaChatActivity.
        ActivityController<SiltaChatActivity> chat = start(SiltaChatActivity.class,
                shadowOf(done.contentIntent).getSavedIntent());

        // no application on the phone opens the file's kind: the user taps the file, the chat stays
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The list's first row is the received file.
        ListView list = (ListView)chat.get().findViewById(R.id.chatListView);
        // Row 0 is built directly through the adapter, and its preview area is clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.previewArea).performClick();
        Device.idle();
        // No activity is started, no dialog or toast appears, and the chat stays open with its
        // single row and the file still in place.
        assertNull(shadowOf(chat.get()).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(chat.get().isFinishing());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(new File(historyValue(id, "_data")).exists());
        // Ends the activity's lifecycle so it does not outlive the test.
        chat.pause().stop().destroy();
    }

    @Test
    public void groupChatFileIsNotifiedThenAcceptedAutomatically() throws Exception {
        // BOB joins so the group has two remote members.
        RemoteParty.join(BOB);
        // The messaging API comes from the engine's binder for the IMessagingApi action.
        IMessagingApi messaging = IMessagingApi.Stub.asInterface(
                engine.get().onBind(new Intent(IMessagingApi.class.getName())));
        IChatSession chat = messaging.initiateAdhocGroupChatSession(Arrays.asList(ALICE, BOB), "Trip");
        // Delivers the service starts that creating the session recorded.
        runStartedServices();
        String chatId = chat.getChatID();

        // The first offer arrives while auto-accept is off, so it is only notified.
        RemoteParty.offersFileInGroup(ALICE, chatId, makeFile("map.txt", 700).getAbsolutePath());
        Device.idle();
        // A group invitation uses the chat id as its tag and 1 as its id, and its title is
        // prefixed with the subject.
        Notification offer = shadowOf(notifications).getNotification(chatId, 1);
        assertNotNull("the group's invitation notification", offer);
        assertEquals("Trip: " + app.getString(R.string.ft_wants_to_send_singular, ALICE),
                offer.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals(chatId, open.getStringExtra("contributionId"));
        assertTrue(open.getBooleanExtra(FileTransferService.FT_INTENT_EXTRA_GROUP_CHAT, false));

        // Auto-accept is turned on only now, so the second offer is accepted without the user.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.AUTO_ACCEPT_FILE_TRANSFER, RcsSettingsData.TRUE);
        RcsSettings.getInstance().setFtAutoAcceptValue(2);
        File sent = makeFile("plan.txt", 900);
        String id = RemoteParty.offersFileInGroup(ALICE, chatId, sent.getAbsolutePath());
        runStartedServices();
        assertEquals("1", historyValue(id, "status"));
        // The row is tied to the group through chat_id.
        assertEquals(chatId, historyValue(id, "chat_id"));
        assertArrayEquals(Files.readAllBytes(sent.toPath()),
                Files.readAllBytes(new File(historyValue(id, "_data")).toPath()));
    }
}
