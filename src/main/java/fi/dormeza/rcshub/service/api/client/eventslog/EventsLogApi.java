/*
 * Answers history questions straight from the RichMessaging content provider: unread counts,
 * per-contact and per-group tallies, and the latest unread entry. It also deletes history and sets
 * read flags. It extends ClientApi so callers keep the usual connect-and-listener flow, but
 * connectApi reports connected at once and disconnectApi does nothing. Every unread query starts
 * from the shared UNREAD selection, narrowed by the one-to-one or group chat type list, and the
 * private helpers count, countPer and lastEntry run the queries and close their cursors. Contact
 * numbers are put into international form before matching.
 */
package fi.dormeza.rcshub.service.api.client.eventslog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.messaging.RichMessagingEntry;
import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Events log API: reads and changes the message and call history (RichMessaging) directly; it
 * needs no core service.
 */
public class EventsLogApi extends ClientApi {

    /**
     * Incoming one-to-one rows that can be unread: chat message, file, location, IP voice call,
     * IP video call.
     */
    private static final String UNREAD_ONE_TO_ONE_TYPES = "(0,6,12,16,20)";

    /**
     * Incoming group chat rows that can be unread: message and file.
     */
    private static final String UNREAD_GROUP_CHAT_TYPES = "(3,18)";

    /**
     * A row counts as unread only when its read flag is 0, its spam flag is not 1 and its sync
     * status is not 3; both type-specific selections below start with this.
     */
    private static final String UNREAD = RichMessagingData.KEY_IS_READ + "=0 AND "
            + RichMessagingData.KEY_IS_SPAM + "!=1 AND " + RichMessagingData.KEY_MESSAGE_SYNC_STATUS
            + "!=3";

    private static final String ONE_TO_ONE_UNREAD = UNREAD + " AND " + RichMessagingData.KEY_TYPE
            + " IN " + UNREAD_ONE_TO_ONE_TYPES;

    private static final String GROUP_CHAT_UNREAD = UNREAD + " AND " + RichMessagingData.KEY_TYPE
            + " IN " + UNREAD_GROUP_CHAT_TYPES;

    /**
     * The column order here is the index order lastEntry reads, 0 to 7; reordering it without
     * changing lastEntry hands the wrong values to the RichMessagingEntry constructor.
     */
    private static final String[] ENTRY_PROJECTION = { RichMessagingData.KEY_CONTACT,
            RichMessagingData.KEY_CHAT_ID, RichMessagingData.KEY_CHAT_SESSION_ID,
            RichMessagingData.KEY_MESSAGE_ID, RichMessagingData.KEY_TYPE,
            RichMessagingData.KEY_DATA, RichMessagingData.KEY_MIME_TYPE,
            RichMessagingData.KEY_NAME };

    private ContentResolver mContentResolver;

    public EventsLogApi(Context ctx) {
        // Passes its own class name where bound APIs pass their interface name; connectApi below
        // does not call the base class, so no binding happens.
        super(ctx, EventsLogApi.class.getName());
        mContentResolver = ctx.getContentResolver();
    }

    /**
     * The history is local: the API is connected at once.
     */
    @Override
    public void connectApi() {
        // Calls each registered listener synchronously before connectApi returns, so a listener
        // added after connecting never gets this event.
        notifyConnected();
    }

    @Override
    public void disconnectApi() {
    }

    public void clearHistoryForContact(String contact) {
        // The number is put into international form first, the same form the unread queries below
        // match on.
        RichMessaging.getInstance().clearHistory(PhoneUtils.formatNumberToInternational(contact));
    }

    public void clearGroupChatHistory(String contributionId) {
        RichMessaging.getInstance().clearGroupChatHistory(contributionId);
    }

    /**
     * Deletes the rows of one chat session.
     */
    public void clearChatSessionHistory(String sessionId) {
        // Deletes through the content resolver rather than RichMessaging, removing every row with
        // this session id; the id is bound as an argument, not pasted into the SQL.
        mContentResolver.delete(RichMessagingData.CONTENT_URI,
                RichMessagingData.KEY_CHAT_SESSION_ID + "=?", new String[] { sessionId });
    }

    /**
     * Sets the read flag of a message.
     */
    public void markChatMessageAsRead(String msgId, boolean isRead) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_IS_READ, isRead ? 1 : 0);
        // Updates every row that carries this message id, whether that is none, one or several.
        mContentResolver.update(RichMessagingData.CONTENT_URI, values,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { msgId });
    }

    public int getNumberOfUnreadOneToOneChatMessages(String contact) {
        // The formatted number must equal the stored contact value exactly; a row stored in
        // another form is not counted.
        return count(ONE_TO_ONE_UNREAD + " AND " + RichMessagingData.KEY_CONTACT + "=?",
                new String[] { PhoneUtils.formatNumberToInternational(contact) });
    }

    public int getNumberOfUnreadChatMessagesForGroupChat(String contributionId) {
        return count(GROUP_CHAT_UNREAD + " AND " + RichMessagingData.KEY_CHAT_ID + "=?",
                new String[] { contributionId });
    }

    /**
     * @return number of unread one-to-one entries per contact
     */
    public Map<String, Integer> getUnreadChatMessagesPerContact() {
        return countPer(RichMessagingData.KEY_CONTACT, ONE_TO_ONE_UNREAD);
    }

    /**
     * @return number of unread group chat entries per contribution id
     */
    public Map<String, Integer> getUnreadGroupChatMessages() {
        return countPer(RichMessagingData.KEY_CHAT_ID, GROUP_CHAT_UNREAD);
    }

    /**
     * @return the latest unread one-to-one entry of the contact, or null
     */
    public RichMessagingEntry getLastUnreadMessageByContact(String contact) {
        return lastEntry(ONE_TO_ONE_UNREAD + " AND " + RichMessagingData.KEY_CONTACT + "=?",
                new String[] { PhoneUtils.formatNumberToInternational(contact) });
    }

    /**
     * @return the latest unread entry of the group chat, or null
     */
    public RichMessagingEntry getLastUnreadMessageByContributionId(String contributionId) {
        return lastEntry(GROUP_CHAT_UNREAD + " AND " + RichMessagingData.KEY_CHAT_ID + "=?",
                new String[] { contributionId });
    }

    /**
     * @return the group chat of the contribution id, or null
     */
    public GroupChatInfo getFirstGroupChatInfo(String contributionId) {
        return RichMessaging.getInstance().getGroupChatInfo(contributionId);
    }

    private void notifyConnected() {
        for (ClientApiListener listener : getApiListeners()) {
            listener.handleApiConnected();
        }
    }

    /**
     * Fetches only the id column and returns the cursor's row count; a null cursor gives 0.
     */
    private int count(String selection, String[] args) {
        int count = 0;
        Cursor c = mContentResolver.query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_ID }, selection, args, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    private Map<String, Integer> countPer(String column, String selection) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        // The query drops rows whose key is null, so the map never holds a null key; the counting
        // itself is done row by row in Java.
        Cursor c = mContentResolver.query(RichMessagingData.CONTENT_URI, new String[] { column },
                selection + " AND " + column + " IS NOT NULL", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String key = c.getString(0);
                Integer count = result.get(key);
                // A key starts at 1 and gains 1 for each later row, so three rows for contact A
                // and one for contact B give A=3, B=1.
                result.put(key, count == null ? 1 : count + 1);
            }
            c.close();
        }
        return result;
    }

    private RichMessagingEntry lastEntry(String selection, String[] args) {
        RichMessagingEntry entry = null;
        Cursor c = mContentResolver.query(RichMessagingData.CONTENT_URI, ENTRY_PROJECTION,
                selection, args, RichMessagingData.KEY_TIMESTAMP + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                // Indexes 0 to 7 follow ENTRY_PROJECTION; index 4, the type, is read as an int.
                entry = new RichMessagingEntry(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getInt(4), c.getString(5), c.getString(6), c.getString(7));
            }
            c.close();
        }
        return entry;
    }
}
