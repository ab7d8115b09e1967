// Stands in for an IP call session of the RCS engine (the RCS engine and the IMS network are not rebuilt; no
// SIP or RTP). It drives the app's audio player as the engine would (open, SDP offer or answer, start, stop,
// close); the remote party's side is played through RemoteParty (answers, rejects, hangs up, calls). A call to a
// party that is not a network user with IP calls fails. Each call is a row of the message history.
package fi.dormeza.rcshub.service;

import android.content.ContentValues;
import android.os.RemoteException;
import android.os.SystemClock;

import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallEventListener;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession;
import fi.dormeza.rcshub.service.api.client.media.IAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IAudioRenderer;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IP call session of the core service.
 */
class EngineIpCallSession extends IIPCallSession.Stub {

    static final int STATE_PENDING = 0;
    static final int STATE_ESTABLISHED = 1;
    static final int STATE_TERMINATED = 2;

    static final int DIRECTION_INCOMING = 0;
    static final int DIRECTION_OUTGOING = 1;

    /**
     * Audio offer of a calling remote party: every codec the audio player may have
     */
    private static final String REMOTE_OFFER = "v=0\r\n"
            + "o=- 0 0 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\n"
            + "m=audio 40000 RTP/AVP 96 97 98 99 0 9 100 101\r\n"
            + "a=rtpmap:96 AMR/8000\r\n"
            + "a=rtpmap:97 speex/16000\r\n"
            + "a=rtpmap:98 opus/48000/2\r\n"
            + "a=rtpmap:99 SILK/16000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:9 G722/8000\r\n"
            + "a=rtpmap:100 G7221/16000\r\n"
            + "a=rtpmap:101 iLBC/8000\r\n"
            + "a=sendrecv\r\n";

    private final RcsCoreService mCore;

    private final String mSessionId;

    private final String mRemote;

    private final boolean mIncoming;

    private volatile boolean mVideo;

    private volatile int mState = STATE_PENDING;

    private volatile boolean mOnHold = false;

    private long mStartTime = 0;

    private INativeAudioPlayer mNativePlayer;

    private IAudioPlayer mAudioPlayer;

    private IAudioRenderer mAudioRenderer;

    private IVideoPlayer mVideoPlayer;

    private IVideoRenderer mVideoRenderer;

    /**
     * Own audio offer of an outgoing call
     */
    private String mOffer = null;

    private final List<IIPCallEventListener> mListeners = new CopyOnWriteArrayList<IIPCallEventListener>();

    private EngineIpCallSession(RcsCoreService core, String remote, boolean incoming, boolean video) {
        mCore = core;
        mSessionId = RcsCoreService.newId();
        mRemote = remote;
        mIncoming = incoming;
        mVideo = video;
        int type = incoming ? (video ? 20 : 16) : (video ? 21 : 17);
        ContentValues values = RcsCoreService.historyRow(type, 0, mSessionId, remote, mSessionId, null);
        values.put(RichMessagingData.KEY_IS_READ, incoming ? 0 : 1);
        core.addHistory(values);
    }

    static EngineIpCallSession incoming(RcsCoreService core, String remote, boolean video) {
        return new EngineIpCallSession(core, remote, true, video);
    }

    static EngineIpCallSession outgoing(RcsCoreService core, String remote, INativeAudioPlayer audioPlayer, IVideoPlayer videoPlayer, IVideoRenderer videoRenderer) {
        EngineIpCallSession session = new EngineIpCallSession(core, remote, false,
                videoPlayer != null || videoRenderer != null);
        session.mNativePlayer = audioPlayer;
        session.mVideoPlayer = videoPlayer;
        session.mVideoRenderer = videoRenderer;
        return session;
    }

    boolean isVideo() {
        return mVideo;
    }

    String getRemote() {
        return mRemote;
    }

    /**
     * Calls the remote party: it rings there until it answers or rejects; a party that is not a
     * network user with IP calls fails at once.
     */
    void start() {
        if (mNativePlayer != null) {
            try {
                mNativePlayer.open(false);
                mOffer = mNativePlayer.createInitialSdpOffer();
            } catch (RemoteException e) {
                mOffer = null;
            }
        }
        Capabilities caps = RemoteParty.getCapabilities(mRemote);
        if (caps == null || !caps.isIPVoiceCallSupported() || (mVideo && !caps.isIPVideoCallSupported())) {
            mCore.post(new Runnable() {
                public void run() {
                    end(2);
                    for (IIPCallEventListener listener : mListeners) {
                        try {
                            listener.handleCallError(RcsCoreService.ERROR_INITIATION_FAILED);
                        } catch (RemoteException e) {
                            mListeners.remove(listener);
                        }
                    }
                }
            });
        }
    }

    /**
     * The remote party answers the outgoing call.
     */
    void remoteAnswers() {
        if (mIncoming || mState != STATE_PENDING) {
            return;
        }
        if (mNativePlayer != null) {
            try {
                // The remote party takes the offer as it is
                mNativePlayer.setInitialRemoteAnswer(mOffer);
                mNativePlayer.start();
            } catch (RemoteException e) {
                // The call goes on without audio
            }
        }
        established();
    }

    /**
     * The remote party declines the outgoing call.
     */
    void remoteRejects() {
        if (mIncoming || mState != STATE_PENDING) {
            return;
        }
        end(17);
        for (IIPCallEventListener listener : mListeners) {
            try {
                listener.handleCallError(RcsCoreService.ERROR_DECLINED);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * The remote party hangs up: the established call ends, a ringing call is cancelled (a call
     * to the user is then a missed call).
     */
    void remoteHangsUp() {
        if (mState == STATE_ESTABLISHED) {
            end(1);
            for (IIPCallEventListener listener : mListeners) {
                try {
                    listener.handleSessionTerminatedByRemote();
                } catch (RemoteException e) {
                    mListeners.remove(listener);
                }
            }
        } else if (mState == STATE_PENDING) {
            end(mIncoming ? 26 : 20);
            for (IIPCallEventListener listener : mListeners) {
                try {
                    listener.handleSessionAborted(0);
                } catch (RemoteException e) {
                    mListeners.remove(listener);
                }
            }
            if (mIncoming) {
                mCore.sendCallInvitation(this, true);
            }
        }
    }

    /**
     * The remote party puts the established call on hold or takes it back.
     */
    void remoteHolds(boolean hold) {
        if (mState != STATE_ESTABLISHED) {
            return;
        }
        mOnHold = hold;
        for (IIPCallEventListener listener : mListeners) {
            try {
                listener.handleCallHoldStateChanged(hold);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }

    private void established() {
        mState = STATE_ESTABLISHED;
        mStartTime = SystemClock.elapsedRealtime();
        mCore.setHistoryStatus(mSessionId, 3);
        mCore.post(new Runnable() {
            public void run() {
                for (IIPCallEventListener listener : mListeners) {
                    try {
                        listener.handleSessionStarted();
                    } catch (RemoteException e) {
                        mListeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * Ends the call with the history status given.
     */
    private void end(int status) {
        if (mState == STATE_TERMINATED) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(RichMessagingData.KEY_STATUS, status);
        if (mState == STATE_ESTABLISHED) {
            values.put(RichMessagingData.KEY_DURATION, (SystemClock.elapsedRealtime() - mStartTime) / 1000);
        }
        mState = STATE_TERMINATED;
        mCore.updateHistory(mSessionId, values);
        closeAudio();
        mCore.removeCall(this);
    }

    void closeAudio() {
        if (mNativePlayer == null) {
            return;
        }
        try {
            mNativePlayer.stop();
            mNativePlayer.close();
        } catch (RemoteException e) {
            // Already gone
        }
        mNativePlayer = null;
    }

    // ---------------------------------------------------------------- IIPCallSession

    public void acceptAddVideo() {
        mVideo = true;
    }

    public void acceptSession(boolean video) {
        if (!mIncoming || mState != STATE_PENDING) {
            return;
        }
        mVideo = video;
        if (mNativePlayer != null) {
            try {
                mNativePlayer.open(false);
                mNativePlayer.createInitialSdpAnswer(REMOTE_OFFER);
                mNativePlayer.start();
            } catch (RemoteException e) {
                // The call goes on without audio
            }
        }
        established();
    }

    public void addSessionListener(IIPCallEventListener listener) {
        mListeners.add(listener);
    }

    public void addVideo(IVideoPlayer videoPlayer, IVideoRenderer videoRenderer) {
        mVideoPlayer = videoPlayer;
        mVideoRenderer = videoRenderer;
        mVideo = true;
    }

    public void cancelSession() {
        end(mState == STATE_ESTABLISHED ? 1 : 20);
    }

    public IAudioPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    public IAudioRenderer getAudioRenderer() {
        return mAudioRenderer;
    }

    public String getRemoteContact() {
        return mRemote;
    }

    public int getSessionDirection() {
        return mIncoming ? DIRECTION_INCOMING : DIRECTION_OUTGOING;
    }

    public String getSessionID() {
        return mSessionId;
    }

    public int getSessionState() {
        return mState;
    }

    public IVideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }

    public IVideoRenderer getVideoRenderer() {
        return mVideoRenderer;
    }

    public boolean isOnHold() {
        return mOnHold;
    }

    public void rejectAddVideo() {
        // The call stays a voice call
    }

    public void rejectSession() {
        if (mIncoming && mState == STATE_PENDING) {
            end(17);
        }
    }

    public void removeSessionListener(IIPCallEventListener listener) {
        mListeners.remove(listener);
    }

    public void removeVideo() {
        mVideoPlayer = null;
        mVideoRenderer = null;
        mVideo = false;
    }

    public void setAudioPlayer(IAudioPlayer player) {
        mAudioPlayer = player;
    }

    public void setAudioRenderer(IAudioRenderer renderer) {
        mAudioRenderer = renderer;
    }

    public void setCallHold(boolean hold) {
        mOnHold = hold;
    }

    public void setMediaRenderer(INativeAudioPlayer renderer) {
        mNativePlayer = renderer;
    }

    public void setVideoPlayer(IVideoPlayer player) {
        mVideoPlayer = player;
    }

    public void setVideoRenderer(IVideoRenderer renderer) {
        mVideoRenderer = renderer;
    }
}
