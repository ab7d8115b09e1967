// Stands in for a live video share session of the RCS engine (the RCS engine and the IMS network are not
// rebuilt; no RTP): a share of the user waits for the remote party to accept or reject it (RemoteParty); a party
// that is not a network user with video share fails at once. A share of a remote party starts when the user
// accepts it. It ends with the call (abort) or when a side stops it.
package fi.dormeza.rcshub.service;

import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;
import fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingEventListener;
import fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live video share of the core service.
 */
class EngineVideoSharingSession extends IVideoSharingSession.Stub {

    private final RcsCoreService mCore;

    private final String mSessionId;

    private final String mRemote;

    private final boolean mIncoming;

    private volatile boolean mStarted = false;

    private IVideoRenderer mRenderer;

    private final List<IVideoSharingEventListener> mListeners = new CopyOnWriteArrayList<IVideoSharingEventListener>();

    /**
     * @param incoming true for a share of the remote party
     */
    EngineVideoSharingSession(RcsCoreService core, String remote, boolean incoming) {
        mCore = core;
        mSessionId = RcsCoreService.newId();
        mRemote = remote;
        mIncoming = incoming;
    }

    String getRemote() {
        return mRemote;
    }

    void start() {
        Capabilities caps = RemoteParty.getCapabilities(mRemote);
        if (caps == null || !caps.isVideoSharingSupported()) {
            mCore.post(new Runnable() {
                public void run() {
                    fail(RcsCoreService.ERROR_INITIATION_FAILED);
                }
            });
        }
    }

    private void fail(int error) {
        mCore.removeVideoShare(this);
        for (IVideoSharingEventListener listener : mListeners) {
            try {
                listener.handleSharingError(error);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void started() {
        mStarted = true;
        for (IVideoSharingEventListener listener : mListeners) {
            try {
                listener.handleSessionStarted();
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    void remoteAccepts() {
        if (!mIncoming && !mStarted) {
            started();
        }
    }

    void remoteRejects() {
        if (!mIncoming && !mStarted) {
            fail(RcsCoreService.ERROR_DECLINED);
        }
    }

    /**
     * The remote party stops the share (a share not yet started is cancelled).
     */
    void remoteStops() {
        mCore.removeVideoShare(this);
        for (IVideoSharingEventListener listener : mListeners) {
            try {
                if (mStarted) {
                    listener.handleSessionTerminatedByRemote();
                } else {
                    listener.handleSessionAborted(0);
                }
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    void abort() {
        mCore.removeVideoShare(this);
        for (IVideoSharingEventListener listener : mListeners) {
            try {
                listener.handleSessionAborted(0);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    // ---------------------------------------------------------------- IVideoSharingSession

    public String getSessionID() {
        return mSessionId;
    }

    public String getRemoteContact() {
        return mRemote;
    }

    public void acceptSession() {
        if (mIncoming && !mStarted) {
            mCore.post(new Runnable() {
                public void run() {
                    started();
                }
            });
        }
    }

    public void rejectSession() {
        if (mIncoming && !mStarted) {
            mCore.removeVideoShare(this);
        }
    }

    public void cancelSession() {
        mCore.removeVideoShare(this);
    }

    public void setMediaRenderer(IVideoRenderer renderer) {
        mRenderer = renderer;
    }

    public void addSessionListener(IVideoSharingEventListener listener) {
        mListeners.add(listener);
    }

    public void removeSessionListener(IVideoSharingEventListener listener) {
        mListeners.remove(listener);
    }
}
