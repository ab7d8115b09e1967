/*
 * Exercises group chat through the chat screen and the invitation screen, with RemoteParty driving
 * the other participants and ChatTestBase supplying the screen helpers. Each test joins
 * participants to the network and starts the engine. It then either opens a new originating chat
 * through openNewGroupChat or takes an invitation from RemoteParty and opens it through
 * tapGroupInvitation. Menu actions go through selectMenuItem, and dialogs are read as the latest
 * ShadowAlertDialog, so each dialog must be read right after the action that shows it. Results are
 * checked in the screen rows, the RichMessaging store and the shadow NotificationManager.
 */
package fi.dormeza.rcshub.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.InviteContactsActivity;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.RemoteParty;
import fi.dormeza.rcshub.testutil.Device;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Group chat: started from the contact picker, participants added, joining and leaving, subject,
 * leaving; invitations from a remote party accepted, ignored and expired.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends ChatTestBase {

    /**
     * Opens a new group chat with the contacts as the contact picker does
     */
    private void openNewGroupChat(String... numbers) {
        // Copies the numbers into a new ArrayList and has ChatUtils build the ContactItem list
        // that the group chat intent carries under "participants", as the picker's result would.
        ArrayList<ContactItem> participants = ChatUtils.createContactItemList(
                new ArrayList<String>(java.util.Arrays.asList(numbers)), app);
        Intent intent = new Intent(ChatUtils.NEUSOFT_GROUP_CHAT);
        intent.putParcelableArrayListExtra("participants", participants);
        // The three boolean extras mark the chat as a group chat that this device starts and
        // originates; openChat then launches the chat screen with this intent.
        intent.putExtra("isGroupChat", true);
        intent.putExtra("newOriginatingGroupChat", true);
        intent.putExtra("isOriginator", true);
        openChat(intent);
    }

    /**
     * Selects the item of the chat screen's options menu, as the window does
     */
    private void selectMenuItem(int id) {
        // A fresh RoboMenu serves as the options panel. The create and prepare callbacks run
        // before the selection so the items exist and are prepared; without onCreatePanelMenu,
        // findItem would find nothing to select.
        RoboMenu menu = new RoboMenu(chat.get());
        chat.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        chat.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        chat.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        Device.idle();
    }

    @Test
    public void newGroupChatWithSubjectFromPicker() {
        RemoteParty.join(CAROL);
        startEngine();
        openNewGroupChat(ALICE, CAROL);
        selectMenuItem(R.id.menu_item_edit_group_chat_subject);
        // The subject dialog opened by the menu item is the latest AlertDialog, and its view is
        // cast straight to EditText, so the dialog's custom view must be the edit field itself.
        AlertDialog subjectDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText)shadowOf(subjectDialog).getView()).setText("Weekend plans");
        // Confirming the dialog must set the action bar title to the subject at once, before any
        // message is sent.
        subjectDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("Weekend plans", chat.get().getSupportActionBar().getTitle().toString());
        send("Saturday?");
        // The chat id is looked up at RemoteParty only after the first send, and the subject
        // stored under that id in RichMessaging must be the one typed.
        String chatId = RemoteParty.groupChatWith(ALICE);
        assertNotNull("group chat set up", chatId);
        // The sent text has stored status 7, the same value the successful sends in the other chat
        // tests expect.
        assertEquals(7, storedStatus("Saturday?"));
        assertEquals("Weekend plans", RichMessaging.getInstance().getGroupChatSubject(chatId));
        // The sent message is checked in the last row, index messageCount() - 1, because the list
        // can also hold event rows such as joins and leaves.
        assertTrue(rowText(messageCount() - 1).toString().startsWith("Saturday?"));
    }

    /**
     * Scans the rows from the first and matches by prefix, as the other row checks do; it returns
     * false when the list is empty or no row starts with the text.
     */
    private boolean rowShown(String text) {
        for (int i = 0; i < messageCount(); i++) {
            if (rowText(i).toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void participantsAddedJoinAndLeave() {
        RemoteParty.join(CAROL);
        RemoteParty.join(BOB);
        // Bob is in the phone book, known as a network user
        ContentValues row = new ContentValues();
        // Inserting an empty raw contact yields its id, and the phone data row is attached to that
        // raw contact through RAW_CONTACT_ID.
        row.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(
                app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, BOB);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        startEngine();
        // Requests Bob's capabilities before the chat opens so the engine has his capabilities
        // when the picker builds its list.
        RcsCoreService.getRunningService().requestCapabilities(BOB);
        openNewGroupChat(ALICE, CAROL);
        send("Hi all");
        String chatId = RemoteParty.groupChatWith(ALICE);
        // The add participants item starts InviteContactsActivity; stack.settle brings it up so
        // its list view can be found on it.
        selectMenuItem(R.id.menu_item_add_participants);
        stack.settle();
        final ListView picker = (ListView)stack.find(InviteContactsActivity.class).findViewById(R.id.inviteContactsListView);
        // The picker fills its list asynchronously. The test waits for exactly one entry, since
        // Bob's is the only phone book row the test inserts, and clicks it at position 0.
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return picker.getAdapter().getCount() == 1;
            }
        });
        // performItemClick needs a row view, and a fresh one from the adapter is enough for
        // position 0.
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        // The done button is looked up on the top activity of the stack, which is the picker at
        // this point.
        stack.top().findViewById(R.id.inviteContactsDoneButton).performClick();
        stack.settle();
        // The participants are added on a worker thread
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return rowShown(app.getString(R.string.chat_event_contact_has_joined, BOB));
            }
        });
        // Carol's leaving is delivered on the chat id taken after the first send and must show as
        // a "has left" event row.
        RemoteParty.leavesGroupChat(CAROL, chatId);
        Device.idle();
        assertTrue(rowShown(app.getString(R.string.chat_event_contact_has_left, CAROL)));
    }

    @Test
    public void userLeavesGroupChat() {
        startEngine();
        RemoteParty.join(CAROL);
        openNewGroupChat(ALICE, CAROL);
        send("Bye soon");
        String chatId = RemoteParty.groupChatWith(ALICE);
        selectMenuItem(R.id.menu_item_leave_group_chat);
        // Confirming the leave dialog must finish the chat screen, end the chat with Alice at
        // RemoteParty and store 21 as the group chat status for that id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(chat.get().isFinishing());
        assertNull(RemoteParty.groupChatWith(ALICE));
        assertEquals(21, RichMessaging.getInstance().getGroupChatStatus(chatId));
    }

    /**
     * Group chat notifications are looked up with the chat id as tag and 1 as id; the result is
     * null when nothing is posted under that pair.
     */
    private Notification groupNotification(String chatId) {
        NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(chatId, 1);
    }

    /**
     * Alice invites the user and Carol; the user taps the notification
     */
    private AlertDialog tapGroupInvitation(String chatId) {
        // Replays a tap: the intent saved in the notification's PendingIntent starts
        // GroupChatInvitationActivity through setup, which runs create, start and resume, and the
        // dialog it shows is then the latest AlertDialog.
        Notification notification = groupNotification(chatId);
        assertNotNull(notification);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<GroupChatInvitationActivity> invitation = Robolectric.buildActivity(
                GroupChatInvitationActivity.class, tapped).setup();
        Device.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void invitationAccepted() {
        RemoteParty.join(CAROL);
        startEngine();
        // Alice invites the user and Carol with the subject "Party"; the returned chat id is the
        // tag the invitation notification is posted under.
        String chatId = RemoteParty.invitesToGroupChat(ALICE, "Party", CAROL);
        Device.idle();
        AlertDialog dialog = tapGroupInvitation(chatId);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Accepting starts the group chat screen. Robolectric only records started activities, so
        // the test takes that intent from the application and opens it itself.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatUtils.NEUSOFT_GROUP_CHAT, open.getAction());
        openChat(open);
        RemoteParty.sendsGroupChat(ALICE, chatId, "Welcome");
        Device.idle();
        assertTrue(rowShown("Welcome"));
        send("Thanks");
        assertEquals(7, storedStatus("Thanks"));
    }

    @Test
    public void invitationIgnored() {
        RemoteParty.join(CAROL);
        startEngine();
        String chatId = RemoteParty.invitesToGroupChat(ALICE, "Party", CAROL);
        Device.idle();
        // Declining must leave no chat with Alice at RemoteParty and start no activity.
        tapGroupInvitation(chatId).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertNull(RemoteParty.groupChatWith(ALICE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void expiredInvitationNotification() {
        startEngine();
        String chatId = RemoteParty.invitesToGroupChat(ALICE, "Party", CAROL);
        Device.idle();
        // After the invitation expires, the notification under the same chat id must carry the
        // "conversation ended" text.
        RemoteParty.groupInvitationExpires(chatId);
        Device.idle();
        assertEquals(app.getString(R.string.group_chat_dlg_conversation_ended),
                shadowOf(groupNotification(chatId)).getContentText().toString());
    }
}
