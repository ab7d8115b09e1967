// Stands in for a file transfer session of the RCS engine (the RCS engine and the IMS network are not rebuilt;
// no MSRP): a file or a location sent to a network user (or a group chat) is reported started, progressed and
// transferred; one to a party that cannot take files fails; one to a party that answers transfers itself waits
// for its answer (accepted: transferred, declined: failed). A file or location offered by a remote party is copied
// into the received files folder (a location is kept in the row) when the user accepts it; the remote party may
// cancel its offer first. Each transfer is a row of the message history.
package fi.dormeza.rcshub.service;

import android.content.ContentValues;
import android.os.RemoteException;

import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferEventListener;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file transfer session of the core service.
 */
class EngineFileTransferSession extends IFileTransferSession.Stub {

    static final int STATE_NOT_STARTED = 0;
    static final int STATE_ESTABLISHED = 1;
    static final int STATE_TERMINATED = 2;

    private static final String GEOLOC_MIME_TYPE = "application/rcspushlocation+xml";

    private final RcsCoreService mCore;

    private final String mSessionId;

    /**
     * Remote party; the participants separated by ';' for a group transfer
     */
    private final String mRemote;

    private final EngineChatSession mChat;

    private final String mFile;

    private final long mSize;

    private final boolean mIncoming;

    private final boolean mGeoloc;

    private volatile boolean mWaiting;

    /**
     * Sent to a remote party that answers transfers itself, waiting for its answer
     */
    private volatile boolean mAwaitingAnswer;

    /**
     * Location of an offered geolocation push
     */
    private GeolocPush mGeolocPush;

    private volatile int mState = STATE_NOT_STARTED;

    private final List<IFileTransferEventListener> mListeners = new CopyOnWriteArrayList<IFileTransferEventListener>();

    private EngineFileTransferSession(RcsCoreService core, String sessionId, String remote, EngineChatSession chat, String file, boolean incoming, boolean geoloc) {
        mCore = core;
        mSessionId = sessionId != null ? sessionId : RcsCoreService.newId();
        mRemote = remote;
        mChat = chat;
        mFile = file;
        mSize = file != null ? new File(file).length() : 0;
        mIncoming = incoming;
        mGeoloc = geoloc;
    }

    /**
     * A transfer sent by the user.
     *
     * @param chat group chat carrying the transfer, null for a one-to-one transfer
     * @param geoloc the location sent, null for a file
     * @param waiting true when the transfer waits for the remote party to be able to take it
     */
    static EngineFileTransferSession outgoing(RcsCoreService core, String remote, EngineChatSession chat, String file, String sessionId, GeolocPush geoloc, boolean waiting) {
        EngineFileTransferSession session = new EngineFileTransferSession(core, sessionId, remote, chat, file,
                false, geoloc != null);
        session.mWaiting = waiting;
        ContentValues values = RcsCoreService.historyRow(chat != null ? 19 : 7, waiting ? 18 : 3,
                session.mSessionId, remote, chat != null ? chat.getSessionId() : session.mSessionId,
                chat != null ? chat.getChatId() : null);
        values.put(RichMessagingData.KEY_DATA, geoloc != null ? GeolocPush.formatGeolocToStr(geoloc) : file);
        values.put(RichMessagingData.KEY_NAME, session.getName());
        values.put(RichMessagingData.KEY_MIME_TYPE, geoloc != null ? GEOLOC_MIME_TYPE : mimeType(file));
        values.put(RichMessagingData.KEY_SIZE, 0);
        values.put(RichMessagingData.KEY_TOTAL_SIZE, session.mSize);
        core.addHistory(values);
        return session;
    }

    /**
     * A file offered by a remote party.
     */
    static EngineFileTransferSession incoming(RcsCoreService core, String remote, String file) {
        return incoming(core, remote, null, file);
    }

    /**
     * A file offered by a remote party in a group chat (chat not null) or one to one.
     */
    static EngineFileTransferSession incoming(RcsCoreService core, String remote, EngineChatSession chat, String file) {
        EngineFileTransferSession session = new EngineFileTransferSession(core, null, remote, chat, file, true, false);
        ContentValues values = RcsCoreService.historyRow(6, 0, session.mSessionId, remote,
                chat != null ? chat.getSessionId() : session.mSessionId, chat != null ? chat.getChatId() : null);
        values.put(RichMessagingData.KEY_NAME, session.getName());
        values.put(RichMessagingData.KEY_MIME_TYPE, mimeType(file));
        values.put(RichMessagingData.KEY_SIZE, 0);
        values.put(RichMessagingData.KEY_TOTAL_SIZE, session.mSize);
        values.put(RichMessagingData.KEY_IS_READ, 0);
        core.addHistory(values);
        return session;
    }

    /**
     * A location pushed by a remote party.
     */
    static EngineFileTransferSession incomingGeoloc(RcsCoreService core, String remote, String file, GeolocPush geoloc) {
        EngineFileTransferSession session = new EngineFileTransferSession(core, null, remote, null, file, true, true);
        session.mGeolocPush = geoloc;
        ContentValues values = RcsCoreService.historyRow(6, 0, session.mSessionId, remote, session.mSessionId, null);
        values.put(RichMessagingData.KEY_DATA, GeolocPush.formatGeolocToStr(geoloc));
        values.put(RichMessagingData.KEY_NAME, session.getName());
        values.put(RichMessagingData.KEY_MIME_TYPE, GEOLOC_MIME_TYPE);
        values.put(RichMessagingData.KEY_SIZE, 0);
        values.put(RichMessagingData.KEY_TOTAL_SIZE, session.mSize);
        values.put(RichMessagingData.KEY_IS_READ, 0);
        core.addHistory(values);
        return session;
    }

    private static String mimeType(String file) {
        String type = file != null ? URLConnection.guessContentTypeFromName(file) : null;
        return type != null ? type : "application/octet-stream";
    }

    String getSessionId() {
        return mSessionId;
    }

    String getName() {
        return mFile != null ? new File(mFile).getName() : null;
    }

    boolean isIncoming() {
        return mIncoming;
    }

    boolean isGeoloc() {
        return mGeoloc;
    }

    String getRemote() {
        return mRemote;
    }

    /**
     * @return true while the remote party has not yet answered this transfer to it
     */
    boolean isAwaitingAnswerOf(String contact) {
        return mAwaitingAnswer && mState == STATE_NOT_STARTED && PhoneUtils.compareNumbers(mRemote, contact);
    }

    boolean isWaitingFor(String contact) {
        return mWaiting && mState == STATE_NOT_STARTED && PhoneUtils.compareNumbers(mRemote, contact);
    }

    /**
     * Sends the file: transferred when the remote party takes files (or locations), failed
     * otherwise.
     */
    void start() {
        mWaiting = false;
        mCore.setHistoryStatus(mSessionId, 3);
        mCore.post(new Runnable() {
            public void run() {
                boolean accepted;
                if (mChat != null) {
                    accepted = mChat.getSessionState() == EngineChatSession.STATE_ESTABLISHED;
                } else {
                    Capabilities caps = RemoteParty.getCapabilities(mRemote);
                    accepted = caps != null && (mGeoloc ? caps.isGeolocationPushSupported() : caps.isFileTransferSupported());
                }
                if (accepted && mChat == null && RemoteParty.answersTransfersItself(mRemote)) {
                    mAwaitingAnswer = true;
                } else if (accepted) {
                    transfer(mFile);
                } else {
                    fail();
                }
            }
        });
    }

    /**
     * The remote party answers the transfer sent to it: accepted, it is transferred; declined,
     * it fails as declined.
     */
    void remoteAnswers(boolean accept) {
        if (!mAwaitingAnswer || mState != STATE_NOT_STARTED) {
            return;
        }
        mAwaitingAnswer = false;
        if (accept) {
            transfer(mFile);
        } else {
            fail(17, RcsCoreService.ERROR_DECLINED);
        }
    }

    /**
     * The remote party cancels the file it offered before the user answered.
     */
    void remoteCancels() {
        if (!mIncoming || mState != STATE_NOT_STARTED) {
            return;
        }
        mState = STATE_TERMINATED;
        mCore.setHistoryStatus(mSessionId, 20);
        mCore.removeFileTransfer(this);
        for (IFileTransferEventListener listener : mListeners) {
            try {
                listener.handleSessionTerminatedByRemote();
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void fail() {
        fail(2, RcsCoreService.ERROR_INITIATION_FAILED);
    }

    private void fail(int status, int error) {
        mState = STATE_TERMINATED;
        mCore.setHistoryStatus(mSessionId, status);
        mCore.removeFileTransfer(this);
        for (IFileTransferEventListener listener : mListeners) {
            try {
                listener.handleTransferError(error);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * The whole file goes at once.
     *
     * @param file the file as it is on this side after the transfer
     */
    private void transfer(String file) {
        mState = STATE_ESTABLISHED;
        for (IFileTransferEventListener listener : mListeners) {
            try {
                listener.handleSessionStarted();
                listener.handleTransferProgress(mSize, mSize);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
        mState = STATE_TERMINATED;
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_STATUS, 1);
        values.put(RichMessagingData.KEY_SIZE, mSize);
        if (!mGeoloc) {
            values.put(RichMessagingData.KEY_DATA, file);
        }
        mCore.updateHistory(mSessionId, values);
        mCore.removeFileTransfer(this);
        for (IFileTransferEventListener listener : mListeners) {
            try {
                listener.handleFileTransfered(file);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    // ---------------------------------------------------------------- IFileTransferSession

    public String getSessionID() {
        return mSessionId;
    }

    public String getChatID() {
        return mChat != null ? mChat.getChatId() : null;
    }

    public String getRemoteContact() {
        return mRemote;
    }

    public int getSessionState() {
        return mState;
    }

    public long getFilesize() {
        return mSize;
    }

    public boolean isHttpTransfer() {
        return false;
    }

    public void startHttpTransfer() {
        // Transfers are carried in the session, never over HTTP
    }

    public void acceptSession() {
        if (!mIncoming || mState != STATE_NOT_STARTED) {
            return;
        }
        mState = STATE_ESTABLISHED;
        mCore.post(new Runnable() {
            public void run() {
                try {
                    transfer(mGeoloc ? mFile : RcsCoreService.copyToReceivedFiles(mFile));
                } catch (IOException e) {
                    fail();
                }
            }
        });
    }

    public void rejectSession() {
        if (mIncoming && mState == STATE_NOT_STARTED) {
            mState = STATE_TERMINATED;
            mCore.setHistoryStatus(mSessionId, 17);
            mCore.removeFileTransfer(this);
        }
    }

    public void cancelSession(boolean failed) {
        mState = STATE_TERMINATED;
        mAwaitingAnswer = false;
        mCore.setHistoryStatus(mSessionId, failed ? 2 : 20);
        mCore.removeFileTransfer(this);
        for (IFileTransferEventListener listener : mListeners) {
            try {
                listener.handleSessionAborted(0);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    public void addSessionListener(IFileTransferEventListener listener) {
        mListeners.add(listener);
    }
}
