/*
 * Drives message store sync end to end against a local GreenMail IMAP server started by
 * MessageStoreServer. The tests start a sync in several ways: the Recent tab's refresh menu,
 * opening or refreshing a chat, the engine's periodic timer, or a delete in the chat or the Recent
 * tab. They then check the screens, the RichMessaging history and the server's folders. Folders
 * are named "default/" plus "tel:" and the number for a one-to-one chat, or "default/" plus the
 * Contribution-ID for a group. Sync runs on worker threads, so waitFor polls while idling the main
 * looper. tearDown waits for any running sync to end before stopping the engine and the server.
 */
package fi.dormeza.rcshub.provider.messagestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.mail.imap.IMAPFolder;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactListService;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.SiltaChatActivity;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.testutil.Device;
import fi.dormeza.rcshub.testutil.MessageStoreServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Message store sync against an IMAP server on this machine (GreenMail), driven from the screens
 * that start it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreSyncTest {
    /**
     * ME is set as both the own MSISDN and the IMS user name in setUp. Messages From it are the
     * user's own.
     */
    private static final String ME = "+358409999999";
    private static final String ALICE = "+358401111111";
    private static final String BOB = "+358402222222";
    private static final String CAROL = "+358403333333";
    /**
     * GROUP is both the group folder's name after "default/" and the Contribution-ID in its
     * session message. The tests expect it as the conversation id of the group's messages.
     */
    private static final String GROUP = "cidgroup1";
    /**
     * The conference address that group messages are sent To.
     */
    private static final String CONFERENCE = "<sip:conference@store.example>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startEngine. tearDown stops the engine only when a test set it.
     */
    private ServiceController<RcsCoreService> engine;
    private MessageStoreServer server;

    @Before
    public void setUp() throws Exception {
        Device.installStores(app);
        Device.resetContactLists();
        Device.resetChatSessions();
        Device.installContactsProvider(app);
        RcsSettings settings = RcsSettings.getInstance();
        settings.setMsisdn(ME);
        settings.setUserProfileImsUserName(ME);
        // Marks initial provisioning as done before the server and ContactListService start.
        settings.writeParameter(RcsSettingsData.INITIAL_PROVISIONING_DONE, RcsSettingsData.TRUE);
        server = MessageStoreServer.start();
        Device.startAppService(app, ContactListService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Waits first for any sync still running, so that it does not go on against a stopped
        // engine or server.
        waitForSyncEnd();
        if (engine != null) {
            Device.stopEngine(app, engine);
        }
        server.stop();
        // The chats opened here must not take the next tests' notifications
        Device.resetChatSessions();
        Device.resetPushLibrary();
    }

    /** A stored chat message: its CPIM headers at the top and again in the CPIM body. */
    private static String cpim(String from, String to, String id, String time, String contentType, String body) {
        // The same header block appears twice: once as the top headers, and again after a blank
        // line inside the CPIM body, followed by the inner Content-type and the body. For example,
        // a chat with id in1 gives From, To, DateTime and imdn.Message-ID, an outer text/plain
        // Content-Type, a blank line, the four headers again, the inner type, a blank line and the
        // text.
        String headers = "From: " + from + "\nTo: " + to + "\nDateTime: " + time + "\nimdn.Message-ID: " + id + "\n";
        return headers + "Content-Type: text/plain; charset=utf-8\n\n" + headers + "\nContent-type: " + contentType
                + "\n\n" + body + "\n";
    }

    private static String chat(String from, String to, String id, String time, String text) {
        return cpim(from, to, id, time, "text/plain; charset=utf-8", text);
    }

    /**
     * A display report for message ofId: a CPIM message whose body is an IMDN document with a
     * displayed status. The report for out1 is what the tests follow with the check that out1 has
     * status 8.
     */
    private static String displayed(String from, String to, String id, String time, String ofId) {
        return cpim(from, to, id, time, "message/imdn+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\"><message-id>" + ofId + "</message-id>"
                + "<display-notification><status><displayed/></status></display-notification></imdn>");
    }

    /**
     * Wraps a number as a tel URI in angle brackets, the form used in the From and To headers.
     */
    private static String tel(String number) {
        return "<tel:" + number + ">";
    }

    /** A conversation with Alice and a group chat on the server. */
    private void fillStore() throws Exception {
        // Alice's folder gets three messages: her incoming message, the user's reply and her
        // display report of that reply.
        String alice = "default/tel:" + ALICE;
        server.put(alice, chat(tel(ALICE), tel(ME), "in1", "2026-12-15T08:00:00.000Z", "Hello from Alice"));
        server.put(alice, chat(tel(ME), tel(ALICE), "out1", "2026-12-15T08:01:00.000Z", "Hi Alice"));
        server.put(alice, displayed(tel(ALICE), tel(ME), "rep1", "2026-12-15T08:02:00.000Z", "out1"));
        String group = "default/" + GROUP;
        // The group folder's first message is the session record, which holds the subject Team and
        // the Contribution-ID. A chat message from Bob follows it.
        server.put(group, "From: " + tel(ME) + "\nTo: " + CONFERENCE + "\nSubject: Team\nContribution-ID: " + GROUP
                + "\nDateTime: 2026-12-15T07:00:00.000Z\nContent-Type: Application/X-CPM-Session\n\n"
                + "<session><session-type>Ad-Hoc</session-type></session>\n");
        server.put(group, chat(tel(BOB), CONFERENCE, "g1", "2026-12-15T07:01:00.000Z", "Hello team"));
    }

    /** A one-to-one message the history has from before. */
    private void addLocalMessage(String contact, String messageId, String text) {
        // Inserted straight into the local history and never put on the server, so a full sync is
        // expected to remove it.
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_TYPE, 0);
        values.put(RichMessagingData.KEY_CONTACT, contact);
        values.put(RichMessagingData.KEY_MESSAGE_ID, messageId);
        // Each row gets its own session id made from the message id; for example, old1 gets
        // s-old1.
        values.put(RichMessagingData.KEY_CHAT_SESSION_ID, "s-" + messageId);
        values.put(RichMessagingData.KEY_DATA, text);
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        values.put(RichMessagingData.KEY_STATUS, 8);
        values.put(RichMessagingData.KEY_TIMESTAMP, System.currentTimeMillis());
        app.getContentResolver().insert(RichMessagingData.CONTENT_URI, values);
    }

    /** Lets the app's worker threads and the main looper run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after five seconds and checks every 20 ms. Each round idles the looper, so
        // posted callbacks and screen updates run between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            Device.idle();
        }
    }

    /** Waits until the sync running now has ended (the user acts after it). */
    private static void waitForSyncEnd() throws Exception {
        // Reads MessageStoreSync's private mIsStarted flag by reflection. The wait ends as soon as
        // the flag is false, which is also the case when no sync was started.
        final Field started = MessageStoreSync.class.getDeclaredField("mIsStarted");
        started.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !started.getBoolean(MessageStoreSync.getInstance());
            }
        });
    }

    private SiltaHomeActivity openRecentTab() {
        Intent intent = new Intent(app, SiltaHomeActivity.class);
        intent.putExtra("openRecentView", true);
        SiltaHomeActivity home = Robolectric.buildActivity(SiltaHomeActivity.class, intent).setup().get();
        Device.idle();
        return home;
    }

    /** Refresh from the Recent tab's menu, until the sync has ended (its status bar hidden). */
    private void refresh(final SiltaHomeActivity home) throws Exception {
        // clickMenuItem returns false when the item is not in the menu, so the assert catches a
        // missing refresh entry.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_refresh_list));
        Device.idle();
        // The end of the sync is taken from its status layout turning GONE, not from mIsStarted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.refreshMessagesStatusLayout).getVisibility() == View.GONE;
            }
        });
    }

    /** The Recent tab's rows as the user reads them: name or subject, then the last message. */
    private static List<String> rows(SiltaHomeActivity home) {
        ListView list = (ListView)home.findViewById(R.id.recentslistView);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Adapter rows without a message text view are not counted.
            if (row.findViewById(R.id.textViewMessage) == null) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            // Joins the visible, non-empty name, subject and message texts with " | ". For
            // example, a row that shows only a subject and a message reads "Team | Hello team".
            for (int id : new int[] { R.id.textViewRecentContactName, R.id.textViewRecentSubject, R.id.textViewMessage }) {
                TextView view = (TextView)row.findViewById(id);
                if (view != null && view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(view.getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    private static int status(String messageId) {
        // Reads the stored status column. getMessagesIntData gives -1 for an unknown id, as
        // RichMessagingTest checks.
        return RichMessaging.getInstance().getMessagesIntData(messageId, RichMessagingData.KEY_STATUS);
    }

    /** The chat's rows as the user reads them. */
    private static List<String> chatRows(SiltaChatActivity chat) {
        ListView list = (ListView)chat.findViewById(R.id.chatListView);
        List<String> rows = new ArrayList<String>();
        // The adapter is checked on every pass because the chat list may not have one yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.chatMessageTextView);
            if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    private static boolean anyContains(List<String> rows, String text) {
        for (String row : rows) {
            if (row.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The row on screen whose text view shows the text. */
    private static View rowShowing(ListView list, int textViewId, String text) {
        // Only rows laid out on screen (the list's children) are searched, unlike rows(), which
        // asks the adapter. The row's text only has to contain the wanted text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView)list.getChildAt(i).findViewById(textViewId);
            if (view != null && view.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Long press on the row, then the context menu's item. */
    private static void longPressAndPick(View row, String label) {
        assertTrue(row.performLongClick());
        // The context menu is taken to be the latest dialog shown. Its items are matched against
        // the label by their text.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                Device.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Taps the Recent tab's row that shows the text and opens the chat it starts. */
    private SiltaChatActivity openChatFromRecentTab(SiltaHomeActivity home, String text) throws Exception {
        ListView list = (ListView)home.findViewById(R.id.recentslistView);
        View row = rowShowing(list, R.id.textViewMessage, text);
        // Under Robolectric the click only records the intent it started. That intent is read back
        // and used to build and set up the chat activity.
        list.performItemClick(row, list.getPositionForView(row), 0);
        SiltaChatActivity chat = Robolectric.buildActivity(SiltaChatActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Device.idle();
        return chat;
    }

    private void startEngine() {
        LauncherUtils.launchRcsService(app, false);
        engine = Device.startRequestedEngine(app);
    }

    private boolean onServer(String folder) {
        // folder returns null when the server has no such folder; this is how a deleted
        // conversation is detected.
        return server.folder(folder) != null;
    }

    private int countOnServer(String folder) {
        return server.folder(folder).getMessageCount();
    }

    private static boolean stored(String messageId) {
        // True while a history row with this id exists, including rows hidden after a local
        // delete.
        return RichMessaging.getInstance().doesMessageIdAlreadyExist(messageId);
    }

    @Test
    public void refreshInRecentTabBringsServerConversationsAndDropsOthers() throws Exception {
        // The server holds Alice's conversation and the group. Carol's message exists only locally
        // and shows in the tab before the refresh.
        fillStore();
        addLocalMessage(CAROL, "old1", "Bye Carol");
        final SiltaHomeActivity home = openRecentTab();
        assertTrue(anyContains(rows(home), "Bye Carol"));

        refresh(home);
        // A refresh from the tab is a full sync: Carol's local-only conversation leaves both the
        // history and the tab, and exactly the two server conversations remain.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !stored("old1") && !anyContains(rows(home), "Bye Carol");
            }
        });
        List<String> rows = rows(home);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), anyContains(rows, "Hi Alice"));
        assertTrue(rows.toString(), anyContains(rows, "Hello team"));
        // After the sync out1 has status 8, following Alice's display report in the same folder.
        assertEquals(8, status("out1"));
        assertTrue(stored("in1"));
        // Group messages are stored with the Contribution-ID as their conversation id.
        assertEquals(GROUP, RichMessaging.getInstance().getConversationIdByMessageId("g1"));
    }

    @Test
    public void openingChatsSyncsThemAndChatRefreshSyncsWholeFolder() throws Exception {
        fillStore();
        SiltaHomeActivity home = openRecentTab();
        refresh(home);
        // After the first sync, each folder gets a new message, and Alice's first message (in1) is
        // removed from the server.
        server.put("default/tel:" + ALICE, chat(tel(ALICE), tel(ME), "in2", "2026-12-15T09:00:00.000Z", "Are you there?"));
        server.put("default/" + GROUP, chat(tel(CAROL), CONFERENCE, "g2", "2026-12-15T09:00:00.000Z", "Meeting at ten"));
        server.removeFirst("default/tel:" + ALICE);

        final SiltaChatActivity chat = openChatFromRecentTab(home, "Hi Alice");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return anyContains(chatRows(chat), "Are you there?");
            }
        });
        // Opening syncs from the last messages on: the one gone from the server stays
        assertTrue(anyContains(chatRows(chat), "Hello from Alice"));
        // Lets the sync started by opening the chat end before the chat menu starts another one.
        waitForSyncEnd();

        // The chat's refresh syncs the whole folder, so in1, which is gone from the server, now
        // leaves the chat too. Two rows remain, Hi Alice and Are you there?; the display report
        // adds no row.
        assertTrue(shadowOf(chat).clickMenuItem(R.id.menu_refresh_list));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !anyContains(chatRows(chat), "Hello from Alice");
            }
        });
        waitForSyncEnd();
        assertEquals(chatRows(chat).toString(), 2, chatRows(chat).size());

        // Opening the group chat syncs its folder as well and brings in Carol's g2 under the
        // group's conversation id.
        openChatFromRecentTab(home, "Hello team");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored("g2");
            }
        });
        assertEquals(GROUP, RichMessaging.getInstance().getConversationIdByMessageId("g2"));
    }

    @Test
    public void deletingInChatAndRecentTabDeletesOnServer() throws Exception {
        fillStore();
        // This test starts the engine before opening the tab.
        startEngine();
        final SiltaHomeActivity home = openRecentTab();
        refresh(home);

        server.put("default/tel:" + ALICE, chat(tel(ALICE), tel(ME), "in2", "2026-12-15T09:00:00.000Z", "Are you there?"));
        final SiltaChatActivity chat = openChatFromRecentTab(home, "Hi Alice");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return anyContains(chatRows(chat), "Are you there?");
            }
        });
        waitForSyncEnd();
        // Before the delete, Alice's folder holds four messages: the three from fillStore plus
        // in2. After the user's reply is deleted in the chat, the folder is expected to hold two,
        // and out1 leaves the history, while Alice's first message stays on screen.
        longPressAndPick(rowShowing((ListView)chat.findViewById(R.id.chatListView), R.id.chatMessageTextView, "Hi Alice"),
                app.getString(R.string.label_delete));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return countOnServer("default/tel:" + ALICE) == 2 && !stored("out1");
            }
        });
        assertTrue(anyContains(chatRows(chat), "Hello from Alice"));
        assertFalse(anyContains(chatRows(chat), "Hi Alice"));

        // Deleting the group conversation from the Recent tab opens a confirmation dialog, and its
        // positive button is pressed. After that, the whole group folder must be gone from the
        // server and g1 from the history.
        longPressAndPick(rowShowing((ListView)home.findViewById(R.id.recentslistView), R.id.textViewMessage, "Hello team"),
                app.getString(R.string.label_delete));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !onServer("default/" + GROUP) && !stored("g1");
            }
        });
        assertFalse(anyContains(rows(home), "Hello team"));
        // The group delete leaves Alice's folder on the server.
        assertTrue(onServer("default/tel:" + ALICE));
    }

    @Test
    public void engineRunsPeriodicSyncWithTimerSetting() throws Exception {
        fillStore();
        // The timer is set to 5. No sync has happened at 4 seconds of looper time and one has run
        // after 5, so the value acts as seconds.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.MESSAGE_STORE_SYNC_TIMER, "5");
        // Alarms go off when their time comes, as on a device
        ShadowAlarmManager.setAutoSchedule(true);
        final SiltaHomeActivity home = openRecentTab();
        startEngine();
        // Nothing is synced right after the engine starts.
        assertTrue(rows(home).isEmpty());

        // idleFor moves the main looper's clock forward and the sleep gives the worker threads
        // time. in1 is still absent, so no sync has run before the timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(200);
        assertFalse(stored("in1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return anyContains(rows(home), "Hi Alice") && anyContains(rows(home), "Hello team");
            }
        });
        assertEquals(8, status("out1"));
    }

    @Test
    public void refusedLoginLeavesHistory() throws Exception {
        fillStore();
        addLocalMessage(CAROL, "old1", "Bye Carol");
        // With a wrong password the server refuses the login. The refresh must leave the local
        // history as it was, bring nothing in from the server, and clear the full-sync-ongoing
        // flag.
        RcsSettings.getInstance().writeParameter(RcsSettingsData.MESSAGE_STORE_USER_PWD, "wrong");
        SiltaHomeActivity home = openRecentTab();
        refresh(home);
        // No waitFor is needed here, because refresh has already waited for the status bar to
        // hide.
        assertEquals(1, rows(home).size());
        assertTrue(anyContains(rows(home), "Bye Carol"));
        assertTrue(stored("old1"));
        assertFalse(stored("in1"));
        assertFalse(RcsSettings.getInstance().isMessageStoreFullSyncOngoing());
    }

    @Test
    public void malformedMessagesAreSkipped() throws Exception {
        String alice = "default/tel:" + ALICE;
        // The folder holds a message with no headers, a multipart message with no parts, and one
        // valid chat. Only the valid one may reach the history, and the bad ones must not stop the
        // sync.
        server.put(alice, "garbage without any header\n");
        server.put(alice, "From: " + tel(ALICE) + "\nTo: " + tel(ME) + "\nimdn.Message-ID: bad1\n"
                + "Content-Type: multipart/mixed; boundary=none\n\nno parts here\n");
        server.put(alice, chat(tel(ALICE), tel(ME), "in1", "2026-12-15T08:00:00.000Z", "Hello from Alice"));
        final SiltaHomeActivity home = openRecentTab();
        refresh(home);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return anyContains(rows(home), "Hello from Alice");
            }
        });
        assertFalse(stored("bad1"));
        // Exactly one history row for Alice shows that both bad messages were dropped.
        Cursor history = RichMessaging.getInstance().getCursorForMessagesByContact(ALICE);
        assertEquals(1, history.getCount());
        history.close();
    }

    @Test
    public void messageArrivingDuringFetchIsFetchedWithOthers() throws Exception {
        String alice = "default/tel:" + ALICE;
        server.put(alice, chat(tel(ALICE), tel(ME), "in1", "2026-12-15T08:00:00.000Z", "Hello from Alice"));
        // A plain JavaMail IMAP connection, made outside the app, to the host and port taken from
        // the store URL in settings, read as host:port.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        String[] url = RcsSettings.getInstance().getMessageStoreUrl().split(":");
        store.connect(url[0], Integer.parseInt(url[1]), MessageStoreServer.USER, MessageStoreServer.PASSWORD);
        IMAPFolder folder = (IMAPFolder)store.getFolder(alice);
        folder.open(Folder.READ_ONLY);
        // the server tells of the new message ("* 2 EXISTS") among its answers to the fetch
        server.put(alice, chat(tel(ALICE), tel(ME), "in2", "2026-12-15T08:01:00.000Z", "Still there?"));
        // MessageFetchImapCommand, run with 1 as its argument, is executed directly on the open
        // folder. It must return both messages, including the one put after the folder was opened.
        List<?> messages = (List<?>)folder.doCommand(new MessageFetchImapCommand(1));
        store.close();
        assertEquals(2, messages.size());
    }
}
