package fi.dormeza.rcshub.ipcall;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.internal.telephony.ITelephony;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.core.ims.protocol.rtp.format.video.Orientation;
import fi.dormeza.rcshub.core.ims.service.capability.CapabilityUtils;
import fi.dormeza.rcshub.ipcall.IIpCallFragment.State;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;
import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoCodec;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoSurfaceView;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.videoshare_new.VideoShareCameraManager;
import fi.dormeza.rcshub.videoshare_new.VideoShareCameraPreview;
import fi.dormeza.rcshub.videoshare_new.VideoShareService;

import java.lang.reflect.Method;

/**
 * IpCallVideoShareFragment uses VideoShareService to handle video share
 * within IP Call controlling the related UI elements
 */
@SuppressWarnings("synthetic-access")
public class IpCallVideoShareFragment extends IpCallFragment {
    private final static String DTAG = "IpCallVideoShareFragment";

    /** Progress View */
    private View mProgressView = null;

    /** Small Progress View */
    private View mSmallProgressView = null;

    /** Live Video Toggle Button */
    private ToggleButton mLiveVideoButton = null;
    
    /** Image Share Toggle Button */
    private ToggleButton mImageShareButton = null;

    /** Location Share Toggle Button */
    private ToggleButton mLocationShareButton = null;
    
    /** Camera Switch Button */
    private View mCameraButton = null;

    /** Video Share Camera Manager */
    private VideoShareCameraManager mCameraManager = null;

    /** Video Share Camera Preview */
    private VideoShareCameraPreview mCameraPreview = null;

    /** Incoming Video View */
    private VideoSurfaceView mIncomingVideoView = null;

    /** IS THE IP CALL VIDEO SHARE ACTIVE */
    private static boolean mIsVideoShareActive = false;
    
    /** Error Dialog */
    private AlertDialog mErrorDialog = null;

    /** Confirmation Dialog */
    private AlertDialog mConfirmationDialog = null;

    /** VIDEO SHARE SERVICE IS BOUND */
    private boolean mIsServiceBound = false;

    /** INCOMING VIDEO WIDTH RECEIVED FROM THE REMOTE */
    private int mIncomingVideoWidth = 0;

    /** INCOMING VIDEO HEIGHT RECEIVED FROM THE REMOTE */
    private int mIncomingVideoHeight = 0;

    /** &lt;VIDEO SHARE TYPE> ENUM */
    private enum VideoShareType {
        /**
         * INCOMING or OUTGOING selects the progress and error texts. UNI gives the big area to
         * that share alone; BI puts the outgoing preview in the small view.
         */
        INCOMING_UNI,
        OUTGOING_UNI,
        INCOMING_BI,
        OUTGOING_BI
    }
      
    /** IS ORIENTATION CHANGE SUPPORTED DURING THE SHARE SESSION */
    private boolean mIsOrientationChangeSupported = true;
    
    /** IP Call Audio Manager */
    private IIpCallAudioManager mAudioManager = null;
    
    /** Was Speaker On? */
    private boolean mWasSpeakerOn = false;
    
    /** Video Share Capability Resolver */
    private VideoShareCapabilityResolver mVsCapabilityResolver = null;
  
    /** Communication handler to the Video Share Service */
    private VideoShareService mShareService = null;
    
    /**
     * VIDEO SHARE SERVICE CONNECTION
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(DTAG, "mConnection.onServiceConnected");
            
            // The binding can complete after the fragment has lost its activity. Returning here
            // leaves mShareService null and mIsServiceBound false, so onActivityCreated would bind
            // again.
            if (getActivity() == null) {
                // ORPHANED EVENT
                Log.d(DTAG, "mConnection.onServiceConnected - EVENT FOR DESTROYED FRAGMENT");
                mContext.unbindService(mConnection);
                return;
            }
            // got the VideoShareService
            VideoShareService.VideoShareServiceBinder binder = (VideoShareService.VideoShareServiceBinder) service;
            mShareService = binder.getService();
            // This flag, not the bindService call, decides whether onActivityCreated binds again
            // and whether doUnbindService unbinds.
            mIsServiceBound = true;

            // REMOVE PAUSED SHARE NOTIFICATION
            mShareService.removePausedNotification();

            // RESUME SHARE
            if (mShareService.isShareOngoing()) {
                // Views and listeners are attached again before INITIALIZED is sent. The boolean
                // tells the listener whether a share was already running.
                resumeVideoShare();
                notifyEvent(FragmentEvent.INITIALIZED, true);
            } else {
                notifyEvent(FragmentEvent.INITIALIZED, false);
            }
            
            // UPDATE TOGGLE BUTTONS
            updateToggleButtons();            
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(DTAG, "mConnection.onServiceDisconnected");
            // Losing the service stops the fragment at once, without the 1000 ms wait used
            // elsewhere.
            stopAfter(0);
        }
    };
    
    /**
     * OUTGOING VIDEO SHARE EVENT LISTENER
     */
    private VideoShareService.IShareEventListener mOutgoingEventListener = new VideoShareService.IShareEventListener() {
        
        public void handleSessionStarted(boolean shouldChangeOrientations) {
            Log.d(DTAG, "mOutgoingEventListener.handleSessionStarted");
            // The flag is stored on the calling thread before posting. The posted runnable and the
            // later dialog handlers then read the value this session reported.
            mIsOrientationChangeSupported = shouldChangeOrientations;
            
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                // When the session cannot follow rotation, the screen is locked to the landscape
                // variant nearest the current one. Reverse portrait and reverse landscape both
                // lock to reverse landscape. Every other orientation, plain portrait included,
                // locks to landscape.
                public void run() {
                    // UNLOCK SCREEN ORIENTATION OR LOCK TO CURRENT ORIENTATION 
                    if (!mIsOrientationChangeSupported) {
                        // FIND CURRENT ORIENTATION
                        int currentOrientation = Utils.getScreenOrientation(getActivity());
                        // LOCK TO REVERSE LANDSCAPE IF CURRENT ORIENTATION IS A REVERSE ONE, OTHERWISE TO LANDSCAPE
                        if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == currentOrientation ||
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == currentOrientation) {
                            // LOCK ORIENTATION TO REVERSE LANDSCAPE
                            lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            
                        } else {
                            // CURRENT ORIENTATION IS NOT A REVERSE ONE, LOCK IN LANDSCAPE
                            lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }                        
                    }
                    
                    // UPDATE THE TOGGLE BUTTON
                    updateToggleButtons();

                    // HIDE PROGRESS VIEW
                    hideBigProgressView();
                    // The big preview replaces the small one only when no incoming share is
                    // running or waiting. Otherwise the incoming video keeps the big area and the
                    // preview stays small.
                    hideSmallProgressView();

                    // SWITCH TO THE BIG PREVIEW IF NO INCOMING SHARE IS ONGOING OR WAITING
                    if (!mShareService.isIncomingShareOngoing() && !mShareService.isIncomingShareWaiting()) {
                        // hide the small preview
                        hideSmallOutgoingVideoView();
                        
                        // show the big preview
                        setupBigOutgoingVideoView();
                    }
                    
                    // NOTIFY THE LISTENER, THAT THE VIDEO SHARE HAS BEEN STARTED
                    notifyEvent(FragmentEvent.STARTED);
                }
            });
        }

        // The fragment is stopped only if no incoming share is running or waiting, because the
        // incoming leg still uses the views. The 1000 ms wait leaves the toast on screen before
        // the stop.
        public void handleSessionAborted() {
            Log.d(DTAG, "mOutgoingEventListener.handleSessionAborted");

            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // VIDEO SHARE CANCELLED
                    Toast.makeText(mContext,
                            R.string.error_label_outgoing_video_share_cancelled, Toast.LENGTH_LONG).show();
                    
                    // RELEASE MY SPEAKER PREFERENCE
                    if (getAudioManager() != null) {
                        // This restores the speaker state read at activity creation, or the one
                        // last reported by onSpeakerStatusChanged.
                        getAudioManager().setSpeakerphoneOnBySystem(mWasSpeakerOn);
                    }

                    // UPDATE THE TOGGLE BUTTON
                    updateToggleButtons();

                    // HIDE ALL RELATED UI ELEMENTS
                    hideSmallOutgoingVideoView();

                    // FINISH
                    if (!mShareService.isIncomingShareOngoing() &&
                            !mShareService.isIncomingShareWaiting()) {
                        // STOP AFTER WAIT
                        stopAfter(1000);
                    }                        
                }
            });
        }

        public void handleSessionTerminatedByRemote() {
            Log.d(DTAG, "mOutgoingEventListener.handleSessionTerminatedByRemote");
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // TELL THE USER THAT THE LIVE VIDEO SHARE HAS BEEN STOPPED
                    Toast.makeText(mContext,
                            R.string.error_label_outgoing_video_share_cancelled, Toast.LENGTH_LONG).show();

                    // RELEASE MY SPEAKER PREFERENCE
                    if (getAudioManager() != null) {
                        getAudioManager().setSpeakerphoneOnBySystem(mWasSpeakerOn);
                    }
                    
                    // UPDATE THE TOGGLE BUTTON
                    updateToggleButtons();

                    // HIDE VIDEO VIEWS AND PROGRESS VIEW
                    hideSmallOutgoingVideoView();
                   
                    // FINISH
                    if (!mShareService.isIncomingShareOngoing() &&
                            !mShareService.isIncomingShareWaiting()) {
                        // STOP AFTER WAIT
                        stopAfter(1000);
                    }
                }
            });
        }

        public void handleSharingError(int error) {
            Log.d(DTAG, "mOutgoingEventListener.handleSharingError");
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                // The speaker state is restored for every error code, including the ones that only
                // show a dialog.
                public void run() {
                    // UPDATE UI ELEMENTS
                    updateToggleButtons();            
                    
                    // RELEASE MY SPEAKER PREFERENCE
                    if (getAudioManager() != null) {
                        getAudioManager().setSpeakerphoneOnBySystem(mWasSpeakerOn);
                    }                    
                    
                    // INFORM THE USER ABOUT THE APPEARED PROBLEM
                    switch (error) {
                        // Only the two codes below hide the preview and may stop the fragment. Any
                        // other code leaves the views as they are and shows the error dialog,
                        // whose dismiss handler decides what comes next.
                        case 102:
                            // VIDEO SHARE DECLINED
                            Toast.makeText(mContext,
                                    R.string.live_video_share_declined_notification, Toast.LENGTH_LONG).show();
                            
                            // HIDE UI ELEMENTS
                            hideSmallOutgoingVideoView();
                            if (!mShareService.isIncomingShareOngoing() &&
                                    !mShareService.isIncomingShareWaiting()) {
                                // STOP AFTER WAIT
                                stopAfter(1000);
                            }                   
                            break;

                        case 103:
                            // VIDEO SHARE CANCELLED
                            Toast.makeText(mContext,
                                    R.string.error_label_outgoing_video_share_cancelled, Toast.LENGTH_LONG).show();

                            // HIDE UI ELEMENTS
                            hideSmallOutgoingVideoView();
                            if (!mShareService.isIncomingShareOngoing() &&
                                    !mShareService.isIncomingShareWaiting()) {
                                // STOP AFTER WAIT
                                stopAfter(1000);
                            }                   
                            break;
                            
                        default:
                            // SHOW SHARING ERROR DIALOG
                            showSharingErrorDialog(VideoShareType.OUTGOING_UNI);
                            break;
                    }
                }
            });
        }
        
        // Outgoing size changes need no UI change; only the incoming listener resizes a view.
        public void handleVideoResized(int width, int height) {
            // NOTHING'S HAPPENING HERE
        }
    };
    
    /**
     * INCOMING VIDEO SHARE EVENT LISTENER
     */
    private VideoShareService.IShareEventListener mIncomingEventListener = new VideoShareService.IShareEventListener() {

        public void handleSessionStarted(boolean shouldChangeOrientations) {
            Log.d(DTAG, "mIncomingEventListener.handleSessionStarted");
            mIsOrientationChangeSupported = shouldChangeOrientations;
            
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // UNLOCK SCREEN ORIENTATION OR LOCK TO CURRENT ORIENTATION 
                    if (!mIsOrientationChangeSupported) {
                        // FIND CURRENT ORIENTATION
                        int currentOrientation = Utils.getScreenOrientation(getActivity());
                        // LOCK TO REVERSE LANDSCAPE IF CURRENT ORIENTATION IS A REVERSE ONE, OTHERWISE TO LANDSCAPE
                        if (ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == currentOrientation ||
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == currentOrientation) {
                            // LOCK ORIENTATION TO REVERSE LANDSCAPE
                            lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            
                        } else {
                            // CURRENT ORIENTATION IS NOT A REVERSE ONE, LOCK IN LANDSCAPE
                            lockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }
                    
                    // HIDE PROGRESS VIEW
                    hideBigProgressView();

                    // UPDATE THE TOGGLE BUTTON
                    updateToggleButtons();
                    
                    // NOTIFY THE LISTENER, THAT THE VIDEO SHARE HAS BEEN STARTED
                    notifyEvent(FragmentEvent.STARTED);
                }
            });
        }

        // If the outgoing leg is still running, its preview moves into the big area the incoming
        // video used. Otherwise the fragment stops after 1000 ms.
        public void handleSessionAborted() {
            Log.d(DTAG, "mIncomingEventListener.handleSessionAborted");

            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // VIDEO SHARE CANCELLED
                    Toast.makeText(mContext,
                            R.string.error_label_incoming_video_share_cancelled, Toast.LENGTH_LONG).show();

                    // HIDE ALL RELATED UI ELEMENTS
                    hideSmallOutgoingVideoView();
                    hideBigProgressView();
                    
                    // FINISH
                    if (mShareService.isOutgoingShareOngoing()) {
                        // SHOW BIG OUTGOING VIEW
                        setupBigOutgoingVideoView();

                    } else {
                        // STOP AFTER WAIT
                        stopAfter(1000);
                    }
                }
            });
        }

        // The same follow-up as an abort applies. Only the message differs: it names the contact.
        public void handleSessionTerminatedByRemote() {
            Log.d(DTAG, "mIncomingEventListener.handleSessionTerminatedByRemote");
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // CHAT UTILS TO FETCH CONTACT NAME
                    String contactName =
                        ChatUtils.getContactNameFromNumber(mContactNumber, mContactDisplayName, mContext); 

                    // TELL THE USER THAT THE RECIPIENT STOPPED LIVE VIDEO SHARING
                    String toastText = getResources().
                        getString(R.string.live_video_recipient_stopped_sharing_notification, contactName);
                    
                    Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                    
                    // HIDE VIDEO VIEWS AND PROGRESS VIEW
                    hideSmallOutgoingVideoView();
                    hideBigProgressView();
                    
                    // FINISH
                    if (mShareService.isOutgoingShareOngoing()) {
                        // SHOW BIG OUTGOING VIEW
                        setupBigOutgoingVideoView();

                    } else {
                        // STOP AFTER WAIT
                        stopAfter(1000);
                    }
                }
            });
        }

        public void handleSharingError(int error) {
            Log.d(DTAG, "mIncomingEventListener.handleSharingError");
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // SHOW SHARING ERROR DIALOG
                    showSharingErrorDialog(VideoShareType.INCOMING_UNI);
                }
            });
        }
        
        public void handleVideoResized(int width, int height) {
            Log.d(DTAG, "mIncomingEventListener.handleVideoResized - WIDTH: " + width + " HEIGHT: " + height);
            // The size is stored so that setupIncomingVideoView prefers it over the negotiated
            // codec size when views are built again after a resume.
            mIncomingVideoWidth = width;
            mIncomingVideoHeight = height;
            
            // CHANGE VIDEO SIZE
            IpCallVideoShareFragment.this.runOnUiThread(new Runnable() {
                public void run() {
                    // This reads the fields, not the parameters, so a newer resize that arrives
                    // before this runs wins.
                    mIncomingVideoView.setAspectRatio(mIncomingVideoWidth, mIncomingVideoHeight);
                }
            });   
        }
    };

    /**
     * Creates a new IpCallVideoShareFragment
     * 
     * @param contactNumber Contact number
     * @param contactDisplayName Contact display name
     */
    /* package private */static IpCallFragment newInstance(String contactNumber, String contactDisplayName) {
        // CREATE THE VIDEO SHARE FRAGMENT
        IpCallVideoShareFragment fragment = new IpCallVideoShareFragment();

        // PASS THE PARAMETERS
        Bundle bundle = new Bundle();
        bundle.putString("contactNumber", contactNumber);
        bundle.putString("contactDisplayName", contactDisplayName);
        fragment.setArguments(bundle);
        
        // RETURN THE FRAGMENT
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);

        // RETAIN THE INSTANCE TO AVOID RECREATING THE USER INTERFACE ON SCREEN ORIENTATION CHANGE
        setRetainInstance(true);
        
        // CREATE THE CAMERA MANAGER
        mCameraManager = new VideoShareCameraManager(mContext);
 
        // START HANDLING CONTACT CAPABILITIES
        mVsCapabilityResolver = new VideoShareCapabilityResolver();
        // The receiver is registered here and unregistered in onDestroy. With the instance
        // retained, each runs once and not on every rotation. It must exist before
        // onActivityCreated, because updateToggleButtons reads it.
        mContext.registerReceiver(
                mVsCapabilityResolver, new IntentFilter("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(DTAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // GET THE PROGRESS VIEWS
        mProgressView = (RelativeLayout)findViewById(R.id.ipCallUiBigProgressView);
        mSmallProgressView = (RelativeLayout)findViewById(R.id.ipCallUiSmallProgressView);

        // GET THE TOGGLE BUTTONS
        mCameraButton = findViewById(R.id.ipCallUiSwitchCameraButton);
        mLiveVideoButton = (ToggleButton)findViewById(R.id.ipCallUiLiveVideoButton);
        mImageShareButton = (ToggleButton)findViewById(R.id.ipCallImageShareButton);
        mLocationShareButton = (ToggleButton)findViewById(R.id.ipCallLocationShareButton);

        // Z-ORDER THE PREVIEW SO THAT IT CAN BE DISPLAYED ABOVE THE LAYOUT
        final VideoShareCameraPreview smallPreview = (VideoShareCameraPreview)findViewById(R.id.ipCallUiSmallPreview);
        // Media overlay z-order places this surface above the other video surfaces in the window,
        // so the small preview shows over the big one.
        smallPreview.setZOrderMediaOverlay(true);
        
        // UPDATE THE LIVE VIDEO BUTTON
        updateToggleButtons();
        
        //RETRIEVING THE AUDIO MANAGER FROM THE PARENT ACTIVITY
        try {           
            // This is read only once, so a retained instance keeps the audio manager and speaker
            // state of the first activity. The activity must implement
            // IIpCallAudioRoutingListener. If the cast fails, the error is printed and
            // mAudioManager stays null, which every caller checks.
            if (mAudioManager == null) {
                mAudioManager = ((IpCallAudioManager.IIpCallAudioRoutingListener)getActivity()).getAudioManager();
                mWasSpeakerOn = ((IpCallAudioManager.IIpCallAudioRoutingListener)getActivity()).wasSpeakerActivated();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // CONNECT TO THE SHARE SERVICE AND NOTIFY INITIALIZATION
        if (mIsServiceBound) {
            notifyEvent(FragmentEvent.INITIALIZED, true);
            // The instance is retained, so after a rotation the binding is still in place and no
            // new onServiceConnected arrives. The events are sent again here so the new activity
            // learns the real state. STARTED is preceded by STARTING so the activity sees the same
            // sequence as on a fresh start.
            if (State.PENDING == getState()) {
                // FORCE REAL STATE NOTIFICATION FROM ACTIVITY
                notifyEvent(FragmentEvent.STARTING, true);
            
            } else if (State.STARTED == getState()) {
                // FORCE REAL STATE NOTIFICATION FROM ACTIVITY
                notifyEvent(FragmentEvent.STARTING, true);
                notifyEvent(FragmentEvent.STARTED, true);
            
            } else if (State.STOPPED == getState()) {
                // LET ACTIVITY PROCESS THE STOPPED EVENT
                notifyEvent(FragmentEvent.STOPPED);
            }
        } else {
            // BIND TO THE SHARE SERVICE
            doBindService();
        }
        
        // SET STATUS TEXT
        setVsStatusText(getResources().getString(R.string.label_ipcallui_live_video));
    }

    @Override
    public void onStart() {
        Log.d(DTAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();
        // SET SHARE ACTIVITY
        if (mShareService != null && mShareService.isShareOngoing()) {
            // The field is static so isVideoShareActive can be asked without an instance.
            mIsVideoShareActive = true;
        } else {
            mIsVideoShareActive = false;
        }
        
        // REMOVE PAUSED SHARE NOTIFICATION
        if (mShareService != null) {
            mShareService.removePausedNotification();
            if (mShareService.isShareOngoing()) {
                resumeVideoShare();
            }
        }
        
        // UPDATE THE TOGGLE BUTTONS
        updateToggleButtons();
    }

    @Override
    public void onPause() {
        Log.d(DTAG, "onPause");
        super.onPause();
        // SET SHARE ACTIVITY
        mIsVideoShareActive = false;
        // The share keeps running in the service while the fragment is paused, and the camera
        // preview is stopped. onResume or the next service connection removes the paused
        // notification again.
        if (mShareService != null && mShareService.isShareOngoing()) {
            // SHOW PAUSED NOTIFICATION
            mShareService.showPausedNotification();
        }
        
        // STOP CAMERA PREVIEW
        mCameraManager.stopPreview();
    }

    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        
        // STOP CAMERA PREVIEW
        mCameraManager.stopPreview();
        
        // CANCEL DIALOGS IF SHOWN
        if (mErrorDialog != null) {
            // The dismiss listener is removed first. Cancelling also dismisses the dialog, which
            // would otherwise run its follow-up steps (preview setup or stopAfter) while the
            // fragment is being destroyed.
            mErrorDialog.setOnDismissListener(null);
            mErrorDialog.cancel();
        }
        if (mConfirmationDialog != null) {
            mConfirmationDialog.cancel();
        }
        
        // UNSET SHARE EVENT LISTENERS
        if (mShareService != null) {
            // The listeners are cleared before unbinding so that service events no longer post
            // runnables that touch this fragment's views.
            mShareService.setIncomingEventListener(null);
            mShareService.setOutgoingEventListener(null);            
        }
        
        // RELEASE REFERENCES
        mCameraPreview = null;
        mIncomingVideoView = null;

        // STOP HANDLING CONTACT CAPABILITIES
        if (mVsCapabilityResolver != null) {
            mContext.unregisterReceiver(mVsCapabilityResolver);
            mVsCapabilityResolver = null;
        }

        // UNBIND SHARE SERVICE
        doUnbindService();
    }

    @Override 
    public void accept() {
        // If an outgoing share is running, accepting makes the session bidirectional. The outgoing
        // preview moves to the small view and the incoming video takes the big area.
        Log.d(DTAG, "accept");
        // ACCEPT THE VIDEO SHARE
        if (mShareService.isOutgoingShareOngoing()) {
            // RESUME OUTGOING SHARE
            resumeOutgoingVideoShare(VideoShareType.OUTGOING_BI);
            // START INCOMING
            startIncomingVideoShare(VideoShareType.INCOMING_BI);
        } else {
            // INCOMING VIDEO SHARE
            startIncomingVideoShare(VideoShareType.INCOMING_UNI);
        }
    }
    
    @Override 
    public void reject() {
        Log.d(DTAG, "reject");
        // REJECT AND FINISH
        mShareService.stopIncomingVideoShare();
        stopAfter(1000);
    }

    @Override
    public void end() {
        Log.d(DTAG, "end");
        // STOP VIDEO SHARE
        // The incoming leg is stopped first, so stopOutgoingVideoShare finds no incoming share
        // running and schedules the fragment stop.
        mShareService.stopIncomingVideoShare();
        stopOutgoingVideoShare();
    }

    @Override
    public void start() {
        // The service is started as well as bound, so it keeps running once this fragment unbinds.
        // This method expects the service to be bound already, as mShareService is used directly.
        Log.d(DTAG, "start");
        Intent intent = IpCallIntentApi.createOutgoingVideoShareIntent(mContactNumber, mContactDisplayName);
        intent.setClass(mContext, VideoShareService.class);
        intent.putExtra("startedByActivity", true);
        
        // START THE SERVICE
        mContext.startService(intent);
        
        // START OUTGOING VIDEO SHARE
        if (mShareService.isIncomingShareOngoing()) {
            // RESUME INCOMING
            resumeIncomingVideoShare(VideoShareType.INCOMING_BI);
            // START OUTGOING FOR BIDIRECTIONAL SHARE
            startOutgoingVideoShare(VideoShareType.OUTGOING_BI);
        } else {
            // NORMAL VIDEO SHARE
            startOutgoingVideoShare(VideoShareType.OUTGOING_UNI);
        }
    }

    @Override
    public State getState() {
        Log.d(DTAG, "getState");
        State result = State.STOPPED;
        
        // The service is asked in this order. An incoming share that is running counts as STARTED.
        // So does an outgoing share the remote has accepted. A share that is waiting in either
        // direction gives PENDING. Because the incoming check comes first, a bidirectional session
        // whose outgoing leg is not yet accepted still reports STARTED. With no bound service the
        // state is INITIALIZING, and anything else is STOPPED.
        if (mShareService == null) {
            // NOT READY
            result = State.INITIALIZING;
        
        } else if (mShareService.isIncomingShareOngoing() ||
                (mShareService.isOutgoingShareOngoing() && mShareService.isOutgoingShareAccepted())) {
            // ONLY IF THE SHARE IS BIDIRECTIONAL OR IF THE USER ACCEPTED
            result = State.STARTED;
        
        } else if (mShareService.isIncomingShareWaiting() ||
                (mShareService.isOutgoingShareOngoing() && !mShareService.isOutgoingShareAccepted())) {
            // THERE IS AN INCOMING VIDEO SHARE WAITING OR OUTGOING VIDEO SHARE WAITING FOR REMOTE TO ACCEPT
            result = State.PENDING;
        }
        
        // RETURN THE STATE
        return result;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(DTAG, "onBackPressed");
        
        boolean consumed = false;
        
        // Back is consumed only while a share runs, and then it opens the confirmation dialog
        // instead of leaving.
        if (mShareService != null && mShareService.isShareOngoing()) {
            // BACK KEY IS CONSUMED
            consumed = true;

            // BACK KEY IS PRESSED, ASK FOR USER CONFIRMATION    
            showExitConfirmationDialog();
        
        } else {
            // NOT READY
            Log.d(DTAG, "onBackPressed - NOT READY/SHARE NOT ONGOING");
        }
        
        // RETURN WHETHER CONSUMED OR NOT
        return consumed;
    }

    @Override
    public boolean onButtonClick(View v) {
        Log.d(DTAG, "onButtonClick");
        
        boolean consumed = false;
        
        // Clicks are handled only once the service is bound; until then none is consumed. End call
        // is consumed only while a circuit-switched call is active; otherwise the caller handles
        // it.
        if (mShareService != null) {
            // SHARE SERVICE IS BOUND, AND READY
            if (findViewById(R.id.ipCallUiSwitchCameraButton) == v) {
                // CAMERA SWITCH IS CLICKED
                onSwitchCameraButtonClick(v);
                consumed = true;
            
            } else if (findViewById(R.id.ipCallUiLiveVideoButton) == v) {
                // LIVE VIDEO BUTTON IS CLICKED
                onLiveVideoButtonClick(v);
                consumed = true;
                    
            } else if (findViewById(R.id.ipCallUiEndCallButton) == v) {
                // END CALL IS CLICKED, HANDLE ONLY IF A CIRCUIT SWITCHED CALL IS ACTIVE
                if (IpCallCallStateListener.getCsCallState(mContext) != TelephonyManager.CALL_STATE_IDLE) {
                    // END THE ACTIVE CS CALL
                    endCircuitSwitchedCall();
                    consumed = true;
                }
            } else {
                // NOT INTERESTED
                Log.d(DTAG, "onButtonClick - NOT INTERESTED");
                consumed = false;
            }
        } else {
            // NOT READY
            Log.d(DTAG, "onButtonClick - NOT READY");
        }
        
        // RETURN WHETHER CONSUMED OR NOT
        return consumed;
    }

    @Override
    public boolean isVideoEnabled() {
        Log.d(DTAG, "isVideoEnabled");
        boolean result = false;
        // VIDEO SHARING IS ACTIVE?
        if (mShareService != null && mShareService.isShareOngoing()) {
            result = true;
        }
        return result;
    }

    @Override
    protected void stopAfter(int millis) {
        Log.d(DTAG, "stopAfter");
        // STOP THE FRAGMENT AFTER THE SPECIFIED TIMEOUT
        super.stopAfter(millis);
        
        // HIDE VIDEO VIEWS AND PROGRESS VIEWS
        hideBigVideoView();
        hideBigProgressView();
        hideSmallOutgoingVideoView();  
        hideSmallProgressView();
        
        // UPDATE THE TOGGLE BUTTON
        updateToggleButtons();
        
        // UNSET SHARE EVENT LISTENERS
        if (mShareService != null) {
            // Views are hidden and listeners detached at once; only the stop itself waits for
            // millis. Service events that arrive after this reach no listener.
            mShareService.setIncomingEventListener(null);
            mShareService.setOutgoingEventListener(null);            
        }
    }
    
    @Override
    protected void onFragmentStopped() {
        // The rotation flag is reset for the next session, so dialogs opened later unlock the
        // screen again.
        Log.d(DTAG, "onFragmentStopped");

        // ENABLE CONFIGURATION CHANGE
        mIsOrientationChangeSupported = true;
    }

    @Override
    public IIpCallAudioManager getAudioManager() {
        return mAudioManager;
    }

    @Override
    public void startVideo(VideoRenderer videoRenderer, LiveVideoPlayer videoPlayer) {
        // NOT SUPPORTED
    }

    @Override
    public VideoRenderer getVideoRenderer() {
        // Both getters return null until the service is bound.
        return mShareService!=null?mShareService.getVideoRenderer():null;
    }

    @Override
    public LiveVideoPlayer getVideoPlayer() {
        return mShareService!=null?mShareService.getVideoSender():null;
    }
    
    /**
     * SET THE STATUS OF THE IP CALL UI AS THE VIDEO SHARE SERVICE IS A SEPARATE COMPONENT
     * NOT COMMUNICATING MUCH WITH THE IP CALL SERVICE AFTER BINDING INITIALLY
     * 
     * @param status
     */
    private void setVsStatusText(String status) {
        if (getActivity() != null) {
            TextView tView = (TextView) findViewById(R.id.ipCallUiVsStatus);
            tView.setText(status);
        }
    }

    /**
     * BIND TO THE VIDEO SHARE SERVICE PROVIDING THE COMMUNICATION WITH THE PROCESS COMPONENTS
     */
    private void doBindService() {
        Log.d(DTAG, "doBindService");
        Intent intent = new Intent(mContext, VideoShareService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // BIND SERVICE
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * RELEASE THE BIND TO THE VIDEO SHARE SERVICE
     */
    private void doUnbindService() {
        Log.d(DTAG, "doUnbindService");
        if (mIsServiceBound == true) {
            mContext.unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    /**
     * UPDATE TOGGLE BUTTONS
     */
    private void updateToggleButtons() {
        // This is called from lifecycle, service and broadcast callbacks. It expects
        // onActivityCreated to have found the buttons and mVsCapabilityResolver to be set.
        Log.d(DTAG, "updateToggleButtons");
        
        // LOCATION SHARE BUTTON
        mLocationShareButton.setEnabled(mVsCapabilityResolver.isLocationSharingSupported());
        
        // Enable Video Button for VoWIFI call
        if (RcsSettings.getInstance().isWifiCallActive() && "OPENRCS".equalsIgnoreCase("vowifi")) {
            if (State.STOPPED == getState()) {
                mIsVideoShareActive = false;
                mCameraButton.setVisibility(View.GONE);
                mLiveVideoButton.setVisibility(View.GONE);
            } else {
                mIsVideoShareActive = true;
                mCameraButton.setVisibility(View.VISIBLE);
                mLiveVideoButton.setVisibility(View.VISIBLE);    
            }
        }        

        // LIVE VIDEO BUTTON & CAMERA SWITCH BUTTON
        if (State.INITIALIZING == getState() || isIpCallOnHold()) {
            // SHARE SERVICE NOT BOUND OR CONNECTED
            mCameraButton.setEnabled(false);
            // Location share keeps its capability-based state even while the service is unbound or
            // the call is on hold.
            mLiveVideoButton.setEnabled(false);
            mImageShareButton.setEnabled(false);
        } else {
            // CHECK NUMBER OF CAMERAS
            final int numOfAvailableCameras = mCameraManager.getNumberOfCameras();
            // Without a camera, both buttons are off whatever the capabilities say. With a camera,
            // switching needs at least two cameras and a running outgoing share. For example, one
            // camera while sharing leaves the switch off and live video on and checked. The live
            // video button stays enabled while sharing even if the contact loses the capability,
            // so the share can still be stopped.
            if (numOfAvailableCameras > 0) {
                boolean isShareEnabled = mShareService.isOutgoingShareOngoing();
                // HAVE CAMERA, ENABLE CAMERA SWITCH IF AVAILABLE TWO CAMERAS
                mCameraButton.setEnabled(1 < numOfAvailableCameras && isShareEnabled);
                mLiveVideoButton.setEnabled(mVsCapabilityResolver.isVideoSharingSupported() || isShareEnabled);
                mLiveVideoButton.setChecked(isShareEnabled);
            } else {
                // DISABLE BUTTONS AND UNCHECK LIVE VIDEO BUTTON
                mCameraButton.setEnabled(false);
                mLiveVideoButton.setEnabled(false);
                mLiveVideoButton.setChecked(false);
            }
            
            // IMAGE SHARE BUTTON
            mImageShareButton.setEnabled(mVsCapabilityResolver.isImageSharingSupported());
        }
    }
    
    /**
     * SWITCH BETWEEN THE AVAILABLE CAMERAS
     */
    private void onSwitchCameraButtonClick(View v) {
        // SWITCH TO NEXT CAMERA
        Log.d(DTAG, "onSwitchCameraButtonClick");
        mCameraManager.switchToNextCamera();
        
        // UPDATE THE ORIENTATION ADVICE FOR THE CAMERA IMAGE
        LiveVideoPlayer player = mShareService.getVideoSender();
        // The advice is computed again because the new camera can report a different image
        // rotation.
        player.setOrientation(getOrientationAdvice());
    }

    /**
     * START/STOP THE LIVE VIDEO
     */
    private void onLiveVideoButtonClick(View v) {
        Log.d(DTAG, "onLiveVideoButtonClick");
        ToggleButton toggleButton = (ToggleButton)v;
        boolean isNewStateChecked = toggleButton.isChecked();
        if (isNewStateChecked) {
            start();
            
        } else {
            // STOP OUTGOING
            stopOutgoingVideoShare();
        }
    }

    /**
     * RESUME THE VIDEO SHARE SERVICE AND REATTACH VIDEO VIEWS AS THE ACTIVITY PAUSES/RESUMES FOR SCREEN ROTATE, DECODE, APP SWITCH EVENTS
     */
    private void resumeVideoShare() {
        Log.d(DTAG, "resumeVideoShare");
        // Nothing is attached again while the error dialog is shown; its dismiss handler sets up
        // the views instead.
        if (mErrorDialog == null) {
            // DEFINE IF IT'S A BI SHARE
            boolean isBidirectional = false;
            if (mShareService.isIncomingShareOngoing() && mShareService.isOutgoingShareOngoing()) {
                isBidirectional = true;
            }
            
            // CHECK FOR ONGOING INCOMING SHARE
            if (mShareService.isIncomingShareOngoing()) {
                // RESUME INCOMING
                resumeIncomingVideoShare(
                        isBidirectional ? VideoShareType.INCOMING_BI : VideoShareType.INCOMING_UNI);
            }
    
            // CHECK FOR ONGOING OUTGOING SHARE
            if (mShareService.isOutgoingShareOngoing()) {
                // RESUME OUTGOING
                resumeOutgoingVideoShare(
                        isBidirectional ? VideoShareType.OUTGOING_BI : VideoShareType.OUTGOING_UNI);
            }
        }
    }
    
    /**
     * START OUTGOING VIDEO SHARE VIA THE VIDEO SHARE SERVICE
     */
    private void startOutgoingVideoShare(VideoShareType shareType) {
        // The listener is set before the share starts so that no early event is lost. A
        // bidirectional start shows only the small progress view, because the incoming video
        // already fills the big area.
        Log.d(DTAG, "startOutgoingVideoShare");
        // SET VIDEO SHARE EVENT LISTENER
        mShareService.setOutgoingEventListener(mOutgoingEventListener);

        // SHOW VIDEO VIEWS AND PROGRESS VIEW
        if (VideoShareType.OUTGOING_UNI == shareType) {
            // UNIDIRECTIONAL SHARE, SHOW RELATED UI ELEMENTS
            showBigProgressView(shareType);
            setupBigOutgoingVideoView();  
        } else {
            // BIDIRECTIONAL SHARE, SHOW RELATED UI
            setupSmallOutgoingVideoView();  
            showSmallProgressView();
        }
        
        // START THE SHARE
        mShareService.startOutgoingVideoShare(mContactNumber);
        
        // NOTIFY EVENT FOR UNI SHARE ONLY AS THE RESUME+START CASE MAPS TO STATE.STARTED ALWAYS
        if (VideoShareType.OUTGOING_UNI == shareType) {
            // NOTIFY THE LISTENER, THAT THE VIDEO SHARE IS STARTING
            notifyEvent(FragmentEvent.STARTING);
        }
    }
    
    /**
     * RESUME THE RUNNING OUTGOING VIDEO SHARE VIA THE VIDEO SHARE SERVICE
     * 
     * @param shareType
     */
    private void resumeOutgoingVideoShare(VideoShareType shareType) {
        // The listener is set again because onDestroy and stopAfter clear it.
        Log.d(DTAG, "resumeOutgoingVideoShare");
        // SET VIDEO SHARE EVENT LISTENER
        mShareService.setOutgoingEventListener(mOutgoingEventListener);

        // SHOW THE VIDEO VIEWS
        if (VideoShareType.OUTGOING_UNI == shareType) {
            // SHOW BIG PREVIEW FOR UNI SHARE
            setupBigOutgoingVideoView();
        } else {
            // SHOW SMALL PREVIEW
            setupSmallOutgoingVideoView();
        }            

        // RESUME SHARE
        mShareService.resumeOutgoingVideoShare();
    }

    /**
     * STOP OUTGOING VIDEO SHARE
     */
    private void stopOutgoingVideoShare() {
        Log.d(DTAG, "stopOutgoingVideoShare");
        // The fragment is kept if an incoming share is still running, and the user is only told.
        // Otherwise it stops after 1000 ms.
        mShareService.stopOutgoingVideoShare();
        
        // STOP CAMERA PREVIEW
        mCameraManager.stopPreview();
        
        // HIDE CAMERA PREVIEW
        hideSmallOutgoingVideoView();

        // UPDATE THE TOGGLE BUTTON
        updateToggleButtons();

        // FINISH
        if (mShareService.isIncomingShareOngoing()) {
            // SHOW MESSAGE ABOUT STOPPING VIDEO SHARE
            Toast.makeText(mContext, 
                    R.string.live_video_sender_stopped_sharing_notification, Toast.LENGTH_LONG).show();
        } else {
            // STOP THE VIDEO SHARE FRAGMENT
            stopAfter(1000);
        }
    }    
    
    /**
     * SETUP BIG OUTGOING VIDEO VIEW
     */
    private void setupBigOutgoingVideoView() {
        Log.d(DTAG, "setupBigOutgoingVideoView");
        
        // HIDE INCOMING VIDEO VIEW AND SHOW THE PREVIEW
        final View incomingVideoView = findViewById(R.id.ipCallUiIncomingVideoView);
        // The incoming video is hidden here for the same reason: it shares the big area with this
        // preview.
        incomingVideoView.setVisibility(View.GONE);

        // SHOW CAMERA PREVIEW
        mCameraPreview = (VideoShareCameraPreview)findViewById(R.id.ipCallUiBigPreview);
        findViewById(R.id.ipCallUiBigVideoContainerVideoBackground).setVisibility(View.VISIBLE);
        mCameraPreview.setVisibility(View.VISIBLE);                    

        // UPDATE THE ORIENTATION ADVICE FOR THE CAMERA IMAGE
        LiveVideoPlayer player = mShareService.getVideoSender();
        // The orientation advice is set on the sender before the preview opens with the same
        // player.
        player.setOrientation(getOrientationAdvice());
        
        // OPEN CAMERA PREVIEW
        mCameraManager.startPreview(mCameraPreview, player);
    }
    
    /**
     * SETUP SMALL OUTGOING VIDEO VIEW
     */
    private void setupSmallOutgoingVideoView() {
        Log.d(DTAG, "setupSmallOutgoingVideoView");
        
        // SHOW CAMERA PREVIEW
        final View container = findViewById(R.id.ipCallUiSmallVideoContainer);
        container.setVisibility(View.VISIBLE);
        mCameraPreview = (VideoShareCameraPreview)findViewById(R.id.ipCallUiSmallPreview);
        mCameraPreview.setVisibility(View.VISIBLE);                    

        // UPDATE THE ORIENTATION ADVICE FOR THE CAMERA IMAGE
        LiveVideoPlayer player = mShareService.getVideoSender();
        player.setOrientation(getOrientationAdvice());
        
        // OPEN CAMERA PREVIEW
        mCameraManager.startPreview(mCameraPreview, player);
    }

    /**
     * HIDE SMALL OUTGOING VIDEO VIEW
     */
    private void hideSmallOutgoingVideoView() {
        Log.d(DTAG, "hideSmallOutgoingVideoView");
        // HIDE SMALL PREVIEW
        final View container = findViewById(R.id.ipCallUiSmallVideoContainer);
        container.setVisibility(View.GONE);          
        
        final View smallPreview = findViewById(R.id.ipCallUiSmallPreview);
        smallPreview.setVisibility(View.GONE);          
    }

    /**
     * HIDE BIG VIDEO VIEW AND THE ASSOCIATED VIEWS
     */
    private void hideBigVideoView() {
        Log.d(DTAG, "hideBigVideoView");
        // HIDE VIDEO VIEWS
        final View bigPreview = findViewById(R.id.ipCallUiBigPreview);
        findViewById(R.id.ipCallUiBigVideoContainerVideoBackground).setVisibility(View.GONE);
        bigPreview.setVisibility(View.GONE);
        
        final View incomingVideoView = findViewById(R.id.ipCallUiIncomingVideoView);
        incomingVideoView.setVisibility(View.GONE);
    }
    
    /**
     * START INCOMING VIDEO SHARE VIA THE VIDEO SHARE SERVICE
     */
    private void startIncomingVideoShare(VideoShareType shareType) {
        // Incoming always takes the big area and shows the waiting text until the session starts.
        // A bidirectional share also opens the small preview right away.
        Log.d(DTAG, "startIncomingVideoShare");

        // SET VIDEO SHARE EVENT LISTENER
        mShareService.setIncomingEventListener(mIncomingEventListener);

        // SHOW THE VIDEO VIEWS
        showBigProgressView(shareType);
        setupIncomingVideoView();

        // BIDIRECTIONAL SHARE ALSO NEEDS THE SMALL PREVIEW
        if (shareType == VideoShareType.INCOMING_BI) {
            // CREATE SMALL PREVIEW RIGHT AWAY
            setupSmallOutgoingVideoView();
        }
        
        // START THE SHARE
        mShareService.startIncomingVideoShare(mIncomingVideoView);
        
        // NOTIFY EVENT FOR UNI SHARE ONLY AS THE RESUME+START CASE MAPS TO STATE.STARTED ALWAYS
        if (shareType == VideoShareType.INCOMING_UNI) {
            // NOTIFY THE LISTENER, THAT THE VIDEO SHARE IS STARTING
            notifyEvent(FragmentEvent.STARTING);
        }
    }
    
    /**
     * RESUME INCOMING VIDEO SHARE VIA THE VIDEO SHARE SERVICE
     */
    private void resumeIncomingVideoShare(VideoShareType shareType) {
        Log.d(DTAG, "resumeIncomingVideoShare");
        // Errors are logged and not passed on, so resumeVideoShare still goes on to resume the
        // outgoing leg.
        try {
            // SET VIDEO SHARE EVENT LISTENER
            mShareService.setIncomingEventListener(mIncomingEventListener);
    
            // SHOW VIDEO VIEWS
            setupIncomingVideoView();
    
            // BIDIRECTIONAL SHARE ALSO NEEDS THE SMALL PREVIEW
            if (shareType == VideoShareType.INCOMING_BI) {
                // CREATE SMALL PREVIEW RIGHT AWAY
                setupSmallOutgoingVideoView();
            }
    
            // RESUME SHARE
            mShareService.resumeIncomingVideoShare(mIncomingVideoView);
            
        } catch (Exception e) {
            Log.e(DTAG, "resumeIncomingVideoShare", e);
        }
    }
            
    /**
     * SETUP INCOMING VIDEO VIEW
     */
    private void setupIncomingVideoView() {
        Log.d(DTAG, "setupIncomingVideoView");
        
        // HIDE CAMERA PREVIEW AND SHOW VIDEO VIEW
        final View bigPreview = findViewById(R.id.ipCallUiBigPreview);
        // The big preview and the incoming video share one area, so showing one hides the other.
        findViewById(R.id.ipCallUiBigVideoContainerVideoBackground).setVisibility(View.GONE);
        bigPreview.setVisibility(View.GONE);

        // GET THE CODEC OF THE VIDEO RENDERER
        VideoCodec videoCodec = 
            new VideoCodec(mShareService.getVideoRenderer().getVideoCodec());
        
        // GET THE NEGOTIATED SIZE TO SET THE ASPECT RATIO
        int width = videoCodec.getWidth();
        int height = videoCodec.getHeight();         
        
        // USE THE NEGOTIATED SIZE IF NO RESIZE EVENT HAS BEEN RECEIVED
        if (mIncomingVideoWidth == 0) {
            // A zero field means no resize event has arrived yet, so the size negotiated for the
            // renderer's codec is used. For example, a 176x144 codec gives a 176:144 ratio until
            // the remote reports another size. Each dimension is filled separately.
            mIncomingVideoWidth = width;
        }
        if (mIncomingVideoHeight == 0) {
            mIncomingVideoHeight = height;
        }
       
        // SHOW VIDEO VIEW
        mIncomingVideoView = (VideoSurfaceView)findViewById(R.id.ipCallUiIncomingVideoView);
        mIncomingVideoView.setAspectRatio(mIncomingVideoWidth, mIncomingVideoHeight);
        mIncomingVideoView.setVisibility(View.VISIBLE);                    
    }

    /**
     * SHOW BIG PROGRESS VIEW FOR BOTH INCOMING AND OUTGOING VIDEO SHARE SESSION INITIATIONS
     */
    private void showBigProgressView(VideoShareType shareType) {
        Log.d(DTAG, "showBigProgressView");
        // mProgressView must have been found in onActivityCreated before this is called.
        TextView statusMessageView = (TextView)mProgressView.findViewById(R.id.progressStatusMessage);
        
        if (VideoShareType.INCOMING_UNI == shareType || VideoShareType.INCOMING_BI == shareType) {
            // SET THE MESSAGE
            statusMessageView.setText(R.string.video_share_waiting_for_live_video);
        } else {
            // SET THE MESSAGE
            statusMessageView.setText(R.string.video_share_connecting);
        }

        // SHOW THE PROGRESS VIEW
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * HIDE BIG PROGRESS VIEW
     */
    private void hideBigProgressView() {
        Log.d(DTAG, "hideBigProgressView");
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * HIDE SMALL PROGRESS VIEW
     */
    private void hideSmallProgressView() {
        Log.d(DTAG, "hideSmallProgressView");
        mSmallProgressView.setVisibility(View.GONE);
    }

    /**
     * SHOW SMALL PROGRESS VIEW
     */    
    private void showSmallProgressView() {
        Log.d(DTAG, "showSmallProgressView");
        mSmallProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * SHOW ERROR DIALOG THAT THE SESSION COULD NOT BE SETUP FOR BOTH INCOMING AND OUTGOING VIDEO SHARE SESSIONS
     */
    private void showSharingErrorDialog(VideoShareType shareType) {
        Log.d(DTAG, "showSharingErrorDialog - SHARE_TYPE: " + shareType);
        // Only one error dialog exists at a time, so an error that arrives while it is shown is
        // dropped. The screen stays locked until dismiss, and is unlocked then only when the
        // session allows rotation.
        if (mErrorDialog == null) {
            // LOCK ORIENTATION TEMPORARILY
            lockCurrentScreenOrientation();
            
            // THE DIALOG IS CREATED IF IT IS NULL
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

            // CHAT UTILS TO FETCH CONTACT NAME
            String contactName = 
                ChatUtils.getContactNameFromNumber(mContactNumber, mContactDisplayName, mContext); 
            
            // SET BUILDER PROPS
            String content = getResources().
                getString(R.string.live_video_contact_unavailable_dlg_content, contactName);
            if (VideoShareType.INCOMING_UNI == shareType || VideoShareType.INCOMING_BI == shareType) {
                // SHARING/VIEW INCOMING VIDEO THAT HAS FAILED 
                builder.setMessage(content).setTitle(R.string.live_video_display_failed_dlg_title);
            } else {
                // SHARING OUTGOING VIDEO THAT HAS FAILED 
                builder.setMessage(content).setTitle(R.string.live_video_share_failed_dlg_title);
            }
            
            // CREATE ALERT DIALOG
            mErrorDialog = builder.show();
            mErrorDialog.setCanceledOnTouchOutside(true);
            mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                public void onDismiss(DialogInterface dialog) {
                    // MAKE SURE TO RELEASE THE REFERENCE
                    mErrorDialog = null;
                    
                    // mErrorDialog is cleared first so resumeVideoShare works again and a new
                    // error can open a new dialog. The follow-up depends on what is still running.
                    // A running outgoing share gets its big preview back so the user can retry. A
                    // running incoming share only loses the small preview. With neither running,
                    // the fragment stops after 1000 ms.
                    if (mShareService.isOutgoingShareOngoing()) {
                        // LET USER RETRY AND KEEP PREVIEW OPEN
                        hideSmallOutgoingVideoView();
                        hideBigProgressView();
                        setupBigOutgoingVideoView();
                        
                        // UNLOCK ORIENTATION
                        if (mIsOrientationChangeSupported) {
                            unlockScreenOrientation();
                        }
                        
                    } else if (mShareService.isIncomingShareOngoing()) {
                        // LET USER RETRY
                        hideSmallOutgoingVideoView();
                        updateToggleButtons();
                        
                        // UNLOCK ORIENTATION
                        if (mIsOrientationChangeSupported) {
                            unlockScreenOrientation();
                        }
                        
                    } else {
                        // FINISH THE FRAGMENT, AFTER SPENDING SOME TIME TO INFORM THE USER 
                        stopAfter(1000);
                    }
                }
            });
            
            // DISMISS THE DIALOG AFTER A WHILE FOR NO INTERACTION
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // The user may already have dismissed the dialog, which sets the field to
                    // null. Otherwise it is dismissed 4500 ms after it was shown, and the same
                    // dismiss handler runs.
                    if (mErrorDialog != null) {
                        mErrorDialog.dismiss();
                    }
                }
            }, 4500);
        }
    }
    
    /**
     * SHOW CONFIRMATION DIALOG BEFORE CLOSING THE IP CALL SCREEN AS A VIDEO SHARE SESSION IS RUNNING ON-GOING
     */
    private void showExitConfirmationDialog() {
        Log.d(DTAG, "showExitConfirmationDialog");
        // LOCK ORIENTATION TEMPORARILY
        lockCurrentScreenOrientation();
        
        // CREATE THE DIALOG BUILDER
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        
        // The dialog cannot be cancelled, so one of the two buttons always runs and clears
        // mConfirmationDialog.
        builder.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
            
            // Both legs are stopped, the speaker state is restored and the fragment stops after
            // 1000 ms.
            public void onClick(DialogInterface dialog, int which) {
                // CLEAR THE REFERENCE
                mConfirmationDialog = null;
                
                // STOP THE SHARE
                mShareService.stopIncomingVideoShare();
                mShareService.stopOutgoingVideoShare();
                // RELEASE MY SPEAKER PREFERENCE
                if (getAudioManager() != null) {
                    getAudioManager().setSpeakerphoneOnBySystem(mWasSpeakerOn);
                }                
                
                // STOP THE FRAGMENT
                stopAfter(1000);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                // CLEAR THE REFERENCE
                mConfirmationDialog = null;

                // UNLOCK ORIENTATION
                if (mIsOrientationChangeSupported) {
                    // The screen is unlocked only if the session allows rotation; otherwise it
                    // stays locked to landscape.
                    unlockScreenOrientation();
                }
            }
        });
        
        // SET BUILDER PROPS
        builder.setMessage(R.string.live_video_share_stop_live_video_dlg_content).
            setTitle(R.string.live_video_share_stop_live_video_dlg_title);

        // NOT CANCELABLE
        builder.setCancelable(false);
        
        // CREATE AND SHOW THE CONFIRMATION DIALOG WITH DEFAULT PROPS
        mConfirmationDialog = builder.show();
    }

    /**
     * RETURN THE ORIENTATION ADVICE
     * 
     * @return Orientation
     */
    private Orientation getOrientationAdvice() {
        Log.d(DTAG, "getOrientationAdvice");
        // CHECK THE CAMERA IMAGE ROTATION AND SET THE RESPECTIVE ADVICE
        Orientation advice = Orientation.NONE;

        int rotation = mCameraManager.getCameraImageRotation();
        // Any rotation other than the four right angles keeps NONE.
        switch (rotation) {
            case 0: {
                advice = Orientation.NONE;
                break;
            }
            case 90: {
                advice = Orientation.ROTATE_90_CW;
                break;
            }
            case 180: {
                advice = Orientation.ROTATE_180;
                break;
            }
            case 270: {
                advice = Orientation.ROTATE_90_CCW;
                break;
            }
        }

        return advice;
    }

    /**
     * END THE ACTIVE CIRCUIT SWITCHED CALL
     */
    private void endCircuitSwitchedCall() {
        Log.d(DTAG, "endCircuitSwitchedCall");
        TelephonyManager manager = 
            (TelephonyManager)mContext.
                getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // GET THE HIDDEN TELEPHONY INTERFACE VIA REFLECTION
            Class<?> c = Class.forName(manager.getClass().getName());
            // getITelephony is not public on TelephonyManager, so it is looked up by reflection
            // and made accessible. Any failure, including the method being absent, is only logged
            // and the call stays up.
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephony = (ITelephony)m.invoke(manager);
            telephony.endCall();
        } catch (Exception e) {
            // IGNORE, SOFT FAIL HERE
            Log.e(DTAG, "endCircuitSwitchedCall", e);
        }
    }

    @Override
    public void onSpeakerStatusChanged(boolean status) {
        // The latest system state is kept, so the value restored when a share ends follows changes
        // made during the share.
        Log.d(DTAG, "onSpeakerStatusChanged status: " + status);
        // THE SPEAKER STATE HAS BEEN CHANGED BY THE SYSTEM
        mWasSpeakerOn = status;
    }

    /**
     * Video share capability resolver
     */
    private class VideoShareCapabilityResolver extends BroadcastReceiver {
        private final static String DTAG = IpCallVideoShareFragment.DTAG + ".VideoShareCapabilityResolver"; 

        private boolean mIsContactVSCapable = false;
        
        private boolean mIsContactISCapable = false;

        private boolean mIsContactLocationShareCapable = false;

        /**
         * Constructor
         */
        public VideoShareCapabilityResolver() {
            // GET CONTACT ITEM
            final ContactItem contact = ChatUtils.getContactItem(mContactNumber);
    
            // SET DEFAULT
            if (contact != null) {
                // The flags stay false when the contact or its capabilities are unknown;
                // broadcasts can turn them on later.
                final Capabilities capabilities = contact.getCapabilities();
                if (capabilities != null) {
                    mIsContactVSCapable = capabilities.isVideoSharingSupported();
                    mIsContactISCapable = capabilities.isImageSharingSupported();
                    mIsContactLocationShareCapable = capabilities.isGeolocationPushSupported();
                }
            }
            Log.d(DTAG, "CONTACT VS CAPABLE: " + mIsContactVSCapable);
        }
 
        @Override
        public void onReceive(Context context, Intent intent) {
            // GET ACTION AND CONTENT FROM THE INTENT
            final String action = intent.getAction();
            
            // Only broadcasts for this fragment's contact change the flags. An exception, such as
            // a missing capabilities extra, is logged and the previous flags are kept.
            if ("fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES".equals(action)) {
                String contact = intent.getStringExtra("contact");
                Log.d(DTAG,"onCapabilityChanged, CONTACT: " + contact);
                if (contact != null) {
                    try {
                        // CHECK IF THE CONTACT IS THE ONE
                        if (contact.equals(mContactNumber)) {
                            // SET VS AND IS CAPABILITY FOR THE REMOTE
                            Capabilities capabilities = intent.getParcelableExtra("capabilities");
                            mIsContactVSCapable = capabilities.isVideoSharingSupported();
                            mIsContactISCapable = capabilities.isImageSharingSupported();
                            mIsContactLocationShareCapable = capabilities.isGeolocationPushSupported();
                            Log.d(DTAG,"onCapabilityChanged, mIsContactVSCapable: " + mIsContactVSCapable);
                            Log.d(DTAG,"onCapabilityChanged, mIsContactISCapable: " + mIsContactISCapable);
                            

                            // UPDATE BUTTONS ACCORDINGLY
                            updateToggleButtons();
                        }
                    } catch (Exception e) {
                        Log.e(DTAG, "VideoShareCapabilityResolver.onReceive", e);
                    }
                }
            }
        }
        
        /**
         * IS VIDEO SHARING SUPPORTED
         * 
         * @return boolean
         */
        public boolean isVideoSharingSupported() {
            // GET THE LOCAL CAPABILITIES
            Capabilities localCapabilities = CapabilityUtils.getSupportedCapabilities(true);

            // GET VIDEO SHARE CAPABILITY
            boolean isVSCapable = localCapabilities.isVideoSharingSupported();
            
            // LOG SUPPORT
            Log.d(DTAG, "isVideoSharingSupported - LOCAL: " + isVSCapable + " CONTACT: " + mIsContactVSCapable);
            
            // RETURN AND
            return isVSCapable && mIsContactVSCapable;
        }

        /**
         * IS IMAGE SHARING SUPPORTED
         * 
         * @return boolean
         */
        public boolean isImageSharingSupported() {
            // Unlike video sharing, image sharing checks only the contact's capability, not the
            // local one.
            Log.d(DTAG, "isImageSharingSupported: " + mIsContactISCapable);
            return mIsContactISCapable;
        }
        
        /**
         * IS LOCATION SHARING SUPPORTED
         * 
         * @return boolean
         */
        
        public boolean isLocationSharingSupported() {
            // Location sharing also checks only the contact's capability.
            Log.d(DTAG, "isLocationSharingSupported: " + mIsContactLocationShareCapable);
            return mIsContactLocationShareCapable;
        }       
    }

    /**
    * Check If IP call video share is active.
    *
    * @return true if Ip call video share is active else false.
    */
     public static boolean isVideoShareActive() {
        // This reads the static flag set in onResume and onPause, so it reflects the last fragment
        // that ran either one.
        return mIsVideoShareActive;
     }
}
