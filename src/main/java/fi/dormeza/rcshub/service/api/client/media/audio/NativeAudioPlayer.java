/*
 * Bridges an audio player implemented in a JNI library to its callers: public methods run native
 * SDP and RTP session operations on a dedicated HandlerThread and block until each one finishes,
 * and registered listeners hear about state changes. Callers go through initialize, then open
 * (which starts a fresh dispatcher thread and picks a local RTP port), the SDP offer/answer
 * exchange, start, stop and close. The player state only advances when the private mediaSession*
 * methods run, and nothing in the Java code calls them. So the state checks in open, start and
 * close reflect what the native side reported, not what was requested. Frames move between the
 * native side and an AudioFrameSinkSource through putFrame and getFrame.
 */
package fi.dormeza.rcshub.service.api.client.media.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import fi.dormeza.rcshub.service.api.client.media.IAudioEventListener;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.utils.NetworkRessourceManager;
import fi.dormeza.rcshub.utils.logger.LoggerWrap;

import java.util.Vector;

public class NativeAudioPlayer extends INativeAudioPlayer.Stub {

	private final LoggerWrap mLogger = new LoggerWrap(getClass().getName());
	
    /**
     * Only initialize (CLOSED) and the mediaSession* callbacks assign these. Open and start both
     * reject STOPPED and stop ignores it, so after a stop only close moves the player on.
     */
    private enum PlayerState { OPENED, STARTED, STOPPED, CLOSED };

    private int mLocalRtpPort;
    /**
     * Passed to native code as an int flag, 1 for IPv6 and 0 otherwise; the open handler reads
     * this field and the port field directly rather than the message arguments.
     */
    private int mIsIPv6 = 0;
    
    // HW sampling rate
    private int mHwSamplingRate;

    // Listeners
    private final Vector<IAudioEventListener> mListeners = new Vector<IAudioEventListener>(); 

    // Frame sink/source and player state
    private AudioFrameSinkSource mListener = null;
    private PlayerState mState = PlayerState.CLOSED;

    /**
     * This first instance is neither started nor given a handler; open() replaces it with a
     * started one, so the SDP and session methods rely on open having run.
     */
    private Dispatcher mDispatcher = new Dispatcher();
    
    /**
     * Static class initializer
     */
    static {
        // Runs once when the class is loaded, so the native library and its static setup are in
        // place before any instance calls a native method.
        try {
			System.loadLibrary("media-player-jni");
			staticInitialize();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Resets the state to CLOSED and stores the hardware sampling rate for start(). The native
     * result code is only logged, so a failure here reaches neither listeners nor the caller.
     */
    public synchronized void initialize(int hwSamplingRate, String[] audioCodecs, boolean privacy) {
    	mLogger.debug("initialize");
    	
    	// Init
    	mState = PlayerState.CLOSED;
    	mHwSamplingRate = hwSamplingRate;
    	
    	// Initialize native player
    	int ret = initializePlayer(mHwSamplingRate, audioCodecs, privacy);
    	mLogger.debug("initializePlayer RESULT: " + ret);
    }
    
    /**
     * Releases the native player without touching the dispatcher thread or mState.
     */
    public synchronized void uninitialize() {
    	mLogger.debug("uninitialize");
    	uninitializePlayer();
    }
    
    /**
     * Used by putFrame and getFrame; until it is set, those calls fail inside their try blocks and
     * are only logged.
     */
    public synchronized void setAudioListener(AudioFrameSinkSource listener) {
    	mListener = listener;
    }
    
    /**
     * Needs the handler that open() creates; returns whatever the dispatcher stored in its SDP
     * result field.
     */
    public synchronized String createInitialSdpOffer() {
    	mLogger.debug("createInitialSdpOffer");
    	
    	// Dispatch to player thread and wait for completion
        return mDispatcher.createSdpOffer();
    }	
    
	public synchronized String createInitialSdpAnswer(String sdpOffer) {
    	mLogger.debug("createInitialSdpAnswer");
    	
    	// Dispatch to player thread and wait for completion
        return mDispatcher.createSdpAnswer(sdpOffer);
    }
	
    /**
     * A native result of zero counts as success; any other code gives false.
     */
    public synchronized boolean setInitialRemoteAnswer(String sdpAnswer)
    {
    	mLogger.debug("setInitialRemoteAnswer");
    	
    	// Dispatch to player thread and wait for completion
    	int ret = mDispatcher.setRemoteAnswer(sdpAnswer);
    	
        return ret == 0;
    }
    
    public synchronized void open(boolean isIPv6)
    {
    	mLogger.debug("open");
    	
    	// Check precondition
    	if (PlayerState.CLOSED != mState) {
    		mLogger.debug("open - INVALID STATE");
    		return;
    	}
    	
    	// Init dispatcher
    	mDispatcher = new Dispatcher();
    	mDispatcher.start();
    	mDispatcher.initialize();
    	
    	// Generate RTP port
    	mLocalRtpPort = NetworkRessourceManager.generateLocalRtpPort();
    	if (isIPv6)
    		mIsIPv6 = 1;
    	else
    		mIsIPv6 = 0;
    	
    	// Dispatch to player thread and wait for completion
    	int ret = mDispatcher.openMediaSession(mLocalRtpPort, mIsIPv6);
    	
    	// A nonzero result is reported to listeners as an error. mState becomes OPENED only when
    	// mediaSessionOpened runs, never from this return value.
    	if (ret != 0)
    		notifyPlayerEventError("Media session open failed");
    }
    
    public synchronized void start()
    {
    	mLogger.debug("start");

    	// Check precondition
    	if (PlayerState.OPENED != mState) {
    		mLogger.debug("start - INVALID STATE");
    		return;
    	}
    	
        // Dispatch to player thread and wait for completion
        int ret = mDispatcher.startMediaSession(mHwSamplingRate);
        
    	if (ret != 0)
    		notifyPlayerEventError("Media session start failed");
    }
    
    /**
     * The native stop is not checked for a result, and the state moves to STOPPED only through
     * mediaSessionStopped.
     */
    public synchronized void stop()
    {
    	if ((PlayerState.STARTED == mState) || (PlayerState.OPENED == mState)) {
        	mLogger.debug("stop");
        	mDispatcher.stopMediaSession();
    	} else {
    		mLogger.debug("stop - ALREADY STOPPED/CLOSED!");
    	}
    }
    
    /**
     * From CLOSED, only the dispatcher thread is told to quit. Otherwise the session is closed on
     * that thread first, and quit runs only after the blocking close returns, so the close message
     * is handled before the looper stops. quit returns false if the thread was never started, as
     * with the initial dispatcher when open never ran.
     */
    public synchronized void close()
    {
    	// Check state
    	if (PlayerState.CLOSED == mState) {
    		mLogger.debug("close - ALREADY CLOSED!");
    		mDispatcher.quit();
    		return;
    	}
    	
    	mLogger.debug("close");
    	
    	// Dispatch to player thread and wait for completion
    	mDispatcher.closeMediaSession();    	
    	
    	// Stop dispatcher
    	boolean ret = mDispatcher.quit();
    	mLogger.debug("Dispatcher thread stop result: " + ret);
    }
    
    /**
     * The notify methods iterate a copy of this Vector, so listeners may be added or removed while
     * a notification is running.
     */
    public synchronized void addListener(IAudioEventListener listener)
    {
    	mLogger.debug("addListener");
    	mListeners.addElement(listener);
    }
    
    public synchronized void removeListener(IAudioEventListener listener)
    {
    	mLogger.debug("removeListener");
    	mListeners.removeElement(listener);
    }
    
    public synchronized void removeAllListeners()
    {
    	mLogger.debug("removeAllListeners");
    	mListeners.removeAllElements();
    }
    
	private void notifyPlayerEventStarted() {
    	mLogger.debug("Player is started");
		// Copying first keeps a listener that changes the list from its callback from disturbing
		// this loop. Each callback's exception is logged and the remaining listeners are still
		// notified; the other notify methods follow the same pattern.
		for(IAudioEventListener listener : new Vector<IAudioEventListener>(mListeners)) {
	    	try {
	    		listener.audioStarted();
			} catch (Exception e) {
				mLogger.error("Can't notify listener", e);
			}
		}
    }

    private void notifyPlayerEventStopped() {
    	mLogger.debug("Player is stopped");
		for(IAudioEventListener listener : new Vector<IAudioEventListener>(mListeners)) {
	    	try {
	    		listener.audioStopped();
			} catch (Exception e) {
				mLogger.error("Can't notify listener", e);
			}
		}
    }

    private void notifyPlayerEventOpened() {
    	mLogger.debug("Player is opened");
		for(IAudioEventListener listener : new Vector<IAudioEventListener>(mListeners)) {
	    	try {
	    		listener.audioOpened();
			} catch (Exception e) {
				mLogger.error("Can't notify listener", e);
			}
		}
    }

    private void notifyPlayerEventClosed() {
    	mLogger.debug("Player is closed");
		for(IAudioEventListener listener : new Vector<IAudioEventListener>(mListeners)) {
	    	try {
	    		listener.audioClosed();
			} catch (Exception e) {
				mLogger.error("Can't notify listener", e);
			}
		}
    }

    /**
     * Reports both nonzero return codes from open and start and errors the native side passes to
     * mediaSessionError.
     */
    private void notifyPlayerEventError(String error) {
    	mLogger.debug("Player error: " + error);
		for(IAudioEventListener listener : new Vector<IAudioEventListener>(mListeners)) {
	    	try {
	    		listener.audioError(error);
			} catch (Exception e) {
				mLogger.error("Can't notify listener", e);
			}
		}
    }
    
    /**
     * This and the three state callbacks below are, besides initialize, the only writers of
     * mState; none of them is synchronized.
     */
    @SuppressWarnings("unused")
	private void mediaSessionOpened() {
    	mLogger.debug("mediaSessionOpened");
    	mState = PlayerState.OPENED;
    	notifyPlayerEventOpened();
    }

    @SuppressWarnings("unused")
	private void mediaSessionClosed() {
    	mLogger.debug("mediaSessionClosed");
    	mState = PlayerState.CLOSED;
    	notifyPlayerEventClosed();
    }

    @SuppressWarnings("unused")
	private void mediaSessionStarted() {
    	mLogger.debug("mediaSessionStarted");
        mState = PlayerState.STARTED;
        notifyPlayerEventStarted();
    }

    @SuppressWarnings("unused")
	private void mediaSessionStopped() {
    	mLogger.debug("mediaSessionStopped");
        mState = PlayerState.STOPPED;
        notifyPlayerEventStopped();
    }

	/**
	 * Unlike the other callbacks, this leaves mState unchanged.
	 */
	@SuppressWarnings("unused")
	private void mediaSessionError(String error) {
    	mLogger.debug("mediaSessionError: " + error);
    	notifyPlayerEventError(error);
    }

    /**
     * With no listener set, the resulting NullPointerException is caught and logged, and the frame
     * is dropped.
     */
    @SuppressWarnings("unused")
	private void putFrame(byte[] mediaFrame) {
    	try {
	    	mListener.putMediaFrame(mediaFrame);
    	} catch (Exception e) {
    		mLogger.printErrorToLoggerAndLogCat(e);
    	}
    }

    /**
     * The result is null when no listener is set or the listener throws.
     */
    @SuppressWarnings("unused")
	private byte[] getFrame() {
    	byte[] mediaFrame = null;
    	
    	try {
	    	mediaFrame = mListener.getMediaFrame();
    	} catch (Exception e) {
    		mLogger.printErrorToLoggerAndLogCat(e);
    	}
    	
    	return mediaFrame;
    }
    
    /**
	 * Enable logging
	 * 
	 */
    private native void enableLogging();

    /**
	 * Disable logging 
	 * 
	 */
    private native void disableLogging();

    /**
     * Create SDP offer 
     * 
     * @return SDP offer
     */
    private native String createSdpOffer();

    /**
     * Create SDP answer 
     * 
     * @param offer SDP offer
     * @return SDP answer
     */
    private native String createSdpAnswer(String offer);

    /**
     * Set SDP answer 
     * 
     * @param answer SDP answer
     * @return Operation result
     */
    private native int setRemoteAnswer(String answer);

    /**
     * Create RTP session 
     * 
     * @param localPort Local RTP port
     * @param isIPv6 Is IPv6
     * @return Operation result
     */
    private native int openMediaSession(int localPort, int isIPv6);

    /**
     * Start RTP session 
     * 
     * @return Operation result
     */
	private native int startMediaSession();

    /**
     * Stop RTP session 
     */
	private native void stopMediaSession();

	/**
     * Close RTP session 
     */
	private native void closeMediaSession();

    /**
     * Initialize player 
     */
    private native int initializePlayer(int hwSamplingRate, String[] audioCodecs, boolean privacy);

	/**
     * Uninitialize player 
     */
	private native void uninitializePlayer();

	/**
     * Static initializer 
     */
    private static native void staticInitialize();

	/**
	 * Runs every native session and SDP call on its own looper thread while the calling thread
	 * waits, handing results back through mLastOpResult and mLastOpSdpResult. Each public player
	 * method that uses it is synchronized, so at most one request is in flight and the shared
	 * result fields are not overwritten before the waiting caller reads them.
	 */
	private class Dispatcher extends HandlerThread implements Handler.Callback {

		/**
		 * Message what codes. handleMessage maps each one to a single native call; any other code
		 * leaves the result fields untouched and returns false.
		 */
		private final int OPEN_MEDIA_MSG_ID = 0;
		private final int START_MEDIA_MSG_ID = 1;
		private final int STOP_MEDIA_MSG_ID = 2;
		private final int CLOSE_MEDIA_MSG_ID = 3;
		private final int CREATE_INITIAL_SDP_OFFER_MSG_ID = 4;
		private final int CREATE_INITIAL_SDP_ANSWER_MSG_ID = 5;
		private final int SET_REMOTE_SDP_ANSWER_MSG_ID = 6;
		
		private Handler mHandler = null;
		private final Object mWaitMessageHandling = new Object();
		
		/**
		 * Written on the dispatcher thread and read by the caller after wait returns. Releasing
		 * and reacquiring mWaitMessageHandling orders the write before the read. If the native
		 * call throws, the field keeps the previous operation's value.
		 */
		private int mLastOpResult = 0;
		private String mLastOpSdpResult = "";
		
		private Dispatcher() {
			super("Dispatcher");
		}
		
		/**
		 * Binds the handler to this thread's looper with this object as callback. It must follow
		 * start(), and every request method below uses the handler it creates.
		 */
		public synchronized void initialize() {
			mHandler = new Handler(getLooper(), this);
		}

		/**
		 * The port and flag also ride in arg1 and arg2, but handleMessage reads the outer fields
		 * open() set just before, so both carry the same values.
		 */
		public int openMediaSession(int localRtpPort, int isIPv6) {
			Message openMediaMessage = mHandler.obtainMessage(OPEN_MEDIA_MSG_ID, localRtpPort, isIPv6, 0);
			dispatchMessage(openMediaMessage);
			return mLastOpResult;
		}
		
		public void closeMediaSession() {
			Message closeMediaMessage = mHandler.obtainMessage(CLOSE_MEDIA_MSG_ID);
			dispatchMessage(closeMediaMessage);
		}
		
		public String createSdpOffer() {
			Message createOfferMessage = mHandler.obtainMessage(CREATE_INITIAL_SDP_OFFER_MSG_ID);
			dispatchMessage(createOfferMessage);
			return mLastOpSdpResult;
		}
		
		public String createSdpAnswer(String sdpOffer) {
			Message createAnswerMessage = mHandler.obtainMessage(CREATE_INITIAL_SDP_ANSWER_MSG_ID, sdpOffer);
			dispatchMessage(createAnswerMessage);
			return mLastOpSdpResult;
		}
		
		public int setRemoteAnswer(String sdpAnswer) {
			Message setAnswerMessage = mHandler.obtainMessage(SET_REMOTE_SDP_ANSWER_MSG_ID, sdpAnswer);
			dispatchMessage(setAnswerMessage);
			return mLastOpResult;
		}
		
		public int startMediaSession(int hwSamplingRate) {
			Message startMediaMessage = mHandler.obtainMessage(START_MEDIA_MSG_ID, hwSamplingRate, 0);
			dispatchMessage(startMediaMessage);
			return mLastOpResult;
		}
		
		public void stopMediaSession() {
			Message stopMediaMessage = mHandler.obtainMessage(STOP_MEDIA_MSG_ID);
			dispatchMessage(stopMediaMessage);
		}
		
		/**
		 * Because the lock is held from sendMessage until wait() releases it, handleMessage cannot
		 * reach its notifyAll first, so the wakeup is not missed. If sendMessage returns false,
		 * for example because the looper has quit, the caller does not wait and gets the previous
		 * result. Exceptions, including an interrupt during wait, are logged and the call returns.
		 */
		private void dispatchMessage(Message message) {
			mLogger.debug("Dispatcher.dispatchMessage - THREAD ID: " + Thread.currentThread().getId());
			try {
	            synchronized(mWaitMessageHandling) {
	                boolean dispatchOK = mHandler.sendMessage(message);
	                if (!dispatchOK) {
	            		mLogger.debug("Dispatcher.dispatchMessage - FAILED");
	                }
	                else {
	                    mWaitMessageHandling.wait();
	                }
	            }
	        }
	        catch (Exception e) {
	        	mLogger.printErrorToLoggerAndLogCat(e);
	        }
		}
		
		/**
		 * The finally block wakes the waiting caller on every path, including unknown codes and
		 * exceptions from native calls, so a failure here does not leave dispatchMessage blocked.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			mLogger.debug("Dispatcher.handleMessage - THREAD ID: " + Thread.currentThread().getId() + ", MSG_ID: " + msg.what);

			boolean msgHandled = true;
			try {
				switch(msg.what) {
					case OPEN_MEDIA_MSG_ID: {
						mLastOpResult = NativeAudioPlayer.this.openMediaSession(mLocalRtpPort, mIsIPv6);
						break;
					}
					case START_MEDIA_MSG_ID: {
						// arg1, the sampling rate put in by startMediaSession, is not read here;
						// the native start takes no arguments.
						mLastOpResult = NativeAudioPlayer.this.startMediaSession();
						break;
					}
					case STOP_MEDIA_MSG_ID: {
						NativeAudioPlayer.this.stopMediaSession();
						break;
					}
					case CLOSE_MEDIA_MSG_ID: {
						NativeAudioPlayer.this.closeMediaSession();
						break;
					}
					case CREATE_INITIAL_SDP_OFFER_MSG_ID: {
						mLastOpSdpResult = NativeAudioPlayer.this.createSdpOffer();
						break;
					}
					case CREATE_INITIAL_SDP_ANSWER_MSG_ID: {
						String sdpOffer = (String)msg.obj;
						mLastOpSdpResult = NativeAudioPlayer.this.createSdpAnswer(sdpOffer);
						break;
					}
					case SET_REMOTE_SDP_ANSWER_MSG_ID: {
						String sdpAnswer = (String)msg.obj;
						mLastOpResult = NativeAudioPlayer.this.setRemoteAnswer(sdpAnswer);
						break;
					}
					default: {
			        	mLogger.debug("DEFAULT");
			        	msgHandled = false;
	                    break;
					}
		        }
            }
            catch (Exception e) {
            	mLogger.printErrorToLoggerAndLogCat(e);
            	msgHandled = false;
            }
			finally {
                synchronized(mWaitMessageHandling) {
                    mWaitMessageHandling.notifyAll();
                }
			}
			
			return msgHandled;
		}
    };
};
