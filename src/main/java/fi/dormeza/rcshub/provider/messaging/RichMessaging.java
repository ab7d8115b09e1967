package fi.dormeza.rcshub.provider.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fi.dormeza.rcshub.core.ims.service.SessionIdGenerator;
import fi.dormeza.rcshub.provider.messagestore.MessageObject;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreFolder;
import fi.dormeza.rcshub.service.api.client.messaging.GroupChatInfo;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Message and call history: reads and writes the rows of the RichMessagingProvider through the
 * content resolver, so screens observing RichMessagingData.CONTENT_URI see every change.
 * Messages, file transfers and calls are found by their message_id (a file transfer's or a call's
 * session id). A group chat is the set of rows sharing its chat_id (contribution id).
 */
public class RichMessaging {
    /** One-to-one rows: chat, chat events, file transfer, geolocation and calls */
    private static final String ONE_TO_ONE_TYPES = "(0,1,2,6,7,12,13,16,17,20,21)";

    /** Group chat rows: messages, system events and file transfers */
    private static final String GROUP_CHAT_TYPES = "(3,4,5,18,19)";

    /** Statuses of the group chat system rows that tell about one participant */
    private static final String PARTICIPANT_STATUSES = "(12,13,14,19,24,25)";

    private static final String GEOLOC_MIME_TYPE = "application/rcspushlocation+xml";

    private static RichMessaging instance = null;

    private ContentResolver mContentResolver;

    public static synchronized void createInstance(Context ctx) {
        if (instance == null) {
            instance = new RichMessaging(ctx);
        }
    }

    /**
     * @return the instance, or null before createInstance
     */
    public static RichMessaging getInstance() {
        return instance;
    }

    private RichMessaging(Context ctx) {
        mContentResolver = ctx.getContentResolver();
    }

    // ---------------------------------------------------------------- helpers

    private String queryString(Uri uri, String column, String selection, String[] args, String order) {
        String result = null;
        Cursor c = mContentResolver.query(uri, new String[] { column }, selection, args, order);
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        }
        return result;
    }

    private int queryInt(Uri uri, String column, String selection, String[] args, String order,
            int defaultValue) {
        int result = defaultValue;
        Cursor c = mContentResolver.query(uri, new String[] { column }, selection, args, order);
        if (c != null) {
            if (c.moveToFirst() && !c.isNull(0)) {
                result = c.getInt(0);
            }
            c.close();
        }
        return result;
    }

    private boolean exists(Uri uri, String selection, String[] args) {
        boolean result = false;
        Cursor c = mContentResolver.query(uri, new String[] { RichMessagingData.KEY_ID }, selection,
                args, null);
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }
        return result;
    }

    private void updateByMessageId(String messageId, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
    }

    private void addOutgoingMessage(int type, int status, String messageId, String contact,
            String text, String sessionId, String contributionId) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_TYPE, type);
        values.put(RichMessagingData.KEY_STATUS, status);
        values.put(RichMessagingData.KEY_MESSAGE_ID,
                messageId != null ? messageId : SessionIdGenerator.getNewId());
        values.put(RichMessagingData.KEY_CONTACT, contact);
        values.put(RichMessagingData.KEY_DATA, text);
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        values.put(RichMessagingData.KEY_CHAT_SESSION_ID, sessionId);
        values.put(RichMessagingData.KEY_CHAT_ID, contributionId);
        values.put(RichMessagingData.KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(RichMessagingData.KEY_IS_READ, 1);
        mContentResolver.insert(RichMessagingData.CONTENT_URI, values);
    }

    // ---------------------------------------------------------------- single messages

    /**
     * @return the text value of the column in the row of the message, or null
     */
    public String getMessagesStringData(String messageId, String column) {
        return queryString(RichMessagingData.CONTENT_URI, column,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId }, null);
    }

    /**
     * @return the integer value of the column in the row of the message, -1 without such a row
     */
    public int getMessagesIntData(String messageId, String column) {
        return queryInt(RichMessagingData.CONTENT_URI, column,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId }, null, -1);
    }

    /**
     * @return the integer value of the column in the HTTP_FT_FILES row, -1 without such a row
     */
    public int getHttpFtMessagesIntData(String messageId, String column) {
        return queryInt(RichMessagingData.HTTP_FT_CONTENT_URI, column,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId }, null, -1);
    }

    public boolean doesMessageIdAlreadyExist(String messageId) {
        return exists(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_MESSAGE_ID + "=?",
                new String[] { messageId });
    }

    public boolean doesHttpFtMessageIdAlreadyExist(String messageId) {
        return exists(RichMessagingData.HTTP_FT_CONTENT_URI, RichMessagingData.KEY_MESSAGE_ID + "=?",
                new String[] { messageId });
    }

    public boolean isFileTransferSession(String messageId) {
        return exists(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_MESSAGE_ID
                + "=? AND " + RichMessagingData.KEY_TYPE + " IN (6,7,18,19)", new String[] { messageId });
    }

    public boolean isIncomingFileTransferSession(String messageId) {
        return exists(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_MESSAGE_ID
                + "=? AND " + RichMessagingData.KEY_TYPE + " IN (6,18)", new String[] { messageId });
    }

    /**
     * Deletes the message from both tables. The message id alone names the row; the contact
     * (null from the message store) is not needed.
     */
    public void deleteMessage(String messageId, String contact) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
        mContentResolver.delete(RichMessagingData.HTTP_FT_CONTENT_URI,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
    }

    /**
     * Deletes the file transfer row of the session.
     */
    public void deleteFileTransferSession(String sessionId, String contact) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_MESSAGE_ID
                + "=? AND " + RichMessagingData.KEY_TYPE + " IN (6,7,18,19)", new String[] { sessionId });
    }

    public void setChatMessageDeliveryStatus(String messageId, int status) {
        updateByMessageId(messageId, RichMessagingData.KEY_STATUS, status);
    }

    /**
     * Stores an IMDN status ("delivered", "displayed", "failed" ...) of the message.
     */
    public void setChatMessageDeliveryStatus(String messageId, String status, String contact) {
        int value;
        if ("displayed".equalsIgnoreCase(status)) {
            value = 8;
        } else if ("delivered".equalsIgnoreCase(status)) {
            value = 7;
        } else {
            value = 2;
        }
        updateByMessageId(messageId, RichMessagingData.KEY_STATUS, value);
    }

    public void updateFileTransferStatus(String sessionId, int status) {
        updateByMessageId(sessionId, RichMessagingData.KEY_STATUS, status);
    }

    public void updateIpCallStatus(String sessionId, int status) {
        updateByMessageId(sessionId, RichMessagingData.KEY_STATUS, status);
    }

    public void setMessageAsRead(String messageId) {
        updateByMessageId(messageId, RichMessagingData.KEY_IS_READ, 1);
    }

    public void setAllMessagesAsReadForContact(String contact) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_IS_READ, 1);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values, RichMessagingData.KEY_CONTACT
                + "=? AND " + RichMessagingData.KEY_IS_READ + "=0 AND " + RichMessagingData.KEY_TYPE
                + " IN " + ONE_TO_ONE_TYPES, new String[] { contact });
    }

    public void setAllMessagesAsReadForGroupChat(String contributionId) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_IS_READ, 1);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values, RichMessagingData.KEY_CHAT_ID
                + "=? AND " + RichMessagingData.KEY_IS_READ + "=0", new String[] { contributionId });
    }

    /**
     * @return the contribution id the message belongs to, or null
     */
    public String getConversationIdByMessageId(String messageId) {
        return getMessagesStringData(messageId, RichMessagingData.KEY_CHAT_ID);
    }

    /**
     * @return the contribution id of the oldest conversation with the contact, or null
     */
    public String getFirstChatInfo(String contact) {
        return queryString(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CHAT_ID,
                RichMessagingData.KEY_CONTACT + "=? AND " + RichMessagingData.KEY_CHAT_ID + " IS NOT NULL",
                new String[] { contact }, RichMessagingData.KEY_TIMESTAMP + " ASC");
    }

    /**
     * @return the newest alias the contact used, or null
     */
    public String getLatestDisplayName(String contact) {
        return queryString(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_ALIAS,
                RichMessagingData.KEY_CONTACT + "=? AND " + RichMessagingData.KEY_ALIAS + "<>''",
                new String[] { contact }, RichMessagingData.KEY_TIMESTAMP + " DESC");
    }

    /**
     * @return the status of the newest outgoing geolocation sent at or after the time, 0 if none
     */
    public int getLatestStateOfOutgoingGeoloc(long timestamp) {
        return queryInt(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_STATUS,
                "(" + RichMessagingData.KEY_TYPE + "=13 OR (" + RichMessagingData.KEY_TYPE
                + " IN (7,19) AND " + RichMessagingData.KEY_MIME_TYPE + "=?)) AND "
                + RichMessagingData.KEY_TIMESTAMP + ">=?",
                new String[] { GEOLOC_MIME_TYPE, Long.toString(timestamp) },
                RichMessagingData.KEY_TIMESTAMP + " DESC", 0);
    }

    // ---------------------------------------------------------------- one-to-one history

    /**
     * @return the one-to-one rows of the contact, oldest first
     */
    public Cursor getCursorForMessagesByContact(String contact) {
        return mContentResolver.query(RichMessagingData.CONTENT_URI, null,
                RichMessagingData.KEY_CONTACT + "=? AND " + RichMessagingData.KEY_TYPE + " IN "
                + ONE_TO_ONE_TYPES, new String[] { contact }, RichMessagingData.KEY_TIMESTAMP + " ASC");
    }

    /**
     * Deletes the whole one-to-one history (messages, files, calls) with the contact.
     */
    public void clearHistory(String contact) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CONTACT
                + "=? AND " + RichMessagingData.KEY_TYPE + " IN " + ONE_TO_ONE_TYPES,
                new String[] { contact });
    }

    /**
     * Stores a one-to-one message that waits for a session (status 19 pending); until the
     * session sends it, its own id stands as its session id (the Recent tab groups rows by it).
     */
    public void addPendingChatMessageWithoutSession(String contact, String text) {
        String id = SessionIdGenerator.getNewId();
        addOutgoingMessage(1, 19, id, contact, text, id, null);
    }

    // ---------------------------------------------------------------- group chat

    /**
     * @return the group status of the chat: the status of its newest group chat event (21 = left
     *         by the user), 0 when there is none
     */
    public int getGroupChatStatus(String contributionId) {
        if (contributionId == null) {
            return 0;
        }
        return queryInt(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_STATUS,
                RichMessagingData.KEY_CHAT_ID + "=? AND " + RichMessagingData.KEY_TYPE + "=5 AND "
                + RichMessagingData.KEY_STATUS + " NOT IN " + PARTICIPANT_STATUSES,
                new String[] { contributionId }, RichMessagingData.KEY_TIMESTAMP + " DESC, "
                + RichMessagingData.KEY_ID + " DESC", 0);
    }

    /**
     * @return the participant status of the contact in the chat (12/24 connected, 13/19/25 gone),
     *         14 when nothing is known
     */
    public int getGroupChatStatusForContact(String contributionId, String contact) {
        return queryInt(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_STATUS,
                RichMessagingData.KEY_CHAT_ID + "=? AND " + RichMessagingData.KEY_CONTACT + "=? AND "
                + RichMessagingData.KEY_TYPE + "=5 AND " + RichMessagingData.KEY_STATUS + " IN "
                + PARTICIPANT_STATUSES, new String[] { contributionId, contact },
                RichMessagingData.KEY_TIMESTAMP + " DESC, " + RichMessagingData.KEY_ID + " DESC", 14);
    }

    /**
     * Records that the user left a group chat that has no session (group status 21).
     */
    public void quitIdleGroupChat(String sessionId, String contributionId) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_TYPE, 5);
        values.put(RichMessagingData.KEY_STATUS, 21);
        values.put(RichMessagingData.KEY_CHAT_SESSION_ID, sessionId);
        values.put(RichMessagingData.KEY_CHAT_ID, contributionId);
        values.put(RichMessagingData.KEY_TIMESTAMP, System.currentTimeMillis());
        values.put(RichMessagingData.KEY_IS_READ, 1);
        mContentResolver.insert(RichMessagingData.CONTENT_URI, values);
    }

    /**
     * @return the contribution id of the group chat carried by the session, or null
     */
    public String getGroupChatId(String sessionId) {
        return queryString(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CHAT_ID,
                RichMessagingData.KEY_CHAT_SESSION_ID + "=? AND " + RichMessagingData.KEY_CHAT_ID
                + " IS NOT NULL AND " + RichMessagingData.KEY_TYPE + " IN " + GROUP_CHAT_TYPES,
                new String[] { sessionId }, null);
    }

    /**
     * @return the newest subject of the chat, "" when none was given
     */
    public String getGroupChatSubject(String contributionId) {
        String subject = queryString(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_SUBJECT,
                RichMessagingData.KEY_CHAT_ID + "=? AND " + RichMessagingData.KEY_SUBJECT + "<>''",
                new String[] { contributionId }, RichMessagingData.KEY_TIMESTAMP + " DESC");
        return subject != null ? subject : "";
    }

    /**
     * @return everyone named in the rows of the group chat (contact lists are separated by ';'),
     *         in the order they first appear
     */
    public List<String> getGroupChatParticipants(String contributionId) {
        ArrayList<String> participants = new ArrayList<String>();
        Cursor c = mContentResolver.query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_CONTACT }, RichMessagingData.KEY_CHAT_ID + "=? AND "
                + RichMessagingData.KEY_TYPE + " IN " + GROUP_CHAT_TYPES, new String[] { contributionId },
                RichMessagingData.KEY_TIMESTAMP + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                String contacts = c.getString(0);
                if (contacts == null) {
                    continue;
                }
                for (String contact : contacts.split(";")) {
                    if (contact.length() > 0 && !participants.contains(contact)) {
                        participants.add(contact);
                    }
                }
            }
            c.close();
        }
        return participants;
    }

    /**
     * @return the participants of the chat who have not departed or left (status 13, 19, 25)
     */
    public List<String> getGroupChatParticipantsForReinvite(String contributionId) {
        List<String> participants = getGroupChatParticipants(contributionId);
        List<String> result = new ArrayList<String>();
        for (String contact : participants) {
            int status = getGroupChatStatusForContact(contributionId, contact);
            if (status != 13 && status != 19 && status != 25) {
                result.add(contact);
            }
        }
        return result;
    }

    /**
     * @return the group chat of the contribution id, or null when no group chat row has it
     */
    public GroupChatInfo getGroupChatInfo(String contributionId) {
        String selection = RichMessagingData.KEY_CHAT_ID + "=? AND " + RichMessagingData.KEY_TYPE
                + " IN " + GROUP_CHAT_TYPES;
        String[] args = new String[] { contributionId };
        if (!exists(RichMessagingData.CONTENT_URI, selection, args)) {
            return null;
        }
        String sessionId = queryString(RichMessagingData.CONTENT_URI,
                RichMessagingData.KEY_CHAT_SESSION_ID, selection + " AND "
                + RichMessagingData.KEY_CHAT_SESSION_ID + " IS NOT NULL", args,
                RichMessagingData.KEY_TIMESTAMP + " DESC");
        String rejoinId = queryString(RichMessagingData.CONTENT_URI,
                RichMessagingData.KEY_CHAT_REJOIN_ID, selection + " AND "
                + RichMessagingData.KEY_CHAT_REJOIN_ID + " IS NOT NULL", args,
                RichMessagingData.KEY_TIMESTAMP + " DESC");
        return new GroupChatInfo(sessionId, rejoinId, contributionId,
                getGroupChatParticipants(contributionId), getGroupChatSubject(contributionId));
    }

    /**
     * Stores an outgoing group chat message that waits for the session (status 19 pending).
     */
    public void addPendingGroupChatMessageWithSessionId(String messageId, String text,
            String sessionId, String contributionId) {
        addOutgoingMessage(4, 19, messageId, TextUtils.join(";", getGroupChatParticipants(contributionId)),
                text, sessionId, contributionId);
    }

    /**
     * Stores an outgoing group chat message that could not be sent (status 2 failed).
     */
    public void addFailedGroupChatMessageWithSessionId(String messageId, String text,
            String sessionId, String contributionId) {
        addOutgoingMessage(4, 2, messageId, TextUtils.join(";", getGroupChatParticipants(contributionId)),
                text, sessionId, contributionId);
    }

    /**
     * Marks every pending outgoing group chat message failed.
     */
    public void setPendingGroupChatMessagesFailed() {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_STATUS, 2);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values, RichMessagingData.KEY_TYPE
                + "=4 AND " + RichMessagingData.KEY_STATUS + "=19", null);
    }

    /**
     * Deletes every row of the group chat.
     */
    public void clearGroupChatHistory(String contributionId) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CHAT_ID + "=?",
                new String[] { contributionId });
    }

    // ---------------------------------------------------------------- message store

    /**
     * @return one folder per one-to-one contact and per group chat that has messages or files
     */
    public List<MessageStoreFolder> getMessageStoreFolders() {
        List<MessageStoreFolder> folders = new ArrayList<MessageStoreFolder>();
        Cursor c = mContentResolver.query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_CONTACT, RichMessagingData.KEY_CHAT_ID,
                        RichMessagingData.KEY_TYPE }, RichMessagingData.KEY_TYPE + " IN (0,1,6,7,3,4,5,18,19)",
                null, null);
        List<String> names = new ArrayList<String>();
        if (c != null) {
            while (c.moveToNext()) {
                int type = c.getInt(2);
                boolean groupChat = type == 3 || type == 4 || type == 5 || type == 18 || type == 19;
                String name = groupChat ? c.getString(1) : c.getString(0);
                if (name != null && !names.contains(name)) {
                    names.add(name);
                    folders.add(new MessageStoreFolder(name, groupChat));
                }
            }
            c.close();
        }
        return folders;
    }

    public int getLastSyncUidForContact(String contact) {
        int uid = queryInt(RichMessagingData.CONTENT_URI, "MAX(" + RichMessagingData.KEY_SYNC_UID + ")",
                RichMessagingData.KEY_CONTACT + "=?", new String[] { contact }, null, 0);
        return uid > 0 ? uid : 1;
    }

    public int getLastSyncUidForContributionId(String contributionId) {
        int uid = queryInt(RichMessagingData.CONTENT_URI, "MAX(" + RichMessagingData.KEY_SYNC_UID + ")",
                RichMessagingData.KEY_CHAT_ID + "=?", new String[] { contributionId }, null, 0);
        return uid > 0 ? uid : 1;
    }

    public void setMessagesSyncStatus(String messageId, int syncStatus) {
        updateByMessageId(messageId, RichMessagingData.KEY_MESSAGE_SYNC_STATUS, syncStatus);
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_MESSAGE_SYNC_STATUS, syncStatus);
        mContentResolver.update(RichMessagingData.HTTP_FT_CONTENT_URI, values,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
    }

    public void setMessagesSyncStatusByContact(String contact, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_MESSAGE_SYNC_STATUS, syncStatus);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values, RichMessagingData.KEY_CONTACT
                + "=? AND " + RichMessagingData.KEY_TYPE + " IN " + ONE_TO_ONE_TYPES, new String[] { contact });
    }

    public void setMessagesSyncStatusByContributionId(String contributionId, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_MESSAGE_SYNC_STATUS, syncStatus);
        mContentResolver.update(RichMessagingData.CONTENT_URI, values,
                RichMessagingData.KEY_CHAT_ID + "=?", new String[] { contributionId });
    }

    public void setMessagesSyncUid(String messageId, int uid) {
        updateByMessageId(messageId, RichMessagingData.KEY_SYNC_UID, uid);
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_SYNC_UID, uid);
        mContentResolver.update(RichMessagingData.HTTP_FT_CONTENT_URI, values,
                RichMessagingData.KEY_MESSAGE_ID + "=?", new String[] { messageId });
    }

    /**
     * Deletes the contact's rows still marked 1 after a full sync (no longer in the store).
     */
    public void deleteSyncMessagesByContact(String contact) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CONTACT + "=? AND "
                + RichMessagingData.KEY_MESSAGE_SYNC_STATUS + "=1 AND " + RichMessagingData.KEY_TYPE
                + " IN " + ONE_TO_ONE_TYPES, new String[] { contact });
    }

    /**
     * Deletes the group chat's rows still marked 1 after a full sync (no longer in the store).
     */
    public void deleteSyncMessagesByContributionId(String contributionId) {
        mContentResolver.delete(RichMessagingData.CONTENT_URI, RichMessagingData.KEY_CHAT_ID + "=? AND "
                + RichMessagingData.KEY_MESSAGE_SYNC_STATUS + "=1", new String[] { contributionId });
    }

    /**
     * Adds a chat message found in the message store (sync status 2, already read).
     */
    public void addMessageStoreItem(MessageObject msg, ArrayList<String> participants) {
        int type = msg.getType();
        String contact;
        if (type == 4) {
            contact = TextUtils.join(";", participants);
        } else {
            contact = PhoneUtils.extractNumberFromUri(msg.getRemoteContact());
        }
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_TYPE, type);
        values.put(RichMessagingData.KEY_CONTACT, contact);
        values.put(RichMessagingData.KEY_DATA, msg.getTextContent());
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        values.put(RichMessagingData.KEY_MESSAGE_ID, msg.getMessageId());
        values.put(RichMessagingData.KEY_CHAT_SESSION_ID, msg.getSessionId());
        values.put(RichMessagingData.KEY_CHAT_ID, msg.getContributionId());
        values.put(RichMessagingData.KEY_SUBJECT, msg.getSubject());
        values.put(RichMessagingData.KEY_STATUS, msg.getStatus());
        values.put(RichMessagingData.KEY_TIMESTAMP, msg.getDate().getTime());
        values.put(RichMessagingData.KEY_SERVER_TIMESTAMP, msg.getDate().getTime());
        values.put(RichMessagingData.KEY_MESSAGE_SYNC_STATUS, 2);
        values.put(RichMessagingData.KEY_IS_READ, 1);
        mContentResolver.insert(RichMessagingData.CONTENT_URI, values);
    }

    /**
     * Adds an HTTP file transfer found in the message store to HTTP_FT_FILES (sync status 2).
     */
    public void addMessageStoreFileItem(MessageObject msg) {
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_MESSAGE_ID, msg.getMessageId());
        values.put(RichMessagingData.KEY_CONTACT, PhoneUtils.extractNumberFromUri(msg.getRemoteContact()));
        values.put(RichMessagingData.KEY_CHAT_ID, msg.getContributionId());
        values.put(RichMessagingData.KEY_DATA, msg.getTextContent());
        values.put(RichMessagingData.KEY_TIMESTAMP, msg.getDate().getTime());
        values.put(RichMessagingData.KEY_MESSAGE_SYNC_STATUS, 2);
        mContentResolver.insert(RichMessagingData.HTTP_FT_CONTENT_URI, values);
    }
}
