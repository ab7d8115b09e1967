/*
 * Drives the one-to-one chat screen end to end: typing and sending, statuses stored in
 * RichMessaging, remote composing and replies, the length cap, and the failed and offline cases.
 * It also covers blocking, the attention dialog and context menu actions, the share menu, and
 * voice messages recorded and played. Each test starts the engine, opens the chat with Alice, acts
 * through views, RemoteParty and dialogs, then runs the main looper before checking rows, the
 * store and started intents. Dialog choices go through pickItem, which reads the latest
 * AlertDialog, so it must be called right after the click that opens the dialog.
 */
package fi.dormeza.rcshub.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.location.LocationPushActivity;
import fi.dormeza.rcshub.provider.eab.ContactsManager;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.testutil.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One-to-one chat: the chat screen opened by intent, text typed and sent, the remote party played
 * through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest extends ChatTestBase {

    @Test
    public void sentMessageIsDeliveredThenDisplayed() {
        startEngine();
        openChat(ALICE);
        send("Hello Alice");
        assertEquals(1, messageList().getAdapter().getCount());
        assertTrue(rowText(0).toString().startsWith("Hello Alice"));
        assertEquals(7, storedStatus("Hello Alice"));
        // After Alice reads the messages, the stored status must move from 7 to 8, and the edit
        // field must already be empty from the send.
        RemoteParty.readsMessages(ALICE);
        Device.idle();
        assertEquals(8, storedStatus("Hello Alice"));
        assertEquals("", ((EditText)chat.get().findViewById(R.id.chat_edit)).getText().toString());
    }

    @Test
    public void remoteComposesAndSendsMessageWithSmiley() {
        startEngine();
        openChat(ALICE);
        send("Hi");
        // Typing without sending must show Alice that the user is composing.
        type("Wait");
        assertTrue("the remote party sees the user composing", RemoteParty.seesComposing(ALICE));
        RemoteParty.isComposing(ALICE, true);
        Device.idle();
        TextView typing = (TextView)chat.get().findViewById(R.id.isTypingTextView);
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.isTypingLinearLayout).getVisibility());
        assertTrue(typing.getText().toString(), typing.getText().length() > 0);
        RemoteParty.sendsChat(ALICE, "Hello :)");
        Device.idle();
        assertEquals(2, messageList().getAdapter().getCount());
        CharSequence text = rowText(1);
        assertTrue(text.toString(), text.toString().startsWith("Hello"));
        // The smiley must be turned into an ImageSpan in the row text, so the row text is cast to
        // Spanned to look for it.
        assertTrue("smiley shown as image", ((Spanned)text).getSpans(0, text.length(), ImageSpan.class).length > 0);
    }

    @Test
    public void emptyMessageIsNotSent() {
        startEngine();
        openChat(ALICE);
        // Text of only spaces is not sent: nothing is listed and nothing is stored, which the test
        // reads as -1 from storedStatus for the empty text.
        send("   ");
        assertEquals(0, messageList().getAdapter().getCount());
        assertEquals(-1, storedStatus(""));
    }

    @Test
    public void messageLongerThanMaximumIsCut() {
        startEngine();
        int max = RcsSettings.getInstance().getMaxChatMessageLength();
        openChat(ALICE);
        StringBuilder text = new StringBuilder();
        // The loop runs max + 1 times, so the typed text is one character over the limit; with a
        // maximum of 100 it types 101 characters, the field keeps 100 and a toast appears.
        for (int i = 0; i <= max; i++) {
            text.append('x');
        }
        type(text.toString());
        assertEquals(max, ((EditText)chat.get().findViewById(R.id.chat_edit)).getText().length());
        assertEquals(app.getString(R.string.chat_max_character_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageToPartyNoLongerOnNetworkFails() {
        startEngine();
        openChat(ALICE);
        // Alice leaves the network before the send, so the message is still listed as one row but
        // stored with status 2.
        RemoteParty.leave(ALICE);
        send("Are you there?");
        assertEquals(2, storedStatus("Are you there?"));
        assertEquals(1, messageList().getAdapter().getCount());
    }

    @Test
    public void messageWhileNotRegisteredIsSentWhenRegistered() {
        startEngine();
        openChat(ALICE);
        // With the service stopped, the message is stored with status 19. Starting the engine
        // again and idling must send it and move its status to 7.
        LauncherUtils.stopRcsService(app);
        stack.settle();
        send("Later");
        assertEquals(19, storedStatus("Later"));
        startEngine();
        Device.idle();
        assertEquals(7, storedStatus("Later"));
    }

    @Test
    public void standaloneMessageWhileNotRegisteredIsKept() {
        // With standalone messaging on, a message sent while the service is stopped is also stored
        // with status 19.
        RcsSettings.getInstance().setUseStandaloneMessaging(true);
        startEngine();
        openChat(ALICE);
        LauncherUtils.stopRcsService(app);
        stack.settle();
        send("Later");
        assertEquals(19, storedStatus("Later"));
    }

    @Test
    public void blockedContactIsOfferedUnblocking() {
        startEngine();
        // Alice is blocked before the chat opens. Sending then shows a dialog and stores nothing
        // (-1). Confirming must unblock her and send the held text with status 7.
        ContactsManager.getInstance().setImBlockedForContact(ALICE, true);
        openChat(ALICE);
        send("Let me in");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(-1, storedStatus("Let me in"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(ContactsManager.getInstance().isImBlockedForContact(ALICE));
        assertEquals(7, storedStatus("Let me in"));
    }

    /**
     * Opens the attention dialog of the row and picks the item with the label
     */
    private void pickAttentionItem(int position, int label) {
        // Clicks the attention overlay of the row at the position, which opens the dialog of
        // actions for that message.
        row(position).findViewById(R.id.overlayAttentionButton).performClick();
        pickItem(label);
    }

    /**
     * Picks the item with the label in the latest dialog (attention dialog or context menu)
     */
    private void pickItem(int label) {
        // Collects each item as String.valueOf so labels compare as text. The assert message lists
        // the items when the label is missing, and the click goes to the label's first index.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<String> items = new java.util.ArrayList<String>();
        android.widget.ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        assertTrue(items.toString(), items.contains(app.getString(label)));
        shadowOf(dialog).clickOnItem(items.indexOf(app.getString(label)));
        Device.idle();
    }

    /**
     * Counts rows in the rich messaging provider whose _data equals the text and whose contact
     * equals the number; the cursor is closed in finally even if getCount throws.
     */
    private int storedCount(String text, String contact) {
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI, null, "_data=? AND contact=?",
                new String[] { text, contact }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void failedMessageIsSentAsSmsForwardedAndResent() {
        // SMS is offered for failed messages when IM is not always on
        RcsSettings.getInstance().writeParameter(RcsSettingsData.IM_ALWAYS_ON, RcsSettingsData.FALSE);
        startEngine();
        openChat(ALICE);
        // Alice leaves so the send fails with status 2; then Alice and Bob join so the later
        // forward and resend can reach them.
        RemoteParty.leave(ALICE);
        send("Ping");
        assertEquals(2, storedStatus("Ping"));
        RemoteParty.join(ALICE);
        RemoteParty.join(BOB);

        pickAttentionItem(0, R.string.label_send_sms);
        // Send SMS must start an ACTION_SENDTO intent carrying the message text as sms_body.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("Ping", sms.getStringExtra("sms_body"));

        pickAttentionItem(0, R.string.label_forward);
        // Forward starts the contact picker for a result. The test answers it with Bob as the one
        // participant, and after 300 ms of looper time Bob must have one stored "Ping".
        ShadowActivity.IntentForResult picker = shadowOf(chat.get()).getNextStartedActivityForResult();
        Intent picked = new Intent();
        picked.putParcelableArrayListExtra("participants",
                ChatUtils.createContactItemList(new java.util.ArrayList<String>(java.util.Arrays.asList(BOB)), app));
        shadowOf(chat.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(1, storedCount("Ping", BOB));

        // Resend must not add a copy: Alice still has one stored "Ping", now with status 7, and
        // the list still has one row.
        pickAttentionItem(0, R.string.label_resend);
        assertEquals(1, storedCount("Ping", ALICE));
        assertEquals(7, storedStatus("Ping"));
        assertEquals(1, messageCount());
    }

    @Test
    public void messageCopiedAndDeleted() {
        startEngine();
        openChat(ALICE);
        send("Keep this");
        send("Drop this");
        ListView list = messageList();
        // A long press is replayed with showContextMenuForChild on the first child view, and
        // pickItem then picks from the dialog it shows.
        list.showContextMenuForChild(list.getChildAt(0));
        pickItem(R.string.label_copy);
        ClipboardManager clipboard = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Deleting the second row must remove it from the list and from the provider.
        list.showContextMenuForChild(list.getChildAt(1));
        pickItem(R.string.label_delete);
        assertEquals(1, messageCount());
        assertEquals(0, storedCount("Drop this", ALICE));
    }

    @Test
    public void shareMenuStartsFilePictureAndLocationShare() {
        // Geolocation push is switched on and a GPS fix is simulated before the engine starts, so
        // the location item later has a position to send.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.CAPABILITY_GEOLOCATION_PUSH, RcsSettingsData.TRUE);
        LocationManager device = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.1699);
        here.setLongitude(24.9384);
        here.setTime(System.currentTimeMillis());
        shadowOf(device).simulateLocation(here);
        startEngine();
        openChat(ALICE);
        android.view.ext.SatelliteMenu menu = (android.view.ext.SatelliteMenu)chat.get().findViewById(R.id.share_menu);
        // Items in the order the chat adds them: other file, location, camera video, camera
        // image, gallery; the main button last
        int[] items = { 0, 4 };
        // The expected mimetype extras for items 0 and 4, in the same order as items.
        int[] mimeTypes = { 6, 7 };
        for (int i = 0; i < items.length; i++) {
            // The last child is the main button; it must open the menu before an item can be
            // clicked.
            menu.getChildAt(menu.getChildCount() - 1).performClick();
            assertTrue(menu.isMenuOpen());
            menu.getChildAt(items[i]).performClick();
            // 600 ms of looper time lets the delayed work after the item click run before the
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Intent share = shadowOf(app).getNextStartedActivity();
            assertEquals(FileTransferInitiateActivity.class.getName(), share.getComponent().getClassName());
            assertEquals(mimeTypes[i], share.getIntExtra("mimetype", -1));
            // Each share starts FileTransferInitiateActivity with Alice as the only participant.
            assertEquals(java.util.Arrays.asList(ALICE), share.getStringArrayListExtra("participants"));
        }
        // Location: the map opens over the send screen, and the place picked on it is sent
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        menu.getChildAt(1).performClick();
        // stack.run for 1200 ms lets the location screen come up so sendLocation can be called on
        // it.
        stack.run(java.time.Duration.ofMillis(1200));
        stack.find(LocationPushActivity.class).sendLocation();
        stack.run(java.time.Duration.ofMillis(300));
        // The sent location is found by its push location mime type for Alice, and its _data must
        // parse back to the latitude set above, within 0.0001.
        Cursor c = app.getContentResolver().query(RichMessagingData.CONTENT_URI, new String[] { "_data" },
                "mime_type=? AND contact=?", new String[] { "application/rcspushlocation+xml", ALICE }, null);
        assertTrue(c.moveToFirst());
        assertEquals(60.1699, GeolocPush.formatStrToGeoloc(c.getString(0)).getLatitude(), 0.0001);
        c.close();
    }

    @Test
    public void voiceMessageRecordedAndSent() throws Exception {
        startEngine();
        openChat(ALICE);
        View record = chat.get().findViewById(R.id.chat_send_button);
        // ACTION_DOWN on the send button must start recording, and after 500 ms the recording
        // status area must be visible.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.voiceMessageRecordingStatusArea).getVisibility());
        // What the microphone records into the draft
        java.io.FileOutputStream draft = new java.io.FileOutputStream(
                new java.io.File(app.getFilesDir(), "voicemessages/voicemsgdraft.amr"));
        draft.write(new byte[] { '#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n' });
        draft.close();
        // Released on the button: sent (released beside it: discarded)
        int[] onScreen = new int[2];
        // ACTION_UP one pixel inside the button's on-screen position counts as released on the
        // button, so the recording is sent.
        record.getLocationOnScreen(onScreen);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, onScreen[0] + 1, onScreen[1] + 1, 0));
        Device.idle();
        // The release must start FileTransferInitiateActivity with an existing .amr file and Alice
        // as the participant.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(FileTransferInitiateActivity.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getStringExtra("fileName").endsWith(".amr"));
        assertTrue(new java.io.File(send.getStringExtra("fileName")).exists());
        assertEquals(java.util.Arrays.asList(ALICE), send.getStringArrayListExtra("participants"));
    }

    @Test
    public void receivedVoiceMessageIsPlayed() throws Exception {
        startEngine();
        openChat(ALICE);
        send("Tell me");
        java.io.File note = new java.io.File(app.getCacheDir(), "note.amr");
        java.io.FileOutputStream out = new java.io.FileOutputStream(note);
        out.write(new byte[] { '#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n' });
        out.close();
        // Alice offers the cache file; the offer adds a second row after "Tell me", and its
        // message id is used for the stored checks.
        String messageId = RemoteParty.offersFile(ALICE, note.getPath());
        Device.idle();
        assertEquals(2, messageCount());
        // Accepting the offer must store status 1 for that message id.
        row(1).findViewById(R.id.chatMessageAcceptButton).performClick();
        Device.idle();
        assertEquals(1, storedStatusOf(messageId));
        // Reads the stored _data path of the received file, the path the media info is registered
        // for.
        String received = fi.dormeza.rcshub.provider.messaging.RichMessaging.getInstance().getMessagesStringData(messageId, "_data");
        // What the device's audio decoder knows of the file
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(received),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // Tapping the preview must start playback of that message; stop is called at the end so
        // the playback does not go on past the test.
        row(1).findViewById(R.id.previewArea).performClick();
        Device.idle();
        assertTrue(VoiceMessagePlayer.getInstance(app).isPlaying());
        assertEquals(messageId, VoiceMessagePlayer.getInstance(app).getMessageId());
        VoiceMessagePlayer.getInstance(app).stop();
    }

    /**
     * Reads the status column by message id rather than by text, for the received file, which has
     * no typed text to match.
     */
    private int storedStatusOf(String messageId) {
        return fi.dormeza.rcshub.provider.messaging.RichMessaging.getInstance().getMessagesIntData(messageId, "status");
    }
}
