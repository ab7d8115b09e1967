// Stands in for a chat session of the RCS engine (the RCS engine and the IMS network are not rebuilt; no MSRP):
// one-to-one or group chat with the network's users. Messages are stored in the message history and reported
// delivered (or failed) through the session's listeners; a party that is not a network user makes the session
// fail with an IM error.
package fi.dormeza.rcshub.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.IChatEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.service.api.client.messaging.IGroupChatSessionListener;
import fi.dormeza.rcshub.service.api.client.messaging.InstantMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chat session of the core service.
 */
class EngineChatSession extends IChatSession.Stub {

    static final int STATE_NOT_STARTED = 0;
    static final int STATE_ESTABLISHED = 1;
    static final int STATE_TERMINATED = 2;
    static final int STATE_INVITED = 3;

    /**
     * Session error: rejoining the group chat failed
     */
    static final int ERROR_REJOIN_FAILED = 113;

    private final RcsCoreService mCore;

    private final String mSessionId;

    private final String mChatId;

    /**
     * Remote party of a one-to-one chat, null for a group chat
     */
    private final String mRemote;

    private final List<String> mParticipants = new CopyOnWriteArrayList<String>();

    private final String mSubject;

    private final boolean mGroup;

    private final boolean mMobileTerminating;

    private volatile int mState;

    private int mError = 0;

    private final List<IChatEventListener> mListeners = new CopyOnWriteArrayList<IChatEventListener>();

    private volatile boolean mUserComposing = false;

    /**
     * Messages delivered to the remote party and not yet reported displayed
     */
    private final List<String> mDeliveredMessages = new CopyOnWriteArrayList<String>();

    /**
     * @param remote remote party of a one-to-one chat, null for a group chat
     * @param chatId contribution id of the group chat, null for a new one
     * @param participants participants of a group chat
     */
    EngineChatSession(RcsCoreService core, String remote, String chatId, List<String> participants, String subject, boolean mobileTerminating) {
        mCore = core;
        mSessionId = RcsCoreService.newId();
        mChatId = chatId != null ? chatId : RcsCoreService.newId();
        mRemote = remote;
        mGroup = remote == null;
        if (mGroup) {
            for (String participant : participants) {
                mParticipants.add(RcsCoreService.format(participant));
            }
        } else {
            mParticipants.add(remote);
        }
        mSubject = subject != null ? subject : "";
        mMobileTerminating = mobileTerminating;
        mState = mobileTerminating ? STATE_INVITED : STATE_NOT_STARTED;
    }

    /**
     * @return a group chat session whose rejoin failed
     */
    static EngineChatSession failedRejoin(RcsCoreService core, String chatId) {
        EngineChatSession session = new EngineChatSession(core, null, chatId, new ArrayList<String>(), null, false);
        session.mState = STATE_TERMINATED;
        session.mError = ERROR_REJOIN_FAILED;
        return session;
    }

    String getSessionId() {
        return mSessionId;
    }

    String getChatId() {
        return mChatId;
    }

    String getRemote() {
        return mRemote;
    }

    boolean isGroup() {
        return mGroup;
    }

    /**
     * @return true while the session is invited or established
     */
    boolean isOpen() {
        return mState == STATE_ESTABLISHED || mState == STATE_INVITED;
    }

    // ---------------------------------------------------------------- engine side

    /**
     * Sets up an outgoing session with the network: established when the remote party (or a
     * participant of the group) is a network user taking chats, failed otherwise.
     */
    void start() {
        mState = STATE_INVITED;
        if (mGroup) {
            ContentValues values = RcsCoreService.historyRow(5, 0, RcsCoreService.newId(),
                    TextUtils.join(";", mParticipants), mSessionId, mChatId);
            values.put(RichMessagingData.KEY_SUBJECT, mSubject);
            values.put(RichMessagingData.KEY_CHAT_REJOIN_ID, mChatId);
            mCore.addHistory(values);
        }
        mCore.post(new Runnable() {
            public void run() {
                boolean connected = false;
                for (String participant : mParticipants) {
                    boolean user = isChatUser(participant);
                    connected |= user;
                    if (mGroup) {
                        conferenceEvent(participant, user ? 12 : 19);
                    }
                }
                if (connected) {
                    established();
                    if (mGroup) {
                        for (IGroupChatSessionListener listener : mCore.mGroupChatListeners) {
                            try {
                                listener.handleGroupChatSessionConnected(mChatId);
                            } catch (RemoteException e) {
                                mCore.mGroupChatListeners.remove(listener);
                            }
                        }
                    }
                } else {
                    for (String messageId : getPendingMessages()) {
                        reportDelivery(messageId, "failed");
                    }
                    terminate();
                    for (IChatEventListener listener : mListeners) {
                        try {
                            listener.handleImError(RcsCoreService.ERROR_INITIATION_FAILED);
                        } catch (RemoteException e) {
                            mListeners.remove(listener);
                        }
                    }
                }
            }
        });
    }

    /**
     * A group chat the user is invited to: stored with its subject; the participants join once
     * the user accepts.
     */
    void invited() {
        ContentValues values = RcsCoreService.historyRow(5, 0, RcsCoreService.newId(),
                TextUtils.join(";", mParticipants), mSessionId, mChatId);
        values.put(RichMessagingData.KEY_SUBJECT, mSubject);
        values.put(RichMessagingData.KEY_CHAT_REJOIN_ID, mChatId);
        mCore.addHistory(values);
    }

    private static boolean isChatUser(String contact) {
        Capabilities caps = RemoteParty.getCapabilities(contact);
        return caps != null && caps.isImSessionSupported();
    }

    /**
     * A participant is in the group chat from its start (12), joins it later (24), cannot join
     * (19 failed) or leaves it (25 departed).
     */
    private void conferenceEvent(String participant, int status) {
        boolean connected = status == 12 || status == 24;
        mCore.addHistory(RcsCoreService.historyRow(5, status, RcsCoreService.newId(),
                participant, mSessionId, mChatId));
        for (IChatEventListener listener : mListeners) {
            try {
                listener.handleConferenceEvent(participant, null, connected ? "connected" : "disconnected",
                        connected ? null : status == 25 ? "departed" : "failed");
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * The session is set up: the listeners are told, and the messages waiting for it are sent.
     */
    void established() {
        mState = STATE_ESTABLISHED;
        mCore.post(new Runnable() {
            public void run() {
                for (IChatEventListener listener : mListeners) {
                    try {
                        listener.handleSessionStarted();
                    } catch (RemoteException e) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
        sendPendingMessages();
    }

    private void terminate() {
        mState = STATE_TERMINATED;
        mCore.removeChat(this);
    }

    /**
     * Stores a message of the user with the status given (4 sent, 19 pending).
     */
    private String storeOutgoingMessage(String text, int status) {
        String messageId = RcsCoreService.newId();
        ContentValues values = RcsCoreService.historyRow(mGroup ? 4 : 1, status, messageId,
                TextUtils.join(";", mParticipants), mSessionId, mChatId);
        values.put(RichMessagingData.KEY_DATA, text);
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        mCore.addHistory(values);
        return messageId;
    }

    /**
     * @return the ids of the messages of the history that wait for this chat (status 19
     *         pending): the group chat's, or the one-to-one messages to the remote party
     */
    private List<String> getPendingMessages() {
        List<String> ids = new ArrayList<String>();
        String selection = RichMessagingData.KEY_STATUS + "=19 AND " + (mGroup
                ? RichMessagingData.KEY_TYPE + "=4 AND " + RichMessagingData.KEY_CHAT_ID + "=?"
                : RichMessagingData.KEY_TYPE + "=1 AND " + RichMessagingData.KEY_CONTACT + "=?");
        Cursor c = mCore.getContentResolver().query(RichMessagingData.CONTENT_URI,
                new String[] { RichMessagingData.KEY_MESSAGE_ID }, selection,
                new String[] { mGroup ? mChatId : mRemote }, RichMessagingData.KEY_TIMESTAMP + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
            c.close();
        }
        return ids;
    }

    /**
     * Reports the message delivered, or failed when no party of the chat is on the network any
     * more.
     */
    private void deliver(final String messageId) {
        mCore.post(new Runnable() {
            public void run() {
                boolean delivered = false;
                for (String participant : mParticipants) {
                    delivered |= isChatUser(participant);
                }
                if (delivered) {
                    mDeliveredMessages.add(messageId);
                    reportDelivery(messageId, "delivered");
                } else {
                    reportDelivery(messageId, "failed");
                }
            }
        });
    }

    /**
     * Stores a message received from the remote party (unread).
     */
    InstantMessage storeIncomingMessage(String from, String text) {
        String messageId = RcsCoreService.newId();
        ContentValues values = RcsCoreService.historyRow(mGroup ? 3 : 0, 5, messageId, from, mSessionId, mChatId);
        values.put(RichMessagingData.KEY_DATA, text);
        values.put(RichMessagingData.KEY_MIME_TYPE, "text/plain");
        values.put(RichMessagingData.KEY_IS_READ, 0);
        mCore.addHistory(values);
        return new InstantMessage(messageId, from, text, true);
    }

    /**
     * A message from the remote party arrives in the session.
     */
    void receiveMessage(String from, String text) {
        InstantMessage message = storeIncomingMessage(from, text);
        for (IChatEventListener listener : mListeners) {
            try {
                listener.handleReceiveMessage(message);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * A participant leaves the group chat.
     */
    void remoteLeaves(String participant) {
        mParticipants.remove(participant);
        conferenceEvent(participant, 25);
    }

    void remoteComposing(String from, boolean composing) {
        for (IChatEventListener listener : mListeners) {
            try {
                listener.handleIsComposingEvent(from, composing);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * The remote party has read the delivered messages.
     */
    void remoteDisplayed() {
        for (String messageId : mDeliveredMessages) {
            mDeliveredMessages.remove(messageId);
            reportDelivery(messageId, "displayed");
        }
    }

    private void reportDelivery(String messageId, String status) {
        RichMessaging.getInstance().setChatMessageDeliveryStatus(messageId, status, mRemote);
        for (IChatEventListener listener : mListeners) {
            try {
                listener.handleMessageDeliveryStatus(messageId, status);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    // ---------------------------------------------------------------- IChatSession

    public String getSessionID() {
        return mSessionId;
    }

    public String getChatID() {
        return mChatId;
    }

    public String getRemoteContact() {
        return mGroup ? (mParticipants.isEmpty() ? null : mParticipants.get(0)) : mRemote;
    }

    public List<String> getParticipants() {
        return new ArrayList<String>(mParticipants);
    }

    public int getSessionState() {
        return mState;
    }

    public int getSessionError() {
        return mError;
    }

    public boolean isGroupChat() {
        return mGroup;
    }

    public boolean isStoreAndForward() {
        return false;
    }

    public boolean isMobileTerminating() {
        return mMobileTerminating;
    }

    public void acceptSession() {
        if (mState == STATE_INVITED && mMobileTerminating) {
            for (String participant : mGroup ? mParticipants : new ArrayList<String>()) {
                conferenceEvent(participant, 12);
            }
            established();
        }
    }

    public void rejectSession() {
        if (mState == STATE_INVITED) {
            terminate();
        }
    }

    /**
     * The user ends the session; leaving a group chat is stored (21 closed by the user).
     */
    public void cancelSession() {
        terminate();
        if (mGroup) {
            mCore.addHistory(RcsCoreService.historyRow(5, 21, RcsCoreService.newId(),
                    TextUtils.join(";", mParticipants), mSessionId, mChatId));
        }
    }

    /**
     * Stores the message (sent) and reports it delivered.
     */
    public String sendMessage(String text) {
        if (mState != STATE_ESTABLISHED) {
            return null;
        }
        String messageId = storeOutgoingMessage(text, 4);
        deliver(messageId);
        return messageId;
    }

    /**
     * Stores the message as pending; it is sent once the session is established.
     */
    public void createPendingMessage(String text) {
        storeOutgoingMessage(text, 19);
    }

    /**
     * Sends the messages of the history waiting for this chat.
     */
    public void sendPendingMessages() {
        if (mState != STATE_ESTABLISHED) {
            return;
        }
        for (String messageId : getPendingMessages()) {
            ContentValues values = new ContentValues();
            values.put(RichMessagingData.KEY_STATUS, 4);
            values.put(RichMessagingData.KEY_CHAT_SESSION_ID, mSessionId);
            mCore.updateHistory(messageId, values);
            deliver(messageId);
        }
    }

    public void setIsComposingStatus(boolean status) {
        // Goes to the remote party
        mUserComposing = status;
    }

    /**
     * @return true while the remote party is told the user is composing
     */
    boolean isUserComposing() {
        return mUserComposing;
    }

    public void setMessageDeliveryStatus(String msgId, String status) {
        // The report goes to the remote party; nothing comes back
    }

    public void addParticipants(final List<String> participants, String subject) {
        mCore.post(new Runnable() {
            public void run() {
                String failed = null;
                for (String participant : participants) {
                    String number = RcsCoreService.format(participant);
                    boolean user = isChatUser(number);
                    if (user && !mParticipants.contains(number)) {
                        mParticipants.add(number);
                    }
                    conferenceEvent(number, user ? 24 : 19);
                    if (!user) {
                        failed = number;
                    }
                }
                for (IChatEventListener listener : mListeners) {
                    try {
                        if (failed == null) {
                            listener.handleAddParticipantSuccessful();
                        } else {
                            listener.handleAddParticipantFailed(failed);
                        }
                    } catch (RemoteException e) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
    }

    public boolean isFileTransferOverMSRPSupportedByGroupChat() {
        return true;
    }

    public boolean isFTThumbnailSupportedInGroupChat() {
        return false;
    }

    public boolean isGeolocSupportedByRemote() {
        Capabilities caps = RemoteParty.getCapabilities(getRemoteContact());
        return caps != null && caps.isGeolocationPushSupported();
    }

    public IFileTransferSession sendFile(String file, String compressedFile, boolean thumbnail) {
        return mCore.startGroupFileTransfer(this, TextUtils.isEmpty(compressedFile) ? file : compressedFile, null, null);
    }

    public IFileTransferSession sendGeolocFile(GeolocPush geoloc, String file, String sessionId) {
        return mCore.startGroupFileTransfer(this, file, sessionId, geoloc);
    }

    public void addSessionListener(IChatEventListener listener) {
        mListeners.add(listener);
    }

    public void removeSessionListener(IChatEventListener listener) {
        mListeners.remove(listener);
    }
}
