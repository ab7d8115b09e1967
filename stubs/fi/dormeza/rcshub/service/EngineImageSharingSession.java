// Stands in for an image share session of the RCS engine (the RCS engine and the IMS network are not rebuilt;
// no MSRP): an image sent to a network user with image share is reported started, progressed and transferred;
// one to another party fails. An image shared by a remote party is copied into the received files folder when
// the user accepts it. It ends with the call (abort).
package fi.dormeza.rcshub.service;

import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingEventListener;
import fi.dormeza.rcshub.service.api.client.richcall.IImageSharingSession;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An image share of the core service.
 */
class EngineImageSharingSession extends IImageSharingSession.Stub {

    private final RcsCoreService mCore;

    private final String mSessionId;

    private final String mRemote;

    private final String mFile;

    private final long mSize;

    private final boolean mIncoming;

    private final List<IImageSharingEventListener> mListeners = new CopyOnWriteArrayList<IImageSharingEventListener>();

    /**
     * @param incoming true for an image shared by the remote party
     */
    EngineImageSharingSession(RcsCoreService core, String remote, String file, boolean incoming) {
        mCore = core;
        mSessionId = RcsCoreService.newId();
        mRemote = remote;
        mFile = file;
        mSize = file != null ? new File(file).length() : 0;
        mIncoming = incoming;
    }

    void start() {
        mCore.post(new Runnable() {
            public void run() {
                Capabilities caps = RemoteParty.getCapabilities(mRemote);
                if (caps != null && caps.isImageSharingSupported()) {
                    transfer(mFile);
                } else {
                    fail();
                }
            }
        });
    }

    /**
     * The whole image goes at once.
     *
     * @param file the image as it is on this side after the transfer
     */
    private void transfer(String file) {
        mCore.removeImageShare(this);
        for (IImageSharingEventListener listener : mListeners) {
            try {
                listener.handleSessionStarted();
                listener.handleSharingProgress(mSize, mSize);
                listener.handleImageTransfered(file);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void fail() {
        mCore.removeImageShare(this);
        for (IImageSharingEventListener listener : mListeners) {
            try {
                listener.handleSharingError(RcsCoreService.ERROR_INITIATION_FAILED);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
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
        if (!mIncoming) {
            return;
        }
        mCore.post(new Runnable() {
            public void run() {
                try {
                    transfer(RcsCoreService.copyToReceivedFiles(mFile));
                } catch (IOException e) {
                    fail();
                }
            }
        });
    }

    public void rejectSession() {
        if (mIncoming) {
            mCore.removeImageShare(this);
        }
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
