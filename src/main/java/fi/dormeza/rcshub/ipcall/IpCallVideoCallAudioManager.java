/*
 * Connects a native RTP audio player to the device's microphone, earpiece, tone generator,
 * ringtone and vibrator for an IP video call. initializeAudioStreaming creates the
 * NativeAudioPlayer, registers an event listener and hands this object to it as its
 * AudioFrameSinkSource. When the player reports a start, the listener posts startIncallAudio to
 * mHandler, which opens an AudioRecord and an AudioTrack at the sampling rate chosen in the
 * constructor. While those exist, getMediaFrame reads 20 ms microphone frames and putMediaFrame
 * writes received frames to the track. Stop or error events post stopIncallAudio, which releases
 * both, while ringing and supervisory tones run separately through a MediaPlayer, the vibrator and
 * a lazily created ToneGenerator.
 */
package fi.dormeza.rcshub.ipcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.media.IAudioEventListener;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.audio.AudioFrameSinkSource;
import fi.dormeza.rcshub.service.api.client.media.audio.NativeAudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class IpCallVideoCallAudioManager extends IpCallAudioManager implements AudioFrameSinkSource,IIpCallVoipAudioManager {

    /**
     * Callbacks for the in-call audio path; each runs inside the Runnable posted to mHandler,
     * after startIncallAudio or stopIncallAudio has returned.
     */
    public interface IIpCallAudioEventListener {

        void handleAudioStarted();

        void handleAudioStopped();

        void handleAudioError();
    }
	private static final String DTAG = "IpCallVideoCallAudioManager";

    /**
     * Volume given to each ToneGenerator that getToneGenerator creates, on the ToneGenerator 0 to
     * 100 scale, for the voice call stream.
     */
    private static final int SUPERVISORY_TONE_VOLUME = 80;
    /**
     * Both the starting value of mHwSamplingRate and the result of getHwSamplingRate when no
     * probed rate is accepted by both AudioTrack and AudioRecord.
     */
    private static final int FALLBACK_SAMPLING_RATE = 44100;

    // Audio player interface
    private NativeAudioPlayer mAudioPlayer = null;
    
    // Ringing tone player
    private MediaPlayer mRingingTonePlayer = null;
    
    // Audio recorder
    private AudioRecord mAudioRecord = null;
    /**
     * Sized once in the constructor to one 20 ms frame and reused by every getMediaFrame call, so
     * the array handed out is overwritten by the next read.
     */
    private byte[] mFrameBuffer = null;

    // Hardware sampling rate
    private int mHwSamplingRate = FALLBACK_SAMPLING_RATE;
    
    // Audio speaker
    private AudioTrack mSpeaker;

    // Vibrator
    private Vibrator mVibrator = null;

    // Tone generator
    private ToneGenerator mToneGenerator = null;

    /**
     * Optional, and every callback site checks it for null before use.
     */
    private IIpCallAudioEventListener mMediaListener;

    /**
     * RTP media listener
     */
    private class AudioPlayerEventListener extends IAudioEventListener.Stub {
        /**
         * The opened and closed events are only logged and do not touch the recorder, speaker or
         * listener.
         */
        @Override
        public void audioOpened() {
            Log.d(DTAG, "AudioPlayerEventListener.mediaOpened");
        }
        
        @Override
        public void audioClosed() {
            Log.d(DTAG, "AudioPlayerEventListener.mediaClosed");
        }
        
        /**
         * Binder callbacks like this one may arrive on a binder thread, so creating the recorder
         * and speaker and changing the audio mode is posted to mHandler instead of being done
         * here.
         */
        @Override
        public void audioStarted() {
            Log.d(DTAG, "AudioPlayerEventListener.mediaStarted");

            // Start audio manager
            mHandler.post(new Runnable() {
                public void run() {
                    
                    // Start audio in communication mode   
                    startIncallAudio();

                    // The listener is told only after startIncallAudio returns, so by then the
                    // recorder and speaker have been created.
                    if(mMediaListener != null)
                    	mMediaListener.handleAudioStarted();

                }
            });           
        }

        @Override
        public void audioStopped() {
            // Mirrors audioStarted: the recorder and speaker are released on mHandler before
            // handleAudioStopped is called.
            Log.d(DTAG, "AudioPlayerEventListener.mediaStopped");

            // Stop audio manager
             mHandler.post(new Runnable() {
                 public void run() {

                     // Stop audio in communication mode
                     stopIncallAudio();
                     
                     if(mMediaListener != null)
                    	 mMediaListener.handleAudioStopped();

            }
                 });
        }

        /**
         * An error is handled like a stop, releasing the recorder and speaker, but the listener
         * gets handleAudioError; the error text is only received, never used.
         */
        @Override
        public void audioError(String error) {
            Log.d(DTAG, "AudioPlayerEventListener.mediaError");

            // Stop audio manager
            mHandler.post(new Runnable() {
                public void run() {

                    // Stop audio in communication mode
                    stopIncallAudio();
                    
                    if(mMediaListener != null)
                   	 	mMediaListener.handleAudioError();
                }
            });

        }
    };
    

    /**
     * RTP media event listener
     */
    private AudioPlayerEventListener mPlayerEventListener = null;
    

    /**
     * Constructor
     * 
     * @param context Application context
     */
    IpCallVideoCallAudioManager(Context context) {
        // The sampling rate is probed once per instance; the player session, the AudioTrack, the
        // AudioRecord and the frame buffer all use this same value.
        super(context);

        // Create audio player event listener
        mPlayerEventListener = new AudioPlayerEventListener();

        // Get the native sampling rate
        mHwSamplingRate = getHwSamplingRate();
        Log.d(DTAG, "SAMPLING RATE: "+mHwSamplingRate);

        // Create the frame buffer (20ms of recording data)
        int recBufSize = (mHwSamplingRate * 20 / 1000) * 1 * 2;
        // Bytes per frame = samples in 20 ms × 1 channel × 2 bytes for 16-bit PCM; 16000 Hz gives
        // 320 samples, so 640 bytes, 44100 Hz gives 882 samples, so 1764 bytes, and 11025 Hz
        // truncates 220.5 to 220 samples, so 440 bytes.
        mFrameBuffer = new byte[recBufSize];

    }


    /**
     * Passing null turns notifications off, because each callback checks for null.
     */
    public void setAudioEventListener(IIpCallAudioEventListener mediaListener){
    	mMediaListener = mediaListener;
    }

    
    /**
     * Put an RTP media frame to the audio renderer
     * 
     * @param data Data
     */
    public void putMediaFrame(byte[] data) {
        // Frames that arrive before startIncallAudio has created the track, or after stopSpeaker
        // has released it, are dropped.
        if (mSpeaker == null) {
            Log.d(DTAG, "putMediaFrame - mSpeaker NULL!");
            return;
        }
        int bytesWritten;
        // A write that accepts fewer bytes than given is only logged, and only when the play state
        // equals 3; the remaining bytes are not written again.
        bytesWritten = mSpeaker.write(data, 0, data.length);
        if(data.length != bytesWritten && 3 == mSpeaker.getPlayState())
        	Log.d(DTAG, "putMediaFrame - BYTES_WRITTEN: "+bytesWritten);
    }
    
    /**
     * Get an RTP media frame from the microphone
     * 
     * @return Data
     */
    public byte[] getMediaFrame() {
    	int bytesRead;
        byte[] buffer = null;

    	// Returns null unless a recorder exists and its recording state equals 3; the log text
    	// says NULL even when only the state differs.
    	if (mAudioRecord == null || 3 != mAudioRecord.getRecordingState()){
    		Log.d(DTAG, "getMediaFrame - mAudioRecord NULL!");
    		return null;
    	}
    	
    	// The microphone is read even when muted or when the speaker check below fails, so
    	// captured audio keeps being drained; after a short read, bytes past bytesRead keep their
    	// earlier contents.
    	bytesRead = mAudioRecord.read(mFrameBuffer, 0, mFrameBuffer.length);
    	if(mFrameBuffer.length != bytesRead)
    		Log.d(DTAG, "getMediaFrame - BYTES_READ: "+bytesRead);

    	// Only deliver the frame when not muted
        if(mMuteEnabled == false){
                
                // Speaker absent or playing?
                if (mSpeaker == null || 3 == mSpeaker.getPlayState()) {
                        // When muted, or when a speaker exists but its play state is not 3, the
                        // method returns null; otherwise it returns mFrameBuffer itself, so the
                        // caller must consume it before the next call.
                        buffer = mFrameBuffer;
                }
        }
        return buffer;
   }
    
    /**
     * Init audio streaming in native mode
     * 
     * @return Native player
     */
    public synchronized INativeAudioPlayer initializeAudioStreaming() {
        // Force uninitialize

        uninitializeAudioStreaming();

        // Create audio player
        mAudioPlayer = new NativeAudioPlayer();
        // The same AudioPlayerEventListener created in the constructor is added to each new
        // player, and this object is passed as the AudioFrameSinkSource through which frames pass.
        mAudioPlayer.addListener(mPlayerEventListener);
        mAudioPlayer.setAudioListener(this);
        
        // Initialize audio session
        String[] arrayOfStrings = RcsSettings.getInstance().getVoIPCodecs();
        // The session uses the probed hardware rate, the codec list from RcsSettings and the
        // secure RTP over Wi-Fi flag; the recorder and speaker opened later use the same rate.
        mAudioPlayer.initialize(mHwSamplingRate, arrayOfStrings,RcsSettings.getInstance().isSecureRtpOverWifi());

        // Mute ringer and music streams
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
        // Ring and music streams stay muted until uninitializeAudioStreaming unmutes them;
        // playRingingTone unmutes the ring stream itself in normal ringer mode.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        
        // Return the audio player    
        return mAudioPlayer;
    }

    /**
     * Uninit audio streaming in native mode
     */
    public synchronized void uninitializeAudioStreaming() {
        // With no player this only unmutes the ring and music streams, which is why
        // initializeAudioStreaming can call it first unconditionally.
        if (mAudioPlayer != null) {
            // Uninitialize audio session
            mAudioPlayer.uninitialize();
            mAudioPlayer = null;
        }
        mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }
    
    /**
     * Pause audio streaming in native mode
     */
    public synchronized void pauseAudioStreaming() {          
        Log.d(DTAG, "pauseAudioStreaming");   
        
        // Pause the audio renderer but don't flush data
        if(mSpeaker != null) {
            // Pausing keeps the AudioTrack and its queued data; resumeAudioStreaming flushes that
            // data before playing again. A track in any other state is left untouched.
            int state = mSpeaker.getPlayState();
            if(AudioTrack.PLAYSTATE_PLAYING == state) {
                mSpeaker.pause();
            } else
                Log.d(DTAG, "pauseAudioStreaming - NOT PLAYING!");
        }
        // Stop audio recording
        stopAudioRecording();

    }

    
    /**
     * Stops but does not release the recorder, so resumeAudioRecording can restart the same
     * instance.
     */
    private synchronized void stopAudioRecording() {
        Log.d(DTAG, "stopAudioRecording");       
        // Stop audio recording
        if (mAudioRecord == null) {
            Log.d(DTAG, "stopAudioRecording - mAudioRecord NULL!");
            return;
        }
        int state = mAudioRecord.getRecordingState();
        if (AudioRecord.RECORDSTATE_RECORDING == state)
            mAudioRecord.stop();
        else
            Log.d(DTAG, "stopAudioRecording - NOT RECORDING!");
    }

    /**
     * Resume audio streaming in native mode
     */
    public synchronized void resumeAudioStreaming() {
        Log.d(DTAG, "resumeAudioStreaming");
        // Recording is resumed only inside the non-null branch, so with no speaker the recorder
        // stays stopped even if one exists.
        if (mSpeaker == null)
            Log.d(DTAG, "resumeAudioStreaming - mSpeaker NULL!");
        else {   
            // Resume playing
            
            int state = mSpeaker.getPlayState();
            
            switch(state) {
            case AudioTrack.PLAYSTATE_PLAYING: 
                //ALREADY PLAYING
                Log.d(DTAG, "resumeAudioStreaming - ALREADY PLAYING");
                break;
            case AudioTrack.PLAYSTATE_STOPPED: 
                //STOPPED
                Log.d(DTAG, "resumeAudioStreaming - STOPPED");   
                break;
            // Only a paused track is restarted; flush discards audio queued before the pause so
            // playback restarts with fresh frames. A stopped track is not restarted here.
            case AudioTrack.PLAYSTATE_PAUSED: 
                //PAUSED                
                mSpeaker.flush();
                mSpeaker.play();
                break;   
            default: 
                //DEFAULT
                Log.d(DTAG, "resumeAudioStreaming - DEFAULT");
                break;   
            }

            resumeAudioRecording();
        }
   }
    
    /**
     * Only a recorder in the stopped state is restarted; one already recording, or never created,
     * is left as it is.
     */
    private synchronized void resumeAudioRecording() {
        Log.d(DTAG, "resumeAudioRecording");       
        // Start audio recording
        if (mAudioRecord == null) {
            Log.d(DTAG, "resumeAudioRecording - mAudioRecord NULL!");
            return;
        }
        int state = mAudioRecord.getRecordingState();
        if (AudioRecord.RECORDSTATE_STOPPED == state)
            mAudioRecord.startRecording();
        else
            Log.d(DTAG, "resumeAudioRecording - NOT STOPPED! state:"+state);
    }

    
    /**
     * Pattern is 0 ms delay, 2000 ms on, 2000 ms off; repeat index 0 loops it from the start until
     * stopRingingTone cancels the vibrator.
     */
    private void startVibration() {
        final long[] pattern = {
            0, 
            2000, 
            2000
        };
        // The reference is kept so stopRingingTone can cancel the vibration and then clear it.
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(pattern, 0);
    }
        
    /**
     * Stop all audio
     */
    public void stopAllAudio() {
        Log.d(DTAG, "stopAllAudio");

        // Stop ringing tone
        stopRingingTone();
        
        // Stop tone generator
        ToneGenerator tone = getToneGenerator();
        // getToneGenerator creates a generator if none exists, so one may be built here only to be
        // stopped and released below.
        tone.stopTone();

        // Stop in-call audio
        stopIncallAudio();
                
        // Restore normal audio mode
        if (IpCallCallStateListener.isCsCallConnected(mContext)) {
            // Set the communication mode
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
        	// When isCsCallConnected is false the device returns to normal mode with the
        	// microphone unmuted, speakerphone off and Bluetooth SCO ended; when true, only the
        	// mode is set to MODE_IN_CALL and routing is left alone.
        	mAudioManager.setMode(AudioManager.MODE_NORMAL);
        	mAudioManager.setMicrophoneMute(false);
		    mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();    
        }
        // After release the next tone method gets a fresh generator through getToneGenerator.
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
     }

    
    /**
     * Stop all audio but leave bluetooth on
     */
    public void stopAllAudioButLeaveBluetoothOn() {
        // Same sequence as stopAllAudio except that Bluetooth SCO is neither turned off nor
        // stopped; startIncallAudio calls this so a headset link survives while the audio path is
        // rebuilt.
        Log.d(DTAG, "stopAllAudioButLeaveBluetoothOn");

        // Stop ringing tone
        stopRingingTone();

        // Stop tone generator
        ToneGenerator tone = getToneGenerator();
        tone.stopTone();
                        
        // Stop in call audio
        stopIncallAudio();
                
        // Restore normal audio mode
        if (IpCallCallStateListener.isCsCallConnected(mContext)) {
            // Set the communication mode
        	mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
        	mAudioManager.setMode(AudioManager.MODE_NORMAL);
	    	mAudioManager.setMicrophoneMute(false);
	    	mAudioManager.setSpeakerphoneOn(false);
        }
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
    
    
    /**
     * Start Bluetooth SCO
     */
    public void startBluetoothIfNeeded() {
        Log.d(DTAG, "startBluetoothIfNeeded");

        // Any exception from the SCO calls is swallowed, so callers such as playRingingTone carry
        // on whether or not Bluetooth is available; no headset check is made first.
        try {
            // Activate the bluetooth SCO
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        } catch(Exception e) {
            // Ignored
        }
    }
    
    /**
     * Play ringing tone
     */
    public void playRingingTone() {            
        Log.d(DTAG, "playRingingTone");

        // Every ringer mode requests Bluetooth SCO, but only the normal mode, and any other value
        // through default, plays an audible ringtone.
        int ringerMode = mAudioManager.getRingerMode();
        
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT: 
                // Start Bluetooth
                startBluetoothIfNeeded();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                // Exceptions are logged and swallowed, so if startVibration throws, the SCO
                // request after it is skipped.
                try {
                    // Start vibration
                    startVibration();                

                    // Start Bluetooth
                    startBluetoothIfNeeded();
                } catch (Exception e) {
                    Log.e(DTAG, "playRingingTone 1",e);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                // The ring stream is unmuted first because initializeAudioStreaming and
                // stopRingingTone leave it muted.
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
                // Set ringtone mode
                mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                // Start Bluetooth
                startBluetoothIfNeeded();
                
                // Set audio stream
                mRingingTonePlayer = new MediaPlayer();
                Uri ringtoneUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // If any setup step fails the player is released and cleared, so stopRingingTone
                // later finds nothing to stop.
                try {
                    mRingingTonePlayer.setDataSource(mContext.getApplicationContext(), ringtoneUri);
                    mRingingTonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mRingingTonePlayer.prepare();
                    mRingingTonePlayer.start();
                } catch (Exception e) {
                    Log.e(DTAG, "playRingingTone 2",e);
                    mRingingTonePlayer.release();
                    mRingingTonePlayer = null;
                }
                break;
        }
        
    }
    
   /**
     * Stop ringing tone
     */
    public void stopRingingTone() {            
        Log.d(DTAG, "stopRingingTone");

        // Stop MediaPlayer
        if (mRingingTonePlayer != null)
            try {
                // The ring stream is muted before stopping, and the finally block clears the
                // reference so later calls skip this block even if stop or release threw.
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
                mRingingTonePlayer.stop();
                mRingingTonePlayer.release();
            }
            catch (Exception e) {
                Log.e(DTAG, "stopRingingTone",e);
            } finally {
                mRingingTonePlayer = null;
            }
        // Stop Vibration
        if(mVibrator != null)
            try {
                mVibrator.cancel();
            }
            catch (Exception e) {
                Log.e(DTAG, "stopRingingTone vibration: ",e);
            } finally {
                // Cleared in every case so the next startVibration fetches the vibrator again.
                mVibrator = null;
            }
    }
    
    /**
     * Play busy tone
     */
    public void playBusyTone() {            
        Log.d(DTAG, "playBusyTone");

        // Start the busy tone
        ToneGenerator tone = getToneGenerator();
        // Each play method stops any current tone first, so a new tone replaces the previous one
        // on the shared generator.
        tone.stopTone();
        tone.startTone(ToneGenerator.TONE_SUP_BUSY);
    }
    
   /**
     * Stop busy tone
     */
    public void stopBusyTone() {            
        Log.d(DTAG, "stopBusyTone");

        // Stop the busy tone
        ToneGenerator tone = getToneGenerator();
        // All stop methods call the same stopTone, so stopping the busy tone also ends an alerting
        // or call waiting tone that is playing.
        tone.stopTone();
    }
    
    /**
     * Play alerting tone
     */
    public void playAlertingTone() {            
        Log.d(DTAG, "playAlertingTone");

        // Start Bluetooth
        startBluetoothIfNeeded();
        
        // Start the alerting tone
        ToneGenerator tone = getToneGenerator();
        tone.stopTone();
        // Bluetooth SCO is requested before this ringback tone starts on the voice call stream.
        tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }
    
   /**
     * Stop alerting tone
     */
    public void stopAlertingTone() {            
        Log.d(DTAG, "stopAlertingTone");

        // Stop the alerting tone
        ToneGenerator tone = getToneGenerator();
        tone.stopTone();
    }
    
    /**
     * Play call waiting tone
     */
    public void playCallWaitingTone() {            
        Log.d(DTAG, "playCallWaitingTone");

        // Start the call waiting tone
        ToneGenerator tone = getToneGenerator();
        tone.stopTone();
        tone.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
    }
    
   /**
     * Stop call waiting tone
     */
    public void stopCallWaitingTone() {            
        Log.d(DTAG, "stopCallWaitingTone");

        // Stop the call waiting tone
        ToneGenerator tone = getToneGenerator();
        tone.stopTone();
    }
    
    /**
     * Start in-call audio
     */
    @SuppressLint("InlinedApi")
    private void startIncallAudio() {
        Log.d(DTAG, "startIncallAudio");
        //Check if speaker was ON, so we can turn it back ON after reinitiating audio
        boolean isSpeakPhoneOn= false; 
        // Read before stopAllAudioButLeaveBluetoothOn, which turns the speakerphone off when
        // isCsCallConnected is false, so the earlier choice can be restored afterwards.
        isSpeakPhoneOn = mAudioManager.isSpeakerphoneOn();

        // Stop audio
        stopAllAudioButLeaveBluetoothOn();
        
        // Set the communication mode
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        	mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        else
        	mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                
        // Start Bluetooth 
        startBluetoothIfNeeded();
        
        // Start recorder
        startRecorder();
        
        // Start speaker
        startSpeaker();

        //Turn Speakerphone ON if needed
        
        if(isSpeakPhoneOn){
            // Restored only after startRecorder and startSpeaker, once the new track exists.
            mAudioManager.setSpeakerphoneOn(isSpeakPhoneOn);
        }
        else if(isSpeakPhoneOn==false){ 
            //Hack to Toggle the speaker if it was not ON
            toggleSpeakerphone();
            toggleSpeakerphone();
        }
        
        
}
    
    /**
     * Stop in-call audio
     */
    private void stopIncallAudio() {
        // Releases rather than pauses, so the next startIncallAudio creates a new track and
        // recorder; pauseAudioStreaming is the path that keeps them.
        Log.d(DTAG, "stopIncallAudio");

        // Stop speaker
        stopSpeaker();
        
        // Stop recorder
        stopRecorder();
   }

    /**
     * Start speaker
     */
    private void startSpeaker() {
        Log.d(DTAG, "startSpeaker");

        // Start speaker
        if (mSpeaker == null) {
        	// A track is created only when none exists, so a second call keeps the open one. The
        	// buffer is the platform minimum for mono 16-bit PCM at mHwSamplingRate, a rate
        	// getHwSamplingRate checked unless it fell back.
        	int bufferSize = AudioTrack.getMinBufferSize(mHwSamplingRate, 
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
        	Log.d(DTAG, "Speaker bufferSize: "+bufferSize);

        	mSpeaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 
                    mHwSamplingRate, 
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 
                    bufferSize, 
                    AudioTrack.MODE_STREAM);
        	// Playback starts at once in streaming mode, so putMediaFrame can write as soon as
        	// this returns.
        	mSpeaker.play();        	
        }
    }
    
    /**
     * Stop speaker
     */
    private void stopSpeaker() {
        Log.d(DTAG, "stopSpeaker");

        // Stop speaker
        if (mSpeaker != null) {
        	// stop and release sit in separate try blocks so release still runs when stop throws,
        	// and mSpeaker is cleared afterwards in every case.
        	try {
        		mSpeaker.stop();
        	}
        	catch (Exception e) {
        		Log.d(DTAG, "stopSpeaker - stop", e);
        	} 
        	try {
        		mSpeaker.release();
        	} catch (Exception e) {
        		Log.d(DTAG, "stopSpeaker - release", e);
        	}
        	
        }
        mSpeaker = null;
    }

    /**
     * Start recorder
     */
    @SuppressLint("InlinedApi")
    private void startRecorder() {
        Log.d(DTAG, "startRecorder");

        // Start the audio recorder
        if (mAudioRecord == null) {
        	
        	// Platform minimum capture buffer for mono 16-bit PCM at the probed rate; each
        	// getMediaFrame read asks for mFrameBuffer.length bytes from it.
        	int bufferSize = AudioRecord.getMinBufferSize(mHwSamplingRate, 
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
        	
        	int audioSource = MediaRecorder.AudioSource.MIC; 

            // Level 11 is Build.VERSION_CODES.HONEYCOMB; from there the voice communication source
            // replaces the plain microphone.
            if(android.os.Build.VERSION.SDK_INT>=11)
        		audioSource=MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        	
        	mAudioRecord = new AudioRecord(audioSource,
            								mHwSamplingRate,
            								AudioFormat.CHANNEL_IN_MONO,
            								AudioFormat.ENCODING_PCM_16BIT,
            								bufferSize );
    		// Recording starts immediately, so getMediaFrame can deliver frames without waiting
    		// for resumeAudioStreaming.
    		mAudioRecord.startRecording();
        }
   }

    /**
     * Stop recorder
     */
    private void stopRecorder() {
        Log.d(DTAG, "stopRecorder");

        // Stop the audio recorder
        if (mAudioRecord != null) {
        	// As in stopSpeaker, release runs even if stop throws, and the field is cleared so
        	// startRecorder builds a new recorder next time.
        	try {
        		mAudioRecord.stop();
        	}
        	catch (Exception e) {
        		Log.d(DTAG, "stopRecorder - stop", e);
        	}
        	try {
        		mAudioRecord.release();
        	}
        	catch (Exception e) {
        		Log.d(DTAG, "stopRecorder - release", e);
        	}
        }
        mAudioRecord = null;
    }

    /**
     * Get hardware sampling rate
     * 
     * @return Sampling rate
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private int getHwSamplingRate() {
        Log.d(DTAG, "getHwSamplingRate");
       // Probes 16000, 8000, 22050, 11025 and 44100 Hz in that order and returns the first rate
       // for which both AudioTrack and AudioRecord report a non-negative minimum buffer size,
       // since those calls return a negative error code for an unsupported rate; if 16000 fails
       // for recording but 8000 passes both, 8000 is returned.
       List playbackRates = new ArrayList();
       int rates [] = new int[5];
       rates[0] = 16000; //16kHZ
       rates[1] = 8000; //8kHZ
       rates[2] = 22050; //22 kHZ
       rates[3] = 11025; //11kHZ
       rates[4] = 44100; //44KHZ
       
       for(int curRate: rates){
    	   int minBufSize = AudioTrack.getMinBufferSize(curRate,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	   
    	   // Playback-capable rates are collected first; the second loop walks rates again, so
    	   // priority follows the array order, not this list.
    	   if(minBufSize >= 0){
    		   playbackRates.add(curRate);
    	   }
       }
       
       for(int curRate: rates){
    	   int minBufSize = AudioRecord.getMinBufferSize(curRate,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	   
    	   if(minBufSize >= 0){
    		   if (playbackRates.contains(curRate))
    			   return curRate;
    	   }
       }

       // Reached only when no rate passes both checks.
       return FALLBACK_SAMPLING_RATE;
    }

    
    /**
     * Created lazily on first use and shared by every tone method until a stopAll method releases
     * it.
     */
    private ToneGenerator getToneGenerator() {
        if (mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, SUPERVISORY_TONE_VOLUME);
        return mToneGenerator;
    }

    
}
