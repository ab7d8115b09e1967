/*
 * Runs a live video call screen on top of a bound call service: the camera preview sends the own
 * image to the remote, and a renderer draws the remote video into the big view. onActivityCreated
 * binds the service, and onServiceConnected takes the call object and audio manager, registers the
 * event listener and maps the call state to fragment events. Call events are posted to the UI
 * thread, where they update the status text, show or hide the video views, write at most one
 * native call log row and close the screen after a delay. The instance is retained, so the bound
 * call, camera manager, player and renderer outlive activity re-creation, and a re-created
 * activity only replays the state.
 */
package fi.dormeza.rcshub.ipcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.core.ims.protocol.rtp.format.video.Orientation;
import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoSurfaceView;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.videoshare_new.VideoShareCameraManager;
import fi.dormeza.rcshub.videoshare_new.VideoShareCameraPreview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Live video call implementation of the fragment abstraction: an IP call with the own camera
 * image in the small view and the remote video in the big view.
 */
public class IpVideoCallFragment extends IpCallFragment {

    /**
     * Defines the instance debug tag
     */
    private static final String DTAG = "IpVideoCallFragment";

    /**
     * Defines the bundle key storing the call connected status
     */
    private static final String KEY_IS_CALL_STARTED = "isCallStarted";

    /**
     * Start action of an incoming video call
     */
    private static final String ACTION_INCOMING_VIDEO_CALL = "actionIncomingIpVideoCall";

    /**
     * Defines the current IP call instance.
     */
    private IIpCall mIpCall = null;

    /**
     * Defines the audio manager component instance.
     */
    private IIpCallVoipAudioManager mAudioManager = null;

    /**
     * Defines the call service binding status
     */
    private boolean mIsServiceBound = false;

    /**
     * Defines the call connected status
     */
    private boolean mIsCallConnected = false;

    /**
     * Defines the call on hold status
     */
    private boolean mIsCallOnHold = false;

    /**
     * Defines the current dialog instance displayed by this fragment.
     */
    private AlertDialog mErrorDialog = null;

    /**
     * Defines the call duration in seconds
     */
    private int mCallDuration = 0;

    /**
     * Defines the call start time
     */
    private long mStartTime = 0L;

    /** Defines whether the current session is incoming */
    private boolean mIncomingCall = false;

    /** Defines whether the current session is added into Android's call log */
    private boolean mAddedToLogs = false;

    /** Camera of the own video */
    private VideoShareCameraManager mCameraManager = null;

    /** Own video sent to the remote */
    private LiveVideoPlayer mVideoPlayer = null;

    /** Remote video */
    private VideoRenderer mVideoRenderer = null;

    /** Size of the remote video */
    private int mIncomingVideoWidth = 0;

    private int mIncomingVideoHeight = 0;

    /** Is the own camera image shown */
    private boolean mIsPreviewActive = false;

    /**
     * Returns a new instance of the live video call fragment.
     *
     * @param contactNumber The phone number of the contact
     * @param contactDisplayName The display name of the contact
     */
    /* package */
    static IpCallFragment newInstance(String contactNumber, String contactDisplayName) {
        // The contact values travel in the fragment arguments, which the framework keeps across
        // re-creation, under the plain string keys used here.
        IpVideoCallFragment fragment = new IpVideoCallFragment();

        Bundle args = new Bundle();
        args.putString("contactNumber", contactNumber);
        args.putString("contactDisplayName", contactDisplayName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mandatory constructor.
     */
    public IpVideoCallFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The call objects survive activity re-creation
        setRetainInstance(true);

        // Created once per retained instance, so they are not rebuilt when the activity is; the
        // resize listener registered here is removed again in onDestroy.
        mCameraManager = new VideoShareCameraManager(mContext);
        mVideoPlayer = new LiveVideoPlayer();
        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setVideoResizeListener(mResizeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        // The video call controls go into the video call menu
        return inflater.inflate(R.layout.ip_video_call_ui_controls, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(DTAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Restores the connected flag so timer ticks keep updating the status text after
        // re-creation.
        if (savedInstanceState != null) {
            mIsCallConnected = savedInstanceState.getBoolean(KEY_IS_CALL_STARTED);
        }

        // The small preview is drawn over the remote video
        final VideoShareCameraPreview smallPreview = (VideoShareCameraPreview) findViewById(R.id.ipCallUiSmallPreview);
        // A media overlay surface must be flagged before it is attached to the window to be drawn
        // above the incoming video surface.
        smallPreview.setZOrderMediaOverlay(true);

        setupButtons();

        // mIsServiceBound is already true when the retained fragment was bound for an earlier
        // activity, so the events are replayed in the order a fresh call would produce them:
        // INITIALIZED, then STARTING, then STARTED. With no connection yet, getState reports
        // INITIALIZING and only INITIALIZED is sent.
        if (mIsServiceBound) {
            // Retained fragment on a new activity: replay the state
            notifyEvent(FragmentEvent.INITIALIZED, true);
            if (State.PENDING == getState()) {
                notifyEvent(FragmentEvent.STARTING, true);
            } else if (State.STARTED == getState()) {
                notifyEvent(FragmentEvent.STARTING, true);
                notifyEvent(FragmentEvent.STARTED, true);
            } else if (State.STOPPED == getState()) {
                notifyEvent(FragmentEvent.STOPPED);
            }
        } else {
            // The call object arrives later in mConnection.onServiceConnected; until then mIpCall
            // is null and most getters report false.
            doBindService();
        }
    }

    @Override
    public void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();

        // mIpCall is null before the service connects; onServiceConnected then does the same
        // status and video updates itself.
        if (mIpCall != null) {
            updateCallStatusTextByCallState(mIpCall.getState());
            if (mIpCall.isCallActive()) {
                showVideoViews();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(DTAG, "onPause");
        super.onPause();
        // The camera is given back while the screen is not shown
        stopPreview();
        // Leaves the renderer without a view while paused; showVideoViews gives it the surface
        // again on resume when the call is active.
        mVideoRenderer.setVideoSurface(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(DTAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Only the connected flag is saved; the rest of the state is read back from the call
        // object.
        outState.putBoolean(KEY_IS_CALL_STARTED, mIsCallConnected);
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();

        stopPreview();
        mVideoRenderer.setVideoSurface(null);
        mVideoRenderer.setVideoResizeListener(null);

        // An active call keeps its audio when the screen goes, so audio is stopped only when no
        // call is active.
        boolean isCallActive = mIpCall != null && mIpCall.isCallActive();
        if (!isCallActive && mAudioManager != null) {
            mAudioManager.stopAllAudio();
        }
        if (mIpCall != null) {
            // Lets the call object accept incoming calls again after stopAfter told it to reject
            // them.
            mIpCall.setRejectIncomingCalls(false);
        }
        if (mErrorDialog != null) {
            // The dismiss listener is cleared first because cancel triggers dismiss, which would
            // otherwise run stopAfter on a fragment being destroyed.
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.cancel();
        }
        // Unbinding last also detaches the event listener from the call object.
        doUnbindService();
    }

    /**
     * Accepts the incoming video call
     */
    @Override
    public void accept() {
        Log.d(DTAG, "accept");
        setCallStatusText(getResources().getString(R.string.video_share_connecting));

        // The listener is set before answering so no event of the answer is missed; if the call
        // has stopped ringing, only STARTING is sent.
        if (mIpCall != null && mIpCall.isRinging()) {
            mIpCall.setCallEventListener(mEventListener);
            mIpCall.answerVideoCall(mVideoRenderer, mVideoPlayer);
            showVideoViews();
        }
        notifyEvent(FragmentEvent.STARTING);
    }

    /**
     * Rejects the incoming video call
     */
    @Override
    public void reject() {
        Log.d(DTAG, "reject");
        setCallStatusText(getResources().getString(R.string.voip_status_call_ended));

        if (mIpCall != null) {
            // A rejected call is logged as incoming or outgoing, never as missed, with whatever
            // duration was counted so far, usually 0.
            mIpCall.rejectCall();
        }
        // mAddedToLogs keeps reject, end and the call listener from writing more than one row for
        // the same call.
        if (!mAddedToLogs) {
            setNativeCallLogEvent(mIncomingCall ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
        }
        // The one second delay keeps the "call ended" text visible before the screen closes.
        stopAfter(1000);
    }

    /**
     * Ends the video call
     */
    @Override
    public void end() {
        Log.d(DTAG, "end");
        setCallStatusText(getResources().getString(R.string.voip_status_call_ended));

        // The row is written before endCall, so mAddedToLogs is already set when a termination
        // event for this call arrives.
        if (!mAddedToLogs) {
            addCallLogEventForEndedCall();
        }
        if (mIpCall != null) {
            mIpCall.endCall();
        }
        stopAfter(1000);
    }

    /**
     * Starts the outgoing video call
     */
    @Override
    public void start() {
        Log.d(DTAG, "start");
        // An outgoing call uses the fragment's own renderer and player.
        startVideo(mVideoRenderer, mVideoPlayer);
    }

    @Override
    public void startVideo(VideoRenderer videoRenderer, LiveVideoPlayer videoPlayer) {
        Log.d(DTAG, "startVideo");
        setCallStatusText(getResources().getString(R.string.voip_status_calling));

        // Without a bound call object nothing is initiated and only STARTING is sent.
        if (mIpCall != null) {
            mIpCall.setCallEventListener(mEventListener);
            mIpCall.initiateVideoCall(videoRenderer, videoPlayer);
            showVideoViews();
        }
        notifyEvent(FragmentEvent.STARTING);
    }

    @Override
    public VideoRenderer getVideoRenderer() {
        return mVideoRenderer;
    }

    @Override
    public LiveVideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }

    @Override
    public State getState() {
        // Example: null call object gives INITIALIZING; RINGING, ALERTING or ANSWERING give
        // PENDING; CONNECTED or HELD give STARTED; IDLE or any other state gives STOPPED.
        State state;
        if (mIpCall == null) {
            state = State.INITIALIZING;
        } else {
            IIpCall.CallState callState = mIpCall.getState();
            if (IIpCall.CallState.RINGING == callState
                    || IIpCall.CallState.ALERTING == callState
                    || IIpCall.CallState.ANSWERING == callState) {
                state = State.PENDING;
            } else if (IIpCall.CallState.CONNECTED == callState
                    || IIpCall.CallState.HELD == callState) {
                state = State.STARTED;
            } else {
                state = State.STOPPED;
            }
        }
        return state;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(DTAG, "onBackPressed");
        // The call screen stays while the call is active
        return mIpCall != null && mIpCall.isCallActive();
    }

    @Override
    public boolean onButtonClick(View button) {
        Log.d(DTAG, "onButtonClick");
        // Clicks are consumed only for end call and camera switch while the call is active.
        boolean isClickConsumed = false;
        // With no active call, every click tries to remove the active-call notification, and any
        // exception from that is ignored.
        if (mIpCall == null || !mIpCall.isCallActive()) {
            Log.d(DTAG, "onButtonClick - NOT READY/VIDEO CALL NOT ONGOING");
            try {
                IpCallNotificationManager notification = new IpCallNotificationManager(mContext);
                notification.cancelVoipCallActive(mContactNumber);
            } catch (Exception e) {
                // Nothing to cancel
            }
        } else if (findViewById(R.id.ipCallUiEndCallButton) == button) {
            end();
            isClickConsumed = true;
        } else if (findViewById(R.id.ipVideoCallUiSwitchCameraButton) == button
                || findViewById(R.id.ipCallUiSwitchCameraButton) == button) {
            switchCamera();
            isClickConsumed = true;
        } else {
            Log.d(DTAG, "onButtonClick - NOT INTERESTED");
        }
        return isClickConsumed;
    }

    @Override
    public boolean isAudioEnabled() {
        // Audio and video are both reported enabled exactly while the call object reports an
        // active call.
        return mIpCall != null && mIpCall.isCallActive();
    }

    @Override
    public boolean isVideoEnabled() {
        return mIpCall != null && mIpCall.isCallActive();
    }

    @Override
    public boolean isRinging() {
        // Before the service connects, ringing is inferred from the start action of the activity
        // intent.
        boolean isRinging = false;
        if (mIpCall == null) {
            Activity activity = getActivity();
            if (activity != null) {
                isRinging = ACTION_INCOMING_VIDEO_CALL.equals(activity.getIntent().getAction());
            }
        } else {
            isRinging = mIpCall.isRinging();
        }
        return isRinging;
    }

    @Override
    public boolean isCallOnHold() {
        // Reads the live call state rather than mIsCallOnHold, which only follows hold events.
        return mIpCall != null && IIpCall.CallState.HELD == mIpCall.getState();
    }

    @Override
    public boolean isCallConnected() {
        boolean isConnected = false;
        if (mIpCall != null) {
            IIpCall.CallState callState = mIpCall.getState();
            // A held call still counts as connected, matching getState which maps HELD to STARTED.
            isConnected = IIpCall.CallState.HELD == callState
                    || IIpCall.CallState.CONNECTED == callState;
        }
        return isConnected;
    }

    @Override
    public IIpCallAudioManager getAudioManager() {
        // Callers get no audio manager unless the call is active.
        return isAudioEnabled() ? mAudioManager : null;
    }

    @Override
    public void onSpeakerStatusChanged(boolean isSpeakerOn) {
        // The speaker follows the user's choice
    }

    /**
     * Size of the remote video changed
     */
    private final VideoRenderer.IVideoResizeListener mResizeListener = new VideoRenderer.IVideoResizeListener() {
        public void handleVideoResized(final int width, final int height) {
            // The size is stored before posting, so showVideoViews reuses the reported size
            // instead of the codec size when the views are shown again.
            mIncomingVideoWidth = width;
            mIncomingVideoHeight = height;
            runOnUiThread(new Runnable() {
                public void run() {
                    VideoSurfaceView view = (VideoSurfaceView) findViewById(R.id.ipCallUiIncomingVideoView);
                    // The view is absent while no activity is attached, so the update is skipped
                    // then.
                    if (view != null) {
                        view.setAspectRatio(mIncomingVideoWidth, mIncomingVideoHeight);
                    }
                }
            });
        }
    };

    /**
     * Handle the IP call events
     */
    private IIpCallEventListener mEventListener = new IIpCallEventListener() {

        @Override
        public void handleCallStarted() {
            Log.d(DTAG, "mEventListener.handleCallStarted");
            // All UI and state work runs on the UI thread; the speakerphone is switched on before
            // STARTED is sent.
            runOnUiThread(new Runnable() {
                public void run() {
                    mIsCallConnected = true;
                    // Video calls are held away from the ear
                    if (mAudioManager != null) {
                        mAudioManager.setSpeakerphoneOnBySystem(true);
                    }
                    showVideoViews();
                    notifyEvent(FragmentEvent.STARTED);
                }
            });
        }

        @Override
        public void handleCallTerminated() {
            Log.d(DTAG, "mEventListener.handleCallTerminated");
            // Cleared at once, so timer runnables still queued find the call not connected and
            // leave the "call ended" text alone.
            mIsCallConnected = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    setCallStatusText(getResources().getString(R.string.voip_status_call_ended));
                    hideVideoViews();
                    if (!mAddedToLogs) {
                        addCallLogEventForEndedCall();
                    }
                    stopAfter(1000);
                }
            });
        }

        @Override
        public void handleCallRejected() {
            Log.d(DTAG, "mEventListener.handleCallRejected");
            // The log row is written right away on the calling thread, while the busy text is kept
            // for five seconds before the screen closes.
            mIsCallConnected = false;
            if (!mAddedToLogs) {
                setNativeCallLogEvent(mIncomingCall ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    setCallStatusText(getResources().getString(R.string.voip_status_user_busy));
                    hideVideoViews();
                    stopAfter(5000);
                }
            });
        }

        @Override
        public void handleCallFailed() {
            Log.d(DTAG, "mEventListener.handleCallFailed");
            // Captured before the flag is cleared so the dialog title tells the two cases apart: a
            // failure after CONNECTED gives the disconnected title, a failure while calling gives
            // the creation failed title.
            final boolean wasCallConnected = mIsCallConnected;
            mIsCallConnected = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    setCallStatusText(getResources().getString(R.string.voip_status_call_ended));
                    hideVideoViews();

                    String title;
                    if (wasCallConnected) {
                        title = getResources().getString(R.string.voip_dlg_call_disconnected_title);
                    } else {
                        title = getResources().getString(R.string.voip_dlg_call_creation_failed_title);
                    }
                    if (mIpCall != null) {
                        // The call object stops reporting events and rejects new incoming calls;
                        // the error dialog then decides when the screen closes.
                        mIpCall.setCallEventListener(null);
                        mIpCall.setRejectIncomingCalls(true);
                    }
                    if (!mAddedToLogs) {
                        setNativeCallLogEvent(mIncomingCall ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
                    }
                    showCreateCsCallDialog(title);
                }
            });
        }

        @Override
        public void handleCallHoldStateChange(final boolean isOnHold) {
            Log.d(DTAG, "mEventListener.handleCallHoldStateChange: " + isOnHold);
            // While on hold, timer ticks are ignored; when the hold ends the status text is not
            // reset here, and the next timer tick overwrites the hold text.
            mIsCallOnHold = isOnHold;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mIsCallOnHold) {
                        setCallStatusText(getResources().getString(R.string.label_ipcallui_call_status_on_hold));
                    }
                    if (mFragmentListener != null) {
                        mFragmentListener.onFragmentStatusChanged(IpVideoCallFragment.this);
                    }
                }
            });
        }

        @Override
        public void handleTimerEvent(final long milliseconds) {
            if (!mIsCallOnHold) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mIsCallConnected) {
                            // The elapsed milliseconds are formatted as a time in UTC so no time
                            // zone offset is added. Example: 125000 ms gives "02:05" and
                            // mCallDuration 125; 3725000 ms is at least 3600000, so the format
                            // with hours gives "1:02:05".
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    milliseconds < 3600000 ? "mm:ss" : "H:mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            setCallStatusText(sdf.format(new Date(milliseconds)));
                            // Whole seconds; a value above 0 is what marks an ended incoming call
                            // as answered rather than missed in the call log.
                            mCallDuration = (int) (milliseconds / 1000);
                        }
                    }
                });
            }
        }
    };

    /**
     * Service listener
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(DTAG, "mConnection.onServiceConnected");
            // A connection that arrives after the fragment lost its activity is released at once.
            if (getActivity() == null) {
                Log.d(DTAG, "mConnection.onServiceConnected - EVENT FOR DESTROYED FRAGMENT");
                doUnbindService();
                return;
            }
            IpCallService.IpCallServiceBinder binder = (IpCallService.IpCallServiceBinder) service;
            mIpCall = binder.getIpCall();
            mIsServiceBound = true;
            mIpCall.setCallEventListener(mEventListener);
            mAudioManager = binder.getAudioManager();

            // Run again because the end call button depends on the call object, which now exists.
            setupButtons();

            IIpCall.CallState callState = mIpCall.getState();
            String startAction = getActivity().getIntent().getAction();
            // The call state decides direction and start time: RINGING marks an incoming call,
            // ALERTING an outgoing one; for other states mStartTime stays 0 and the log row later
            // uses the current time.
            if (IIpCall.CallState.IDLE == callState) {
                notifyEvent(FragmentEvent.INITIALIZED);
                // An idle call with an incoming start action is already gone
                if (ACTION_INCOMING_VIDEO_CALL.equals(startAction)) {
                    // An incoming start action with an idle call means the call ended before the
                    // screen came up, so the screen closes immediately.
                    stopAfter(0);
                }
            } else if (IIpCall.CallState.RINGING == callState) {
                mIncomingCall = true;
                mStartTime = System.currentTimeMillis();
                notifyEvent(FragmentEvent.INITIALIZED);
                // An incoming live video call is accepted automatically
                if (ACTION_INCOMING_VIDEO_CALL.equals(startAction)) {
                    // accept answers only while ringing and always sends STARTING.
                    accept();
                }
            } else if (IIpCall.CallState.ALERTING == callState) {
                mIncomingCall = false;
                mStartTime = System.currentTimeMillis();
                notifyEvent(FragmentEvent.INITIALIZED, true);
            } else if (IIpCall.CallState.CONNECTED == callState) {
                // Restores the connected flag so timer ticks update the status text.
                mIsCallConnected = true;
                notifyEvent(FragmentEvent.INITIALIZED, true);
            } else if (IIpCall.CallState.HELD == callState) {
                // Lets the timer handler skip ticks while the call is held.
                mIsCallOnHold = true;
                notifyEvent(FragmentEvent.INITIALIZED, true);
            } else {
                notifyEvent(FragmentEvent.INITIALIZED, true);
            }
            if (mIpCall.isCallActive()) {
                showVideoViews();
            }
            // CONNECTED and IDLE leave the text unchanged; for a connected call the timer ticks
            // supply it.
            updateCallStatusTextByCallState(callState);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(DTAG, "mConnection.onServiceDisconnected");
            // Losing the service ends the screen immediately.
            mIsServiceBound = false;
            stopAfter(0);
        }
    };

    /**
     * Bind to the call service
     */
    private void doBindService() {
        Log.d(DTAG, "doBindService");
        // The flag is true as soon as binding is requested, before the connection arrives, so a
        // re-created activity takes the replay branch in onActivityCreated.
        mIsServiceBound = mContext.bindService(new Intent(mContext, IpCallService.class),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind from the call service
     */
    private void doUnbindService() {
        Log.d(DTAG, "doUnbindService");
        // Events stop before unbinding; unbinding is done only when bound, because unbinding an
        // unknown connection throws IllegalArgumentException.
        if (mIpCall != null) {
            mIpCall.setCallEventListener(null);
        }
        if (mIsServiceBound) {
            mContext.unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    @Override
    protected void stopAfter(int milliseconds) {
        Log.d(DTAG, "stopAfter");
        super.stopAfter(milliseconds);
        // After the base handling the camera is released, and the call object stops delivering
        // events and rejects incoming calls until onFragmentStopped or onDestroy allows them
        // again.
        stopPreview();
        if (mIpCall != null) {
            mIpCall.setCallEventListener(null);
            mIpCall.setRejectIncomingCalls(true);
        }
    }

    @Override
    protected void onFragmentStopped() {
        Log.d(DTAG, "onFragmentStopped");
        // Clears the video views and audio, then lets the call object accept incoming calls once
        // more.
        hideVideoViews();
        if (mAudioManager != null) {
            mAudioManager.stopAllAudio();
        }
        if (mIpCall != null) {
            mIpCall.setRejectIncomingCalls(false);
        }
    }

    /**
     * Enables the end call button once the call is available and the camera switch when there
     * are several cameras
     */
    private void setupButtons() {
        View endCallButton = findViewById(R.id.ipCallUiEndCallButton);
        if (endCallButton != null) {
            // getState returns INITIALIZING only while mIpCall is null, so the end button turns on
            // once the service is connected.
            endCallButton.setEnabled(State.INITIALIZING != getState());
        }
        View switchCameraButton = findViewById(R.id.ipVideoCallUiSwitchCameraButton);
        if (switchCameraButton != null) {
            // Switching needs at least two cameras, for example a front and a back one.
            switchCameraButton.setEnabled(mCameraManager.getNumberOfCameras() > 1);
        }
    }

    /**
     * Show the remote video in the big view and the own camera in the small view
     */
    private void showVideoViews() {
        // Called from service, event and lifecycle paths; without an activity there are no views
        // to show.
        if (getActivity() == null) {
            return;
        }
        findViewById(R.id.ipCallUiBigVideoContainerVideoBackground).setVisibility(View.VISIBLE);
        VideoSurfaceView incomingView = (VideoSurfaceView) findViewById(R.id.ipCallUiIncomingVideoView);
        // The negotiated size is used until the remote reports another
        if (mIncomingVideoWidth == 0 || mIncomingVideoHeight == 0) {
            mIncomingVideoWidth = mVideoRenderer.getVideoCodec().getWidth();
            mIncomingVideoHeight = mVideoRenderer.getVideoCodec().getHeight();
        }
        incomingView.setAspectRatio(mIncomingVideoWidth, mIncomingVideoHeight);
        incomingView.setVisibility(View.VISIBLE);
        mVideoRenderer.setVideoSurface(incomingView);

        findViewById(R.id.ipCallUiSmallVideoContainer).setVisibility(View.VISIBLE);
        VideoShareCameraPreview preview = (VideoShareCameraPreview) findViewById(R.id.ipCallUiSmallPreview);
        preview.setVisibility(View.VISIBLE);
        // The flag keeps repeated calls from onResume, accept, handleCallStarted and
        // onServiceConnected from starting the camera again; the orientation is set before the
        // preview starts.
        if (!mIsPreviewActive) {
            mVideoPlayer.setOrientation(getOrientationAdvice());
            mCameraManager.startPreview(preview, mVideoPlayer);
            mIsPreviewActive = true;
        }
    }

    /**
     * Hide the video views
     */
    private void hideVideoViews() {
        // The camera and surface are released before the activity check, so they are freed even
        // when no views exist.
        stopPreview();
        mVideoRenderer.setVideoSurface(null);
        if (getActivity() == null) {
            return;
        }
        findViewById(R.id.ipCallUiBigVideoContainerVideoBackground).setVisibility(View.GONE);
        findViewById(R.id.ipCallUiIncomingVideoView).setVisibility(View.GONE);
        findViewById(R.id.ipCallUiSmallVideoContainer).setVisibility(View.GONE);
        findViewById(R.id.ipCallUiSmallPreview).setVisibility(View.GONE);
    }

    /**
     * Stop the own camera
     */
    private void stopPreview() {
        // Safe to call repeatedly; only a running preview is stopped.
        if (mIsPreviewActive) {
            mCameraManager.stopPreview();
            mIsPreviewActive = false;
        }
    }

    /**
     * Switch to the next camera
     */
    private void switchCamera() {
        Log.d(DTAG, "switchCamera");
        mCameraManager.switchToNextCamera();
        // The new camera can have another image rotation, so the orientation sent to the remote is
        // recomputed.
        mVideoPlayer.setOrientation(getOrientationAdvice());
    }

    /**
     * Returns the orientation advice of the camera image
     */
    private Orientation getOrientationAdvice() {
        Orientation advice = Orientation.NONE;
        // Example: a rotation of 90 gives ROTATE_90_CW, 270 gives ROTATE_90_CCW, 180 gives
        // ROTATE_180, and 0 or any other value gives NONE.
        switch (mCameraManager.getCameraImageRotation()) {
            case 90:
                advice = Orientation.ROTATE_90_CW;
                break;
            case 180:
                advice = Orientation.ROTATE_180;
                break;
            case 270:
                advice = Orientation.ROTATE_90_CCW;
                break;
            default:
                break;
        }
        return advice;
    }

    /**
     * Indicate call status to user
     */
    private void setCallStatusText(String status) {
        // Status updates made while detached are dropped.
        if (getActivity() != null) {
            TextView textView = (TextView) findViewById(R.id.ipCallUiVoipStatus);
            textView.setText(status);
        }
    }

    /**
     * Updates call status text by call state
     */
    private void updateCallStatusTextByCallState(IIpCall.CallState callState) {
        switch (callState) {
            case RINGING:
                setCallStatusText(getResources().getString(R.string.voip_status_incoming_call));
                break;
            case ALERTING:
                setCallStatusText(getResources().getString(R.string.voip_status_calling));
                break;
            case HELD:
                setCallStatusText(getResources().getString(R.string.label_ipcallui_call_status_on_hold));
                break;
            case ANSWERING:
                setCallStatusText(getResources().getString(R.string.video_share_connecting));
                break;
            default:
                break;
        }
    }

    /**
     * Call log row of an ended call: incoming with a duration, missed without, or outgoing
     */
    private void addCallLogEventForEndedCall() {
        // Example: an incoming call that counted 30 seconds is logged as incoming, one that never
        // counted a second is logged as missed, and any outgoing call is logged as outgoing
        // whatever its duration.
        if (mIncomingCall && mCallDuration > 0) {
            setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
        } else if (mIncomingCall) {
            setNativeCallLogEvent(CallLog.Calls.MISSED_TYPE);
        } else {
            setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
        }
    }

    /**
     * Set the call information into Android's native call log
     *
     * @param eventType Type of the call log event to set
     */
    private void setNativeCallLogEvent(int eventType) {
        Log.d(DTAG, "Inserting call log entry for " + mContactNumber + " eventType:" + eventType);
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, mContactNumber);
        // The date is the start time recorded when the call was seen ringing or alerting, or the
        // insert time when none was recorded; the duration is in seconds.
        values.put(CallLog.Calls.DATE, mStartTime != 0 ? mStartTime : System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, mCallDuration);
        values.put(CallLog.Calls.TYPE, eventType);
        values.put(CallLog.Calls.FEATURES, CallLog.Calls.FEATURES_VIDEO);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        // The insert needs call log write permission; if it throws, mAddedToLogs stays false.
        mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        mAddedToLogs = true;
    }

    /**
     * Displays the dialog telling that the call failed, offering a regular call when the device
     * can make one
     *
     * @param title The dialog title
     */
    private void showCreateCsCallDialog(String title) {
        Log.d(DTAG, "showCreateCsCallDialog");
        // Every way out of the dialog, including cancel and dismiss since it is cancelable, ends
        // in stopAfter(0).
        lockCurrentScreenOrientation();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The regular call offer is made only on devices with telephony support; otherwise the
        // dialog just acknowledges the failure.
        if (Utils.hasTelephonySupport()) {
            builder.setTitle(title)
                    .setMessage(getResources().getString(R.string.voip_dlg_call_make_reqular_call_descr))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.label_continue),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The regular call dials the same contact number through a tel
                                    // URI before this screen closes.
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + mContactNumber));
                                    startActivity(callIntent);
                                    stopAfter(0);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.label_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopAfter(0);
                                }
                            });
        } else {
            builder.setTitle(title)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.voip_btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    stopAfter(0);
                                }
                            });
        }
        mErrorDialog = builder.show();
        // The listener is attached after show because the builder returns the dialog only then;
        // clearing mErrorDialog keeps onDestroy from cancelling a dialog already gone.
        mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mErrorDialog = null;
                stopAfter(0);
            }
        });
    }
}
