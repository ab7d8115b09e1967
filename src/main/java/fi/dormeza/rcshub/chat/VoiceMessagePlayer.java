package fi.dormeza.rcshub.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one voice message file at a time for the whole application. The message being played
 * or paused is named by its message id; with no such message the id is "" (never null).
 * Listeners are told on the main thread.
 */
public class VoiceMessagePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String DTAG = "VoiceMessagePlayer";

    /**
     * Interval of the position updates while playing, in milliseconds
     */
    private static final int POSITION_UPDATE_INTERVAL_MS = 500;

    public enum State {
        STOPPED, PLAYING, PAUSED
    }

    private static VoiceMessagePlayer sInstance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final CopyOnWriteArrayList<IVoiceMessagePlayerListener> mListeners = new CopyOnWriteArrayList<IVoiceMessagePlayerListener>();

    private MediaPlayer mMediaPlayer = null;

    private State mState = State.STOPPED;

    private String mMessageId = "";

    private final Runnable mPositionUpdater = new Runnable() {
        public void run() {
            if (mState == State.PLAYING && mMediaPlayer != null) {
                int position = getPosition();
                int duration = getDuration();
                for (IVoiceMessagePlayerListener listener : mListeners) {
                    listener.onVoiceMessagePlayerPositionChanged(position, duration, mMessageId);
                }
                mHandler.postDelayed(this, POSITION_UPDATE_INTERVAL_MS);
            }
        }
    };

    private VoiceMessagePlayer() {
    }

    /**
     * The player is one for the application; the context is not kept
     */
    public static synchronized VoiceMessagePlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceMessagePlayer();
        }
        return sInstance;
    }

    public void addListener(IVoiceMessagePlayerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(IVoiceMessagePlayerListener listener) {
        mListeners.remove(listener);
    }

    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    /**
     * Id of the message playing or paused, "" when none
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * Position in milliseconds of the message playing or paused, 0 when none
     */
    public int getPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Duration in milliseconds of the message playing or paused, 0 when none
     */
    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Plays the message's file. The paused message continues from where it was; any other
     * message playing is stopped first.
     */
    public void play(String messageId, String filename) {
        if (mMediaPlayer != null && mState == State.PAUSED && mMessageId.equals(messageId)) {
            mMediaPlayer.start();
            setState(State.PLAYING);
            return;
        }
        releasePlayer();
        mMessageId = messageId != null ? messageId : "";
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filename);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(DTAG, "play " + filename, e);
            player.release();
            mMessageId = "";
            mState = State.STOPPED;
            notifyError(0);
            return;
        }
        mMediaPlayer = player;
        setState(State.PLAYING);
    }

    public void pause() {
        if (mMediaPlayer != null && mState == State.PLAYING) {
            mMediaPlayer.pause();
            setState(State.PAUSED);
        }
    }

    public void stop() {
        if (mMediaPlayer != null) {
            String messageId = mMessageId;
            releasePlayer();
            notifyState(State.STOPPED, messageId);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(DTAG, "onError " + what + " " + extra);
        releasePlayer();
        notifyError(what);
        return true;
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mPositionUpdater);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                // Not started or already stopped
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = State.STOPPED;
        mMessageId = "";
    }

    private void setState(State state) {
        mState = state;
        mHandler.removeCallbacks(mPositionUpdater);
        if (state == State.PLAYING) {
            mHandler.postDelayed(mPositionUpdater, POSITION_UPDATE_INTERVAL_MS);
        }
        notifyState(state, mMessageId);
    }

    private void notifyState(final State state, final String messageId) {
        mHandler.post(new Runnable() {
            public void run() {
                for (IVoiceMessagePlayerListener listener : mListeners) {
                    listener.onVoiceMessagePlayerStateChanged(state, messageId);
                }
            }
        });
    }

    private void notifyError(final int error) {
        mHandler.post(new Runnable() {
            public void run() {
                for (IVoiceMessagePlayerListener listener : mListeners) {
                    listener.onVoiceMessagePlayerError(error);
                }
            }
        });
    }
}
