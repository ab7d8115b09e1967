/*
 * Runs IP calls as an Android service and keeps at most one call, held in a single IpCall object
 * that moves through the states IDLE, RINGING, ALERTING, ANSWERING, CONNECTED and HELD.
 * onStartCommand turns outgoing requests into a prepared call and incoming requests into a ringing
 * call or a decline, then opens IpCallActivity, which binds and drives the call through the
 * IIpCall and audio manager the binder hands out. Work that needs the core IP call API goes
 * through runWithApi, which queues tasks until the API reports connected. Core session events come
 * in on binder threads and are posted to the main-thread handler, so the call state, the task
 * queue and the connected flag are only touched on that thread. Each release of a call broadcasts
 * the IDLE state, clears the notification and stops the service.
 */
package fi.dormeza.rcshub.ipcall;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import fi.dormeza.rcshub.Manifest;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallEventListener;
import fi.dormeza.rcshub.service.api.client.ipcall.IIPCallSession;
import fi.dormeza.rcshub.service.api.client.ipcall.IPCallApi;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;
import fi.dormeza.rcshub.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * IP call service: takes the outgoing and incoming IP call requests built by
 * {@link IpCallIntentApi}, keeps the current call over the core's IP call session, drives the
 * call audio, opens the call screen, broadcasts the IP call state and keeps the call
 * notification up to date. The call screen binds to it to control the call.
 */
public class IpCallService extends Service {

    /**
     * DTAG for debugging
     */
    private static final String DTAG = "IpCallService";

    /**
     * IP call state broadcast action and extras
     */
    private static final String ACTION_IP_CALL_STATE = "fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE";
    /**
     * Extra keys of the state broadcast: the number taken from the call's contact and whether this
     * device started the call.
     */
    private static final String EXTRA_IP_CALL_STATE = "IP_CALL_STATE";
    private static final String EXTRA_IP_CALL_CONTACT_NUMBER = "IP_CALL_CONTACT_NUMBER";
    private static final String EXTRA_IP_CALL_IS_OUTGOING = "IP_CALL_IS_OUTOING";

    /**
     * IP call states of the broadcast
     */
    private static final int IP_CALL_STATE_IDLE = 0;
    /**
     * Both directions share this value: an incoming call sends it from startRinging and an
     * outgoing call sends it from startOutgoingCall while alerting.
     */
    private static final int IP_CALL_STATE_RINGING = 1;
    private static final int IP_CALL_STATE_CONNECTED = 2;

    /**
     * Error code of a call declined by the remote or the remote being busy
     */
    private static final int ERROR_DECLINED = 102;

    /**
     * Timer event interval
     */
    private static final long TIMER_INTERVAL = 1000;

    /**
     * Busy tone duration
     */
    private static final long BUSY_TONE_DURATION = 3000;

    /**
     * Binder given to the call screen
     */
    public class IpCallServiceBinder extends Binder {

        /**
         * Returns the current IP call
         */
        public IIpCall getIpCall() {
            // mIpCall is only assigned in onCreate, so every bound client gets the same call
            // object for the service's whole life.
            return mIpCall;
        }

        /**
         * Returns the audio manager of the call
         */
        public IIpCallVoipAudioManager getAudioManager() {
            // The same audio manager the service uses for tones and streaming, exposed through its
            // interface type.
            return mAudioManager;
        }
    }

    /**
     * A plain Binder with no AIDL, so onBind returns an object that is only usable by clients in
     * this process.
     */
    private final IBinder mBinder = new IpCallServiceBinder();

    /**
     * Main thread handler: every call state change runs here
     */
    private Handler mHandler;

    /**
     * Audio manager of the call
     */
    private IpCallVideoCallAudioManager mAudioManager;

    /**
     * Notifications of the call
     */
    private IpCallNotificationManager mNotificationManager;

    /**
     * Current IP call
     */
    private IpCall mIpCall;

    /**
     * IP call API of the core
     */
    private IPCallApi mApi;

    /**
     * Is the IP call API connected
     */
    private boolean mIsApiConnected = false;

    /**
     * Operations waiting for the IP call API
     */
    private final List<ApiTask> mPendingTasks = new ArrayList<ApiTask>();

    /**
     * Operation run once the IP call API is connected
     */
    private interface ApiTask {
        /**
         * Run with the API connected
         */
        void run() throws ClientApiException, RemoteException;

        /**
         * The API could not be connected
         */
        void fail();
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        super.onCreate();
        // Built with no looper argument in onCreate, so it uses the main looper; everything posted
        // to it runs on the thread that owns the call state.
        mHandler = new Handler();
        mAudioManager = new IpCallVideoCallAudioManager(getApplicationContext());
        mNotificationManager = new IpCallNotificationManager(getApplicationContext());
        // Created before the API connection starts, because handleApiDisconnected ends up calling
        // mIpCall.onSessionLost.
        mIpCall = new IpCall();

        mApi = new IPCallApi(getApplicationContext());
        // The listener is added before connectApi so the connected event cannot be missed and
        // pending tasks get run.
        mApi.addApiEventListener(mApiListener);
        // Connecting is asynchronous; until handleApiConnected runs on the handler, runWithApi
        // only queues tasks.
        mApi.connectApi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        // A null intent does nothing and the service just returns.
        if (intent != null) {
            String action = intent.getAction();
            if (IpCallIntentApi.ACTION_OUTGOING_IPCALL.equals(action)
                    || IpCallIntentApi.ACTION_OUTGOING_IPVIDEOCALL.equals(action)) {
                handleOutgoingCallRequest(intent);
            } else if (IpCallIntentApi.isIncomingIpCall(intent)) {
                handleIncomingCallRequest(intent);
            } else {
                Log.d(DTAG, "onStartCommand - UNKNOWN ACTION: " + action);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // resume a call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(DTAG, "onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        // A call still in progress is ended here, which cancels its session while the API
        // connection still exists.
        if (mIpCall.getState() != IIpCall.CallState.IDLE) {
            mIpCall.endCall();
        }
        // Drops pending timer ticks, tone-stop runnables and posted API or session events so none
        // of them run after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mApi.removeApiEventListener(mApiListener);
        mApi.disconnectApi();
        // Streaming is shut down whatever the call state was, including when no call was active.
        mAudioManager.uninitializeAudioStreaming();
    }

    /**
     * Outgoing call request: the call screen is opened and starts the call through the bound
     * IIpCall once it is ready.
     */
    private void handleOutgoingCallRequest(Intent intent) {
        Log.d(DTAG, "handleOutgoingCallRequest");
        String contact = IpCallIntentApi.getContactNumber(intent);
        // Without a contact the request is dropped and no screen is opened.
        if (contact == null) {
            Log.d(DTAG, "handleOutgoingCallRequest - NO CONTACT");
            return;
        }
        // Only one call at a time: a new outgoing request during any non-idle call only brings the
        // current screen forward, and the requested contact is ignored.
        if (mIpCall.getState() != IIpCall.CallState.IDLE) {
            // A call is already going on: show its screen
            Log.d(DTAG, "handleOutgoingCallRequest - CALL ALREADY ACTIVE");
            startCallScreen(createNotificationIntent());
            return;
        }
        boolean isVideo = IpCallIntentApi.ACTION_OUTGOING_IPVIDEOCALL.equals(intent.getAction());
        // prepare leaves the call IDLE with no session id; the call only starts when the opened
        // screen calls initiateCall or initiateVideoCall, and the id comes back from the core
        // then.
        mIpCall.prepare(contact, IpCallIntentApi.getContactDisplayName(intent), false, isVideo, null);

        // The new intent keeps the request's action so the screen can tell outgoing voice from
        // outgoing video.
        Intent uiIntent = new Intent(intent.getAction());
        uiIntent.putExtra(IpCallIntentApi.EXTRA_CONTACT_NUMBER, contact);
        uiIntent.putExtra(IpCallIntentApi.EXTRA_CONTACT_DISPLAY_NAME, IpCallIntentApi.getContactDisplayName(intent));
        uiIntent.putExtra(IpCallIntentApi.EXTRA_VIDEO_CALL, isVideo);
        // The speaker is requested only for video calls.
        uiIntent.putExtra(IpCallIntentApi.EXTRA_ENABLE_SPEAKER, isVideo);
        uiIntent.putExtra(IpCallIntentApi.EXTRA_WIFI_CALL, IpCallIntentApi.isWifiCall(intent));
        startCallScreen(uiIntent);
    }

    /**
     * Incoming call request: the call starts ringing and the call screen is opened. A new call
     * is declined while another call is going on or incoming calls are rejected.
     */
    private void handleIncomingCallRequest(final Intent intent) {
        Log.d(DTAG, "handleIncomingCallRequest");
        final String sessionId = IpCallIntentApi.getSessionId(intent);
        String contact = IpCallIntentApi.getContactNumber(intent);
        // An incoming request needs both a session id and a contact; otherwise it is ignored and
        // nothing is declined.
        if (sessionId == null || contact == null) {
            Log.d(DTAG, "handleIncomingCallRequest - NO SESSION");
            return;
        }
        // A repeat of the current non-idle session reopens its screen; without this check the busy
        // test below would decline the call's own session.
        if (sessionId.equals(mIpCall.getSessionId()) && mIpCall.getState() != IIpCall.CallState.IDLE) {
            // Same call again (e.g. restarted notification): show its screen
            startCallScreen(createNotificationIntent());
            return;
        }
        // Busy means any of: a call is not idle, the screen has asked to reject incoming calls, or
        // the circuit-switched phone state is not CALL_STATE_IDLE (for example a phone call
        // ringing).
        boolean isBusy = mIpCall.getState() != IIpCall.CallState.IDLE
                || mIpCall.isRejectingIncomingCalls()
                || IpCallCallStateListener.getCsCallState(this) != TelephonyManager.CALL_STATE_IDLE;
        if (isBusy) {
            Log.d(DTAG, "handleIncomingCallRequest - BUSY, DECLINING " + sessionId);
            // The decline goes through the API queue and finds the session by id, because mIpCall
            // holds no session for this second call.
            runWithApi(new ApiTask() {
                public void run() throws ClientApiException, RemoteException {
                    IIPCallSession session = mApi.getIPCallSession(sessionId);
                    if (session != null) {
                        session.rejectSession();
                    }
                    // Checked again when the task runs, so the service is only stopped if no call
                    // started in the meantime; a running call keeps it alive.
                    if (mIpCall.getState() == IIpCall.CallState.IDLE) {
                        stopSelf();
                    }
                }

                public void fail() {
                    // Nothing to decline
                    if (mIpCall.getState() == IIpCall.CallState.IDLE) {
                        stopSelf();
                    }
                }
            });
            // Only during a connected call does the user hear a call-waiting tone for
            // BUSY_TONE_DURATION (3000 ms); while ringing or alerting the decline is silent.
            if (mIpCall.getState() == IIpCall.CallState.CONNECTED) {
                mAudioManager.playCallWaitingTone();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mAudioManager.stopCallWaitingTone();
                    }
                }, BUSY_TONE_DURATION);
            }
            return;
        }

        boolean isVideo = IpCallIntentApi.ACTION_INCOMING_IPVIDEOCALL.equals(intent.getAction());
        // prepare resets the state to IDLE and clears the old session, then startRinging moves to
        // RINGING and looks up the core session by id.
        mIpCall.prepare(contact, IpCallIntentApi.getContactDisplayName(intent), true, isVideo, sessionId);
        mIpCall.startRinging();

        Intent uiIntent = new Intent(intent.getAction());
        uiIntent.putExtra(IpCallIntentApi.EXTRA_CONTACT_NUMBER, contact);
        uiIntent.putExtra(IpCallIntentApi.EXTRA_CONTACT_DISPLAY_NAME, IpCallIntentApi.getContactDisplayName(intent));
        uiIntent.putExtra(IpCallIntentApi.EXTRA_SESSION_ID, sessionId);
        uiIntent.putExtra(IpCallIntentApi.EXTRA_VIDEO_CALL, isVideo);
        // As for outgoing calls, the speaker is requested only for video.
        uiIntent.putExtra(IpCallIntentApi.EXTRA_ENABLE_SPEAKER, isVideo);
        startCallScreen(uiIntent);
    }

    /**
     * Intent bringing the screen of the current call to the front
     */
    private Intent createNotificationIntent() {
        // This intent has no action, so it carries no call request; it only names the current
        // contact and sets EXTRA_IS_NOTIFICATION_INTENT.
        Intent intent = new Intent();
        intent.putExtra(IpCallIntentApi.EXTRA_CONTACT_NUMBER, mIpCall.getContact());
        intent.putExtra(IpCallIntentApi.EXTRA_CONTACT_DISPLAY_NAME, mIpCall.getContactDisplayName());
        intent.putExtra(IpCallIntentApi.EXTRA_IS_NOTIFICATION_INTENT, true);
        return intent;
    }

    /**
     * Start the call screen
     */
    private void startCallScreen(Intent intent) {
        intent.setClass(getApplicationContext(), IpCallActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Broadcast the IP call state
     */
    private void broadcastIpCallState(int state, String contact, boolean isOutgoing) {
        Log.d(DTAG, "broadcastIpCallState: " + state);
        Intent intent = new Intent(ACTION_IP_CALL_STATE);
        intent.putExtra(EXTRA_IP_CALL_STATE, state);
        // The contact passes through PhoneUtils.extractNumberFromUri before it is put in the
        // broadcast.
        intent.putExtra(EXTRA_IP_CALL_CONTACT_NUMBER, PhoneUtils.extractNumberFromUri(contact));
        intent.putExtra(EXTRA_IP_CALL_IS_OUTGOING, isOutgoing);
        // Only receivers that hold the IP_CALL_STATE permission of this app get the broadcast.
        sendBroadcast(intent, Manifest.permission.IP_CALL_STATE);
    }

    /**
     * Run an operation once the IP call API is connected
     */
    private void runWithApi(ApiTask task) {
        // When connected, the task runs at once on the caller's thread; otherwise it waits in
        // mPendingTasks and runs in the order it was added. All callers run on the main thread, so
        // the list needs no lock.
        if (mIsApiConnected) {
            runTask(task);
        } else {
            mPendingTasks.add(task);
            // Connect again in case the core service was not running before
            mApi.connectApi();
        }
    }

    private void runTask(ApiTask task) {
        try {
            // Any exception from run, checked or unchecked, is logged and turned into fail, so a
            // failing task still reports to the call through its own fail.
            task.run();
        } catch (Exception e) {
            Log.e(DTAG, "runTask", e);
            task.fail();
        }
    }

    /**
     * IP call API connection events
     */
    private final ClientApiListener mApiListener = new ClientApiListener() {
        public void handleApiConnected() {
            // API callbacks may come from another thread; they are posted so that mIsApiConnected
            // and mPendingTasks are only changed on the main thread.
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiConnected");
                    mIsApiConnected = true;
                    // The loop runs over a copy that was cleared first, so it stays valid even if
                    // a task changes mPendingTasks while it runs.
                    List<ApiTask> tasks = new ArrayList<ApiTask>(mPendingTasks);
                    mPendingTasks.clear();
                    for (ApiTask task : tasks) {
                        runTask(task);
                    }
                }
            });
        }

        public void handleApiDisabled() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiDisabled");
                    mIsApiConnected = false;
                    // Queued tasks get fail; for example, an outgoing call still waiting for the
                    // API ends through onCallError(0) and handleCallFailed.
                    failPendingTasks();
                }
            });
        }

        public void handleApiDisconnected() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiDisconnected");
                    mIsApiConnected = false;
                    failPendingTasks();
                    // The session is lost with the core
                    mIpCall.onSessionLost();
                }
            });
        }
    };

    private void failPendingTasks() {
        // Same copy-then-clear pattern as in handleApiConnected, so fail may queue new tasks
        // safely.
        List<ApiTask> tasks = new ArrayList<ApiTask>(mPendingTasks);
        mPendingTasks.clear();
        for (ApiTask task : tasks) {
            task.fail();
        }
    }

    /**
     * The current IP call over the core's IP call session. All methods run on the main thread;
     * session events are posted to it.
     */
    private class IpCall implements IIpCall {

        /**
         * Incoming calls go IDLE, RINGING, ANSWERING, CONNECTED; outgoing calls go IDLE, ALERTING,
         * CONNECTED; CONNECTED and HELD switch on hold events, and releaseCall returns any state
         * to IDLE.
         */
        private CallState mState = CallState.IDLE;

        private String mContact = null;

        private String mContactDisplayName = null;

        private boolean mIsIncoming = false;

        private boolean mIsVideo = false;

        /**
         * Set by prepare for incoming calls and by the core's reply for outgoing ones; API tasks
         * compare a captured copy with it to skip work for a call that has since changed.
         */
        private String mSessionId = null;

        /**
         * Null until an API task gets the session; cleared by prepare and releaseCall.
         */
        private IIPCallSession mSession = null;

        private IIpCallEventListener mEventListener = null;

        /**
         * Neither prepare nor releaseCall resets this, so the setting carries over from one call
         * to the next.
         */
        private boolean mRejectIncomingCalls = false;

        /**
         * elapsedRealtime when the call connected; timer events report the milliseconds since
         * then.
         */
        private long mStartTime = 0;

        /**
         * Session events of the core
         */
        private final IIPCallEventListener.Stub mSessionListener = new IIPCallEventListener.Stub() {
            // The stub is called on binder threads, so each event is only posted to the main
            // handler and handled there.
            public void handleSessionStarted() {
                mHandler.post(new Runnable() {
                    public void run() {
                        onCallStarted();
                    }
                });
            }

            public void handleSessionAborted(int reason) {
                Log.d(DTAG, "handleSessionAborted: " + reason);
                mHandler.post(new Runnable() {
                    public void run() {
                        onCallTerminated();
                    }
                });
            }

            public void handleSessionTerminatedByRemote() {
                mHandler.post(new Runnable() {
                    public void run() {
                        onCallTerminated();
                    }
                });
            }

            public void handleCallError(final int error) {
                Log.d(DTAG, "handleCallError: " + error);
                mHandler.post(new Runnable() {
                    public void run() {
                        onCallError(error);
                    }
                });
            }

            public void handleCallHoldStateChanged(final boolean onHold) {
                mHandler.post(new Runnable() {
                    public void run() {
                        onHoldStateChanged(onHold);
                    }
                });
            }
        };

        /**
         * Call timer
         */
        private final Runnable mTimerTask = new Runnable() {
            public void run() {
                // The task reschedules itself only while the call is CONNECTED or HELD. For
                // example, connecting at 10000 gives a tick at about 11000 that reports 1000, and
                // the chain stops after a release.
                if (mState == CallState.CONNECTED || mState == CallState.HELD) {
                    IIpCallEventListener listener = mEventListener;
                    if (listener != null) {
                        listener.handleTimerEvent(SystemClock.elapsedRealtime() - mStartTime);
                    }
                    mHandler.postDelayed(this, TIMER_INTERVAL);
                }
            }
        };

        /**
         * Set up a new call
         */
        void prepare(String contact, String displayName, boolean isIncoming, boolean isVideo, String sessionId) {
            // prepare leaves mRejectIncomingCalls, mEventListener and mStartTime untouched.
            mContact = contact;
            mContactDisplayName = displayName;
            mIsIncoming = isIncoming;
            mIsVideo = isVideo;
            mSessionId = sessionId;
            mSession = null;
            mState = CallState.IDLE;
        }

        String getContact() {
            return mContact;
        }

        String getContactDisplayName() {
            return mContactDisplayName;
        }

        String getSessionId() {
            return mSessionId;
        }

        boolean isRejectingIncomingCalls() {
            return mRejectIncomingCalls;
        }

        /**
         * Incoming call starts ringing; the core session is looked up
         */
        void startRinging() {
            mState = CallState.RINGING;
            mAudioManager.playRingingTone();
            // Incoming ringing is broadcast with the outgoing flag false.
            broadcastIpCallState(IP_CALL_STATE_RINGING, mContact, false);
            // The id is captured so that a task that runs after another call was prepared sees a
            // different mSessionId and does nothing.
            final String sessionId = mSessionId;
            runWithApi(new ApiTask() {
                public void run() throws ClientApiException, RemoteException {
                    // The task does nothing if the call changed or was released before the API
                    // connected.
                    if (!sessionId.equals(mSessionId) || mState == CallState.IDLE) {
                        return;
                    }
                    IIPCallSession session = mApi.getIPCallSession(sessionId);
                    if (session == null) {
                        // The call is already gone
                        onCallTerminated();
                        return;
                    }
                    mSession = session;
                    session.addSessionListener(mSessionListener);
                }

                public void fail() {
                    if (sessionId.equals(mSessionId)) {
                        // An API failure ends the ringing call through onCallError(0), which
                        // reports handleCallFailed.
                        onCallError(0);
                    }
                }
            });
        }

        @Override
        public void initiateCall() {
            Log.d(DTAG, "initiateCall");
            startOutgoingCall(null, null);
        }

        @Override
        public void initiateVideoCall(VideoRenderer renderer, LiveVideoPlayer player) {
            Log.d(DTAG, "initiateVideoCall");
            startOutgoingCall(renderer, player);
        }

        /**
         * Start an outgoing call, with video when the renderer and player are given
         */
        private void startOutgoingCall(final VideoRenderer renderer, final LiveVideoPlayer player) {
            // Only an idle, prepared outgoing call with a contact can start; calls on a ringing or
            // incoming call are logged and ignored.
            if (mState != CallState.IDLE || mContact == null || mIsIncoming) {
                Log.d(DTAG, "startOutgoingCall - NOT POSSIBLE IN STATE " + mState);
                return;
            }
            // Video if either a renderer or a player is given; initiateCall passes neither.
            mIsVideo = renderer != null || player != null;
            mState = CallState.ALERTING;
            mStartTime = 0;
            mAudioManager.playAlertingTone();
            // While alerting, the outgoing call is broadcast as RINGING with the outgoing flag
            // true.
            broadcastIpCallState(IP_CALL_STATE_RINGING, mContact, true);
            final String contact = mContact;
            runWithApi(new ApiTask() {
                public void run() throws ClientApiException, RemoteException {
                    // Skips the call if it was ended, or another one prepared, before the API
                    // connected.
                    if (mState != CallState.ALERTING || !contact.equals(mContact)) {
                        return;
                    }
                    // Streaming is only set up here, once the API is connected, so nothing streams
                    // while the task waits in the queue.
                    INativeAudioPlayer audioPlayer = mAudioManager.initializeAudioStreaming();
                    IIPCallSession session = mApi.initiateCall(contact, audioPlayer, player, renderer);
                    if (session == null) {
                        // Throwing routes through runTask to fail, which ends the call with
                        // onCallError(0).
                        throw new ClientApiException("No session");
                    }
                    mSession = session;
                    // The core gives the id only now; until then mSessionId of an outgoing call is
                    // null.
                    mSessionId = session.getSessionID();
                    session.addSessionListener(mSessionListener);
                }

                public void fail() {
                    if (contact.equals(mContact) && mState == CallState.ALERTING) {
                        onCallError(0);
                    }
                }
            });
        }

        @Override
        public void answerCall() {
            Log.d(DTAG, "answerCall");
            acceptIncomingCall(null, null);
        }

        @Override
        public void answerVideoCall(VideoRenderer renderer, LiveVideoPlayer player) {
            Log.d(DTAG, "answerVideoCall");
            acceptIncomingCall(renderer, player);
        }

        /**
         * Accept the ringing call, with video when the renderer and player are given
         */
        private void acceptIncomingCall(final VideoRenderer renderer, final LiveVideoPlayer player) {
            // Only a RINGING call can be answered; a second answer finds ANSWERING and is ignored.
            if (mState != CallState.RINGING) {
                Log.d(DTAG, "acceptIncomingCall - NOT RINGING");
                return;
            }
            // The ringing tone stops at once, before the API task runs.
            mState = CallState.ANSWERING;
            mAudioManager.stopRingingTone();
            final String sessionId = mSessionId;
            runWithApi(new ApiTask() {
                public void run() throws ClientApiException, RemoteException {
                    if (mState != CallState.ANSWERING || !sessionId.equals(mSessionId)) {
                        return;
                    }
                    // If the lookup queued by startRinging has not set mSession, the session is
                    // looked up and listened to here; a missing session ends the call as
                    // terminated.
                    if (mSession == null) {
                        mSession = mApi.getIPCallSession(sessionId);
                        if (mSession == null) {
                            onCallTerminated();
                            return;
                        }
                        mSession.addSessionListener(mSessionListener);
                    }
                    INativeAudioPlayer audioPlayer = mAudioManager.initializeAudioStreaming();
                    // The audio and, for video, the video player and renderer are set on the
                    // session before it is accepted.
                    mSession.setMediaRenderer(audioPlayer);
                    boolean video = renderer != null || player != null;
                    if (video) {
                        mSession.setVideoPlayer(player);
                        mSession.setVideoRenderer(renderer);
                    }
                    // Accepting does not connect the call yet; the core's handleSessionStarted
                    // then runs onCallStarted from ANSWERING.
                    mSession.acceptSession(video);
                }

                public void fail() {
                    if (sessionId.equals(mSessionId)) {
                        onCallError(0);
                    }
                }
            });
        }

        @Override
        public void rejectCall() {
            Log.d(DTAG, "rejectCall");
            if (mState != CallState.RINGING) {
                Log.d(DTAG, "rejectCall - NOT RINGING");
                return;
            }
            // Captured before releaseCall below clears mSession and the state.
            final IIPCallSession session = mSession;
            final String sessionId = mSessionId;
            runWithApi(new ApiTask() {
                public void run() throws ClientApiException, RemoteException {
                    IIPCallSession toReject = session != null ? session : mApi.getIPCallSession(sessionId);
                    if (toReject != null) {
                        // The listener is removed first so events from the rejected session cannot
                        // reach a later call on this object.
                        toReject.removeSessionListener(mSessionListener);
                        toReject.rejectSession();
                    }
                }

                public void fail() {
                    // Nothing to reject
                }
            });
            // The call is released at once without waiting for the task, so the state is IDLE as
            // soon as rejectCall returns.
            releaseCall();
        }

        @Override
        public void endCall() {
            Log.d(DTAG, "endCall");
            if (mState == CallState.IDLE) {
                return;
            }
            // The cancel goes straight to the session, not through the queue; if no session is set
            // yet, a queued start or answer task finds the state no longer ALERTING or ANSWERING
            // and returns.
            final IIPCallSession session = mSession;
            if (session != null) {
                try {
                    session.removeSessionListener(mSessionListener);
                    session.cancelSession();
                } catch (Exception e) {
                    // A failed cancel is only logged; the call is still released below.
                    Log.e(DTAG, "endCall", e);
                }
            }
            releaseCall();
        }

        @Override
        public boolean isRinging() {
            return mState == CallState.RINGING;
        }

        @Override
        public boolean isAlerting() {
            return mState == CallState.ALERTING;
        }

        @Override
        public boolean isCallActive() {
            return mState != CallState.IDLE;
        }

        @Override
        public void setRejectIncomingCalls(boolean rejectIncomingCalls) {
            mRejectIncomingCalls = rejectIncomingCalls;
        }

        @Override
        public CallState getState() {
            return mState;
        }

        @Override
        public void setCallEventListener(IIpCallEventListener eventListener) {
            mEventListener = eventListener;
        }

        /**
         * The remote has answered or the accepted call is set up
         */
        private void onCallStarted() {
            Log.d(DTAG, "onCallStarted");
            // Only an alerting or answering call can become connected; repeated start events are
            // ignored.
            if (mState != CallState.ALERTING && mState != CallState.ANSWERING) {
                return;
            }
            mAudioManager.stopAlertingTone();
            mAudioManager.stopRingingTone();
            mState = CallState.CONNECTED;
            mStartTime = SystemClock.elapsedRealtime();
            broadcastIpCallState(IP_CALL_STATE_CONNECTED, mContact, !mIsIncoming);
            mNotificationManager.notifyVoipCallActive(mContact);

            IIpCallEventListener listener = mEventListener;
            if (listener != null) {
                listener.handleCallStarted();
            }
            // Removing before posting keeps a single chain of timer ticks.
            mHandler.removeCallbacks(mTimerTask);
            mHandler.postDelayed(mTimerTask, TIMER_INTERVAL);
        }

        /**
         * The call has ended (remote hang-up or cancelled before answer)
         */
        private void onCallTerminated() {
            Log.d(DTAG, "onCallTerminated");
            if (mState == CallState.IDLE) {
                return;
            }
            // The listener is read before releaseCall and told afterwards, so it sees the call
            // already IDLE.
            IIpCallEventListener listener = mEventListener;
            releaseCall();
            if (listener != null) {
                listener.handleCallTerminated();
            }
        }

        /**
         * The call could not be set up or was lost
         */
        private void onCallError(int error) {
            Log.d(DTAG, "onCallError: " + error);
            if (mState == CallState.IDLE) {
                return;
            }
            IIpCallEventListener listener = mEventListener;
            // Read before releaseCall, which sets IDLE. Only an outgoing call still alerting with
            // error 102 counts as declined; the same error on an incoming call is reported as a
            // failure.
            boolean isDeclined = error == ERROR_DECLINED && !mIsIncoming && mState == CallState.ALERTING;
            releaseCall();
            if (isDeclined) {
                // The remote is busy or declined
                mAudioManager.playBusyTone();
                // The busy tone stops BUSY_TONE_DURATION (3000 ms) later through the main handler.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        mAudioManager.stopBusyTone();
                    }
                }, BUSY_TONE_DURATION);
                if (listener != null) {
                    listener.handleCallRejected();
                }
            } else if (listener != null) {
                listener.handleCallFailed();
            }
        }

        /**
         * The remote put the call on hold or took it back
         */
        private void onHoldStateChanged(boolean onHold) {
            Log.d(DTAG, "onHoldStateChanged: " + onHold);
            // Hold events outside CONNECTED and HELD are ignored, so they cannot change a call
            // that is still being set up.
            if (mState != CallState.CONNECTED && mState != CallState.HELD) {
                return;
            }
            mState = onHold ? CallState.HELD : CallState.CONNECTED;
            if (onHold) {
                // On hold the audio stream is paused and the notification changes to on-hold;
                // taking the call back resumes both.
                mAudioManager.pauseAudioStreaming();
                mNotificationManager.notifyVoipCallOnHold(mContact);
            } else {
                mAudioManager.resumeAudioStreaming();
                mNotificationManager.notifyVoipCallActive(mContact);
            }
            IIpCallEventListener listener = mEventListener;
            if (listener != null) {
                listener.handleCallHoldStateChange(onHold);
            }
        }

        /**
         * The core service went away during the call
         */
        void onSessionLost() {
            if (mState != CallState.IDLE) {
                // Error 0 is never the declined code, so the listener gets handleCallFailed.
                onCallError(0);
            }
        }

        /**
         * Release the call: tones, audio streaming, notification and state
         */
        private void releaseCall() {
            Log.d(DTAG, "releaseCall");
            // The direction is read before the state is reset, for the IDLE broadcast.
            boolean wasOutgoing = !mIsIncoming;
            // Stopping the timer first means no tick runs for a call that is ending.
            mHandler.removeCallbacks(mTimerTask);
            mAudioManager.stopRingingTone();
            mAudioManager.stopAlertingTone();
            mAudioManager.uninitializeAudioStreaming();
            mNotificationManager.cancelVoipCallActive(mContact);
            // The state is IDLE before the broadcast, so receivers and listeners never see a
            // released call as active.
            mState = CallState.IDLE;
            mSession = null;
            broadcastIpCallState(IP_CALL_STATE_IDLE, mContact, wasOutgoing);
            // The service stays while the call screen is bound
            stopSelf();
        }
    }
}
