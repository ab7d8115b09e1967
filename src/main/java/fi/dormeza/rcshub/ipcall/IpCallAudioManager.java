/*
 * Passes volume, microphone mute, speakerphone and audio focus requests for an IP call to the
 * platform AudioManager, and adds two helpers that react to audio routing changes. Once
 * enableAudioRoutingHandling has run, a headset plug receiver turns the speakerphone off when a
 * headset is plugged in and can turn it back on at unplug. If a CS call is not idle at that
 * moment, a poller also compares speaker and mute state every 500 ms. Both helpers report to the
 * listener given to enableAudioRoutingHandling, and disableAudioRoutingHandling stops both.
 */
package fi.dormeza.rcshub.ipcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Audio manager for IP call.
 */
public class IpCallAudioManager implements IIpCallAudioManager, AudioManager.OnAudioFocusChangeListener {
    private final static String DTAG = "IpCallAudioManager";
    protected Context mContext = null;
    /**
     * Created in the constructor, so polls run on the Looper of the thread that built this object.
     */
    protected Handler mHandler = null;
    protected AudioManager mAudioManager = null;
    private HeadsetStateReceiver mHeadsetStateReceiver = null;
    /**
     * Null until enableAudioRoutingHandling runs; the notify helpers check for null, so changes
     * seen before then reach no one.
     */
    private IIpCallAudioRoutingListener mAudioRoutingListener = null;
    private AudioRoutingStateChecker mAudioRoutingStateChecker = null;
    /**
     * Cached copy of the last mute state set by toggleMute or reported by the poller;
     * isMicrophoneMute reads the platform instead.
     */
    protected boolean mMuteEnabled = false;

    /**
     * Creates a new IpCallAudioManager.
     *
     * @param context Valid Context.
     */
    public IpCallAudioManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mHeadsetStateReceiver = new HeadsetStateReceiver();
        mAudioRoutingStateChecker = new AudioRoutingStateChecker();
    }

    @Override
    public void adjustVolume(int direction, boolean isRinging) {
        Log.d(DTAG, "adjustVolume");
        // Any CS call state other than idle (ringing or off-hook) leaves the volume unchanged.
        if (IpCallCallStateListener.getCsCallState(mContext) != TelephonyManager.CALL_STATE_IDLE) {
            Log.d(DTAG, "adjustVolume - IGNORED");
        } else {
            // Example: isRinging true with direction ADJUST_RAISE raises the ring stream one step
            // and shows the system volume UI; with false the voice call stream changes instead.
            int stream = isRinging ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
            mAudioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    public boolean toggleMute() {
        // Flips the platform's current mute state, so the toggle is based on the real microphone
        // state rather than on mMuteEnabled.
        boolean newMuteStatus = !mAudioManager.isMicrophoneMute();
        mAudioManager.setMicrophoneMute(newMuteStatus);
        mMuteEnabled = newMuteStatus;
        Log.d(DTAG, "toggleMute - IS MUTED: " + newMuteStatus);
        return newMuteStatus;
    }

    @Override
    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }

    @Override
    public boolean requestAudioFocus() {
        // Asks for lasting focus on the voice call stream with this object as listener;
        // onAudioFocusChange receives later changes but acts on none.
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        boolean status = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Log.d(DTAG, "REquest audio focus - IS FOCUSED: " + status);
        return status;
    }

    @Override
    public void abandonAudioFocus() {
        Log.d(DTAG, "abandonAudioFocus");
        // Passes the same listener instance used in requestAudioFocus, which is how the platform
        // matches the request to release.
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public boolean toggleSpeakerphone() {
        boolean newStatus = !mAudioManager.isSpeakerphoneOn();
        mAudioManager.setSpeakerphoneOn(newStatus);
        // Clears the restore flag so a later headset unplug does not override the user's choice.
        mHeadsetStateReceiver.setSpeakerphoneToggledByUser();
        Log.d(DTAG, "toggleSpeakerphone - IS SPEAKERPHONE ON: " + newStatus);
        return newStatus;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    @Override
    public boolean setSpeakerphoneOnBySystem(boolean shouldEnable) {
        boolean newState = shouldEnable;

        // do not change state if headset is connected
        if (isHeadsetConnected()) {
            // With a headset connected the request is ignored and the current state is returned;
            // e.g. shouldEnable true, wired headset in, speaker off returns false.
            newState = mAudioManager.isSpeakerphoneOn();
        } else {
            mAudioManager.setSpeakerphoneOn(shouldEnable);
        }

        Log.d(DTAG, "setSpeakerphoneOnBySystem - IS SPEAKERPHONE ON: " + newState);
        return newState;
    }

    @Override
    public void enableAudioRoutingHandling(IIpCallAudioRoutingListener audioRoutingListener) {
        Log.d(DTAG, "enableAudioRoutingHandling");
        // Replaces any earlier listener; both helpers read this field each time they notify.
        mAudioRoutingListener = audioRoutingListener;

        // start listening for headset state
        startHeadsetStateListening();

        // start listening for audio route state, start only if in CS call
        if (IpCallCallStateListener.getCsCallState(mContext) != TelephonyManager.CALL_STATE_IDLE) {
            // The poller starts only if the CS call is not idle right now; it stops itself once
            // that call goes idle and needs another enable call to restart.
            startAudioRoutingStateListening();
        }
    }

    @Override
    public void disableAudioRoutingHandling() {
        Log.d(DTAG, "disableAudioRoutingHandling");
        // Works even if the helpers were never enabled: the receiver checks its flag, and removing
        // callbacks with nothing posted does nothing.
        stopHeadsetStateListening();
        stopAudioRoutingStateListening();
    }

    private void startHeadsetStateListening() {
        Log.d(DTAG, "startHeadsetStateListening");
        // The flag guard keeps the same receiver from being registered twice.
        if (!mHeadsetStateReceiver.isEnabled()) {
            mHeadsetStateReceiver.enable();
        }
    }

    private void stopHeadsetStateListening() {
        Log.d(DTAG, "stopHeadsetStateListening");
        mHeadsetStateReceiver.disable();
    }

    private void startAudioRoutingStateListening() {
        Log.d(DTAG, "startAudioRoutingStateListening");
        // The guard keeps a second polling chain from being posted, which would double the check
        // rate.
        if (!mAudioRoutingStateChecker.isEnabled()) {
            mAudioRoutingStateChecker.enable();
        }
    }

    private void stopAudioRoutingStateListening() {
        Log.d(DTAG, "stopAudioRoutingStateListening");
        mAudioRoutingStateChecker.disable();
    }

    private boolean isHeadsetConnected() {
        // A Bluetooth A2DP, Bluetooth SCO or wired headset each counts as a connected headset.
        return mAudioManager.isBluetoothA2dpOn()
                || mAudioManager.isBluetoothScoOn()
                || mAudioManager.isWiredHeadsetOn();
    }

    private void notifySpeakerphoneState(boolean newState) {
        if (mAudioRoutingListener != null) {
            mAudioRoutingListener.speakerphoneStateChanged(newState);
        }
    }

    private void notifySpeakerMuteState(boolean newState) {
        // Also updates the cached mute flag, so mute changes made outside toggleMute are
        // reflected.
        mMuteEnabled = newState;
        if (mAudioRoutingListener != null) {
            mAudioRoutingListener.muteStateChanged(newState);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        /*
         * Currently we do nothing on audio focus changes.
         */
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    /**
     * Class for receiving information about headset state change
     */
    private class HeadsetStateReceiver extends BroadcastReceiver {
        /**
         * Values of the "state" extra of ACTION_HEADSET_PLUG; a missing extra is read as
         * unplugged.
         */
        private static final int UNPLUGGED = 0;
        private static final int PLUGGED = 1;

        private boolean mIsEnabled = false;
        /**
         * Set only when a plug event turned the speakerphone off; an unplug restores the speaker
         * only while this is still true.
         */
        private boolean mRestoreSpeakerphoneState = false;
        private boolean mWasSpeakerphoneOnBeforePlugging = false;

        public void enable() {
            IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // Registers the outer field, which holds this same instance; ACTION_HEADSET_PLUG is a
            // sticky broadcast, so onReceive can run right away with the current plug state.
            mContext.registerReceiver(mHeadsetStateReceiver, receiverFilter);
            mIsEnabled = true;
        }

        public void disable() {
            if (mIsEnabled) {
                try {
                    // Unregister failures are swallowed and finally still clears the flag, so a
                    // later enable registers again.
                    mContext.unregisterReceiver(mHeadsetStateReceiver);
                } catch (Exception e) {
                } finally {
                    mIsEnabled = false;
                }
            }
        }

        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra("state", UNPLUGGED);
            Log.d(DTAG, "HeadsetStateReceiver.onReceive - STATE: " + state);

            // Plug events during a non-idle CS call are ignored and leave both restore flags
            // unchanged.
            if (IpCallCallStateListener.getCsCallState(mContext) != TelephonyManager.CALL_STATE_IDLE) {
                return;
            }

            boolean isHeadsetConnected = isHeadsetConnected();

            // Restores only when no other headset path is still active. Example: speaker on, wired
            // headset plugged in, speaker turned off and flag set; unplug with no Bluetooth,
            // speaker back on and listener told true.
            if (state == UNPLUGGED
                    && !isHeadsetConnected
                    && mRestoreSpeakerphoneState == true) {
                mRestoreSpeakerphoneState = false;
                mAudioManager.setSpeakerphoneOn(mWasSpeakerphoneOnBeforePlugging);
                notifySpeakerphoneState(mWasSpeakerphoneOnBeforePlugging);
            }

            // Records whether the speaker was on; only turning it off arms the restore on unplug.
            if (PLUGGED == state) {
                if (mAudioManager.isSpeakerphoneOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                    mRestoreSpeakerphoneState = true;
                    mWasSpeakerphoneOnBeforePlugging = true;
                    notifySpeakerphoneState(false);
                } else {
                    mWasSpeakerphoneOnBeforePlugging = false;
                }
            }
        }

        public void setSpeakerphoneToggledByUser() {
            // speaker phone was toggled by user, disable resetting speakerphone logic
            mRestoreSpeakerphoneState = false;
        }
    }

    /**
     * Class for checking current audio route state: speakerphone state and mute state.
     * The state is polled from a timer while in CS call. If it has changed, the listener
     * is informed about the change.
     *
     * @see IIpCallAudioRoutingListener
     */
    private class AudioRoutingStateChecker implements Runnable {
        /**
         * Poll period, so a change is reported at most about 500 ms after it happens.
         */
        private final int CHECK_INTERVAL_IN_MS = 500;
        private boolean mLastKnownSpeakerphoneState = false;
        private boolean mLastKnownMuteState = false;
        private boolean mIsEnabled = false;

        /**
         * Initialize state checker
         */
        public void enable() {
            // Reports the current speaker and mute state once at once so the listener starts in
            // step, then schedules the first poll.
            mIsEnabled = true;
            boolean isSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            mLastKnownSpeakerphoneState = isSpeakerphoneOn;
            notifySpeakerphoneState(isSpeakerphoneOn);
            boolean isMuteOn = mAudioManager.isMicrophoneMute();
            mLastKnownMuteState = isMuteOn;
            notifySpeakerMuteState(isMuteOn);
            mHandler.postDelayed(this, CHECK_INTERVAL_IN_MS);
        }

        public void disable() {
            mIsEnabled = false;
            // Removes any pending poll so run does not execute again after disabling.
            mHandler.removeCallbacks(this);
        }

        public boolean isEnabled() {
            return mIsEnabled;
        }

        @Override
        public void run() {
            boolean isSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();

            // Only a difference from the last seen value is reported, so an unchanged state
            // produces no callback.
            if (mLastKnownSpeakerphoneState != isSpeakerphoneOn) {
                mLastKnownSpeakerphoneState = isSpeakerphoneOn;
                notifySpeakerphoneState(isSpeakerphoneOn);
            }

            boolean isMuteOn = mAudioManager.isMicrophoneMute();

            if (mLastKnownMuteState != isMuteOn) {
                mLastKnownMuteState = isMuteOn;
                notifySpeakerMuteState(isMuteOn);
            }
            // Reposts itself only while the CS call is not idle; once idle the chain ends and
            // mIsEnabled turns false, letting a later startAudioRoutingStateListening enable it
            // again.
            if (IpCallCallStateListener.getCsCallState(mContext) != TelephonyManager.CALL_STATE_IDLE) {
                mHandler.postDelayed(this, CHECK_INTERVAL_IN_MS);
            } else {
                mIsEnabled = false;
            }
        }
    }

    /**
     * Defines interface for listener that will listen audio state changes
     */
    public interface IIpCallAudioRoutingListener {
        /**
         * Of these callbacks, this class calls only muteStateChanged and speakerphoneStateChanged.
         */
        IIpCallAudioManager getAudioManager();

        void muteStateChanged(boolean muted);

        void speakerphoneStateChanged(boolean enabled);

        boolean wasSpeakerActivated();
    }
}
