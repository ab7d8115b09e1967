/*
 * Checks RichMessaging's history queries and updates against a RichMessagingProvider built by
 * Robolectric, with RcsSettings holding the own number. Rows are inserted through the content
 * resolver using raw column names. They are then read either through RichMessaging's getters or
 * with selection strings written as the chat-history and Recent-tab queries. A change to a column,
 * type or status value therefore shows up as a change in what those screens would list. setUp
 * gives each test fresh providers and singletons.
 */
package fi.dormeza.rcshub.provider.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import fi.dormeza.rcshub.provider.StoreTestUtils;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.provider.settings.RcsSettingsData;
import fi.dormeza.rcshub.provider.settings.RcsSettingsProvider;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The message history as the chat and recent screens query it and change it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RichMessagingTest {
    private static final String ALICE = "+358401111111";
    private static final String BOB = "+358402222222";
    private static final String CAROL = "+358403333333";

    private final Context context = RuntimeEnvironment.getApplication();
    private RichMessaging rm;

    @Before
    public void setUp() throws Exception {
        // Both providers are registered and the old singletons dropped before the new ones are
        // made, so RichMessaging works over this test's empty database.
        Robolectric.buildContentProvider(RcsSettingsProvider.class).create(RcsSettingsData.AUTHORITY);
        Robolectric.buildContentProvider(RichMessagingProvider.class).create(RichMessagingData.AUTHORITY);
        StoreTestUtils.dropInstance(RcsSettings.class);
        StoreTestUtils.dropInstance(RichMessaging.class);
        RcsSettings.createInstance(context);
        RcsSettings.getInstance().setMsisdn("+358409999999");
        RichMessaging.createInstance(context);
        rm = RichMessaging.getInstance();
    }

    /** A row as the engine writes it. */
    private void insert(int type, String messageId, String contact, String chatId, String sessionId,
            int status, long date) {
        // Columns are set by their raw names, not RichMessagingData constants, so renaming a
        // column breaks these tests. Every row gets the text "text " plus its id as _data, and a
        // text/plain MIME type.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message_id", messageId);
        values.put("contact", contact);
        values.put("chat_id", chatId);
        values.put("chat_session_id", sessionId);
        values.put("status", status);
        values.put("_date", date);
        values.put("_data", "text " + messageId);
        values.put("mime_type", "text/plain");
        context.getContentResolver().insert(RichMessagingData.CONTENT_URI, values);
    }

    /** The one-to-one history query of GenericChatSessionHandler. */
    private Cursor chatHistory(String contact) {
        // The account is written into the SQL text itself, not passed as an argument.
        String account = LauncherUtils.getCurrentUserAccount(context);
        // Types 2 to 5, 18 and 19 are left out, and so are spam and rows of other accounts. The
        // last clause drops rows whose message_sync_status is 3, which hides locally deleted rows.
        // LIKE matches any contact column that contains the number.
        String selection = "contact LIKE ?  AND NOT(type==2)  AND NOT((type==2) AND (status== 1))"
                + " AND NOT((type==2) AND (status== 21)) AND NOT (type==5) AND NOT (type==3)"
                + " AND NOT (type==4) AND NOT (type==18) AND NOT (type==19) AND NOT (is_spam==1)"
                + " AND NOT (imsi!='" + account + "')"
                + " AND NOT (type== '6' AND mime_type== 'application/rcspushlocation+xml' AND (status==3 OR status==2 OR status==20))"
                + " AND (message_sync_status != 3)";
        return context.getContentResolver().query(RichMessagingData.CONTENT_URI, null, selection,
                new String[] { "%" + contact + "%" }, "_date ASC");
    }

    /** The query of the recent tab (RecentListFragment). */
    private int recentRowCount() {
        String account = LauncherUtils.getCurrentUserAccount(context);
        // Unlike the chat query, this one has no contact filter and keeps group rows. It still
        // drops type 2, spam and sync status 3.
        String selection = " NOT (type==2) AND NOT (is_spam==1) AND NOT (imsi!='" + account + "')"
                + " AND NOT (message_sync_status==3)"
                + " AND NOT (type== '6' AND mime_type== 'application/rcspushlocation+xml' AND (status==3 OR status==2 OR status==20))";
        Cursor c = context.getContentResolver().query(RichMessagingData.CONTENT_URI, null, selection,
                null, "_date DESC");
        int count = c.getCount();
        c.close();
        return count;
    }

    private int isRead(String messageId) {
        return rm.getMessagesIntData(messageId, "is_read");
    }

    @Test
    public void chatAndRecentQueriesShowTheConversationAndHideLocallyDeletedRows() {
        // In Alice's chat, m1 shows, e1 (type 2) and g1 (type 3) do not, and the pending message
        // added below does, which makes 2 rows. The Recent tab counts everything but e1: m1, m2,
        // g1 and the pending message, which makes 4.
        insert(0, "m1", ALICE, null, "s1", 5, 1000);
        insert(2, "e1", ALICE, null, "s1", 1, 1500);
        insert(0, "m2", BOB, null, "s2", 5, 2000);
        insert(3, "g1", ALICE, "cid1", "s3", 5, 3000);
        // The pending message becomes a row with the text as _data and status 19, sorted after m1
        // by date.
        rm.addPendingChatMessageWithoutSession(ALICE, "waiting");

        Cursor c = chatHistory(ALICE);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("m1", c.getString(c.getColumnIndexOrThrow("message_id")));
        c.moveToNext();
        assertEquals("waiting", c.getString(c.getColumnIndexOrThrow("_data")));
        assertEquals(19, c.getInt(c.getColumnIndexOrThrow("status")));
        c.close();
        assertEquals(4, recentRowCount());

        // deleted in the chat while a message store is in use: hidden, kept for the store delete
        rm.setMessagesSyncStatus("m1", 3);
        // With m1 hidden, the chat shows only the pending message and the Recent tab shows 3 rows,
        // yet the row itself still exists.
        c = chatHistory(ALICE);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(3, recentRowCount());
        assertTrue(rm.doesMessageIdAlreadyExist("m1"));
    }

    @Test
    public void messagesSetAsReadAndStatusChangesAreStoredAndObserved() {
        insert(0, "m1", ALICE, null, "s1", 5, 1000);
        insert(0, "m2", ALICE, null, "s1", 5, 2000);
        insert(6, "ft1", ALICE, null, "ft1", 0, 3000);
        insert(3, "g1", BOB, "cid1", "s2", 5, 4000);
        // An array, so that the anonymous observer can raise the count.
        final int[] changes = new int[1];
        context.getContentResolver().registerContentObserver(RichMessagingData.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        // Marking one message changes only that row and notifies observers of the content URI.
        rm.setMessageAsRead("m1");
        assertEquals(1, isRead("m1"));
        assertEquals(0, isRead("m2"));
        assertTrue(changes[0] > 0);

        // The contact-wide call marks Alice's chat message and her file transfer row. It does not
        // reach g1, which belongs to group chat cid1 and needs the group call.
        rm.setAllMessagesAsReadForContact(ALICE);
        assertEquals(1, isRead("m2"));
        assertEquals(1, isRead("ft1"));
        assertEquals(0, isRead("g1"));
        rm.setAllMessagesAsReadForGroupChat("cid1");
        assertEquals(1, isRead("g1"));

        // Status can be set as a number, or for a group message as a notification name from a
        // contact; "displayed" from Bob is stored as 8.
        rm.setChatMessageDeliveryStatus("m2", 7);
        assertEquals(7, rm.getMessagesIntData("m2", "status"));
        rm.setChatMessageDeliveryStatus("g1", "displayed", BOB);
        assertEquals(8, rm.getMessagesIntData("g1", "status"));
        assertTrue(rm.isIncomingFileTransferSession("ft1"));
        rm.updateFileTransferStatus("ft1", 20);
        assertEquals(20, rm.getMessagesIntData("ft1", "status"));
        // An unknown id gives -1 rather than throwing.
        assertEquals(-1, rm.getMessagesIntData("nothing", "status"));
    }

    @Test
    public void groupChatKeepsItsStatusParticipantsAndSubject() {
        // The group's start row: type 5 with status 0, the first participants joined with ";", and
        // the subject.
        ContentValues start = new ContentValues();
        start.put("type", 5);
        start.put("status", 0);
        start.put("chat_id", "cid1");
        start.put("chat_session_id", "s1");
        start.put("contact", ALICE + ";" + BOB);
        start.put("subject", "Trip");
        start.put("_date", 1000);
        context.getContentResolver().insert(RichMessagingData.CONTENT_URI, start);
        // Then come type 5 rows for Carol (status 24) and Bob (status 25), and a message from
        // Alice.
        insert(5, "j1", CAROL, "cid1", "s1", 24, 2000);
        insert(5, "l1", BOB, "cid1", "s1", 25, 3000);
        insert(3, "g1", ALICE, "cid1", "s1", 5, 4000);

        // The participants are the start row's list followed by later type 5 rows: Alice, Bob,
        // Carol. For reinvite Bob is left out; he is the contact of the status 25 row.
        assertEquals(Arrays.asList(ALICE, BOB, CAROL), rm.getGroupChatParticipants("cid1"));
        assertEquals(Arrays.asList(ALICE, CAROL), rm.getGroupChatParticipantsForReinvite("cid1"));
        assertEquals(24, rm.getGroupChatStatusForContact("cid1", CAROL));
        assertEquals(25, rm.getGroupChatStatusForContact("cid1", BOB));
        // Alice has no status row of her own and gets 14.
        assertEquals(14, rm.getGroupChatStatusForContact("cid1", ALICE));
        assertEquals(0, rm.getGroupChatStatus("cid1"));
        // The session id maps back to its chat id.
        assertEquals("cid1", rm.getGroupChatId("s1"));
        assertEquals("Trip", rm.getGroupChatSubject("cid1"));
        GroupChatInfo info = rm.getGroupChatInfo("cid1");
        assertEquals("s1", info.getSessionId());
        // An unknown chat id gives null info, not an empty object.
        assertNull(rm.getGroupChatInfo("unknown"));

        // the user leaves the idle chat: leaving and adding are no longer possible (status 21)
        rm.quitIdleGroupChat("s1", "cid1");
        assertEquals(21, rm.getGroupChatStatus("cid1"));

        // A message is queued for the group and then all pending group messages are set as failed.
        // The type 4 row gets status 2, and its contact column lists all three participants.
        rm.addPendingGroupChatMessageWithSessionId(null, "later", "s1", "cid1");
        rm.setPendingGroupChatMessagesFailed();
        Cursor c = context.getContentResolver().query(RichMessagingData.CONTENT_URI, null,
                "type=4 AND chat_id=?", new String[] { "cid1" }, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("status")));
        assertEquals(ALICE + ";" + BOB + ";" + CAROL, c.getString(c.getColumnIndexOrThrow("contact")));
        c.close();

        // After clearing, the participant list is empty, not null.
        rm.clearGroupChatHistory("cid1");
        assertEquals(0, rm.getGroupChatParticipants("cid1").size());
    }

    @Test
    public void clearingAContactsHistoryRemovesOnlyThatOneToOneConversation() {
        // Alice has a chat message, a type 7 row, a type 16 row and a group message; Bob has one
        // chat message.
        insert(0, "m1", ALICE, null, "s1", 5, 1000);
        insert(7, "ft1", ALICE, null, "ft1", 1, 2000);
        insert(16, "call1", ALICE, null, "call1", 1, 3000);
        insert(0, "m2", BOB, null, "s2", 5, 4000);
        insert(3, "g1", ALICE, "cid1", "s3", 5, 5000);

        // Afterwards nothing is found for Alice, while Bob's message and Alice's group message g1
        // remain.
        rm.clearHistory(ALICE);

        Cursor c = rm.getCursorForMessagesByContact(ALICE);
        assertEquals(0, c.getCount());
        c.close();
        assertTrue(rm.doesMessageIdAlreadyExist("m2"));
        assertTrue(rm.doesMessageIdAlreadyExist("g1"));
    }
}
