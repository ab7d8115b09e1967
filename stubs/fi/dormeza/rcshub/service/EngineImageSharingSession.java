// Stands in for an image share session of the RCS engine (the RCS engine and the IMS network are not rebuilt;
// no MSRP): an image sent to a network user with image share is reported started, progressed and transferred;
// one to another party fails. It ends with the call (abort).
package fi.dormeza.rcshub.service;

import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingEventListener;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingSession;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An outgoing image share of the core service.
 */
class EngineImageSharingSession extends IImageSharingSession.Stub {

    private final RcsCoreService mCore;

    private final String mSessionId;

    private final String mRemote;

    private final String mFile;

    private final long mSize;

    private final List<IImageSharingEventListener> mListeners = new CopyOnWriteArrayList<IImageSharingEventListener>();

    EngineImageSharingSession(RcsCoreService core, String remote, String file) {
        mCore = core;
        mSessionId = RcsCoreService.newId();
        mRemote = remote;
        mFile = file;
        mSize = file != null ? new File(file).length() : 0;
    }

    void start() {
        mCore.post(new Runnable() {
            public void run() {
                mCore.removeImageShare(EngineImageSharingSession.this);
                Capabilities caps = RemoteParty.getCapabilities(mRemote);
                boolean accepted = caps != null && caps.isImageSharingSupported();
                for (IImageSharingEventListener listener : mListeners) {
                    try {
                        if (accepted) {
                            listener.handleSessionStarted();
                            listener.handleSharingProgress(mSize, mSize);
                            listener.handleImageTransfered(mFile);
                        } else {
                            listener.handleSharingError(RcsCoreService.ERROR_INITIATION_FAILED);
                        }
                    } catch (RemoteException e) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
    }

    void abort() {
        mCore.removeImageShare(this);
        for (IImageSharingEventListener listener : mListeners) {
            try {
                listener.handleSessionAborted(0);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    // ---------------------------------------------------------------- IImageSharingSession

    public String getSessionID() {
        return mSessionId;
    }

    public String getRemoteContact() {
        return mRemote;
    }

    public String getFilename() {
        return mFile != null ? new File(mFile).getName() : null;
    }

    public long getFilesize() {
        return mSize;
    }

    public void acceptSession() {
        // Only outgoing shares exist
    }

    public void rejectSession() {
        // Only outgoing shares exist
    }

    public void cancelSession() {
        mCore.removeImageShare(this);
    }

    public void addSessionListener(IImageSharingEventListener listener) {
        mListeners.add(listener);
    }

    public void removeSessionListener(IImageSharingEventListener listener) {
        mListeners.remove(listener);
    }
}
