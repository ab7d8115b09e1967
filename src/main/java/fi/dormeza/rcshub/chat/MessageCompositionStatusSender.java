package fi.dormeza.rcshub.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Tells the chat session handler when the user is composing a message and when he stops: the
 * first edit sends "composing", and "idle" is sent when the message is sent or after the user
 * has not edited it for a while. While the user goes on editing, "composing" is sent again
 * only after the refresh interval, not on every edit.
 */
public class MessageCompositionStatusSender {

    private static final String DTAG = "MessageCompositionStatusSender";

    /**
     * Time without edits after which the user is no longer composing, in milliseconds
     */
    private static final long IDLE_TIMEOUT_MS = 15000;

    /**
     * Interval after which "composing" is sent again while the user goes on editing
     */
    private static final long REFRESH_INTERVAL_MS = 60000;

    private final ChatSessionHandlerInterface mSessionHandler;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mIsComposing = false;

    private long mLastComposingSentTime = 0;

    private final Runnable mIdleTimeout = new Runnable() {
        public void run() {
            setComposing(false);
        }
    };

    public MessageCompositionStatusSender(ChatSessionHandlerInterface sessionHandler) {
        mSessionHandler = sessionHandler;
    }

    /**
     * The user edited the message
     */
    public void messageChanged() {
        mHandler.removeCallbacks(mIdleTimeout);
        if (!mIsComposing || System.currentTimeMillis() - mLastComposingSentTime >= REFRESH_INTERVAL_MS) {
            setComposing(true);
        }
        mHandler.postDelayed(mIdleTimeout, IDLE_TIMEOUT_MS);
    }

    /**
     * The message was sent
     */
    public void messageCompleted() {
        mHandler.removeCallbacks(mIdleTimeout);
        if (mIsComposing) {
            setComposing(false);
        }
    }

    private void setComposing(boolean composing) {
        mIsComposing = composing;
        if (composing) {
            mLastComposingSentTime = System.currentTimeMillis();
        }
        try {
            mSessionHandler.isComposing(composing);
        } catch (Exception e) {
            Log.d(DTAG, "isComposing", e);
        }
    }
}
