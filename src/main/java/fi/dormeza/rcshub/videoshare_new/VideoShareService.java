/*
 * Runs at most one outgoing share (own camera to the contact) and one incoming share (remote video
 * to a surface), each tracked by its own ShareState and driven through IVideoSharingSession calls
 * on the RichCallApi. Calls that need the API go through runWithApi, which queues them until the
 * API reports connected. Every API and session callback is posted to mHandler, so state changes
 * happen on the thread that created the service. Start commands either forward an outgoing request
 * to IpCallActivity, or record a WAITING incoming offer and open an acceptance UI. The bound call
 * screen then calls the start, resume and stop methods and gets results through the listener it
 * registers for each direction. Once both directions are back to NONE, the service calls stopSelf.
 */
package fi.dormeza.rcshub.videoshare_new;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fi.dormeza.rcshub.ipcall.IpCallActivity;
import fi.dormeza.rcshub.ipcall.IpCallCallStateListener;
import fi.dormeza.rcshub.ipcall.IpCallIntentApi;
import fi.dormeza.rcshub.ipcall.IpCallNotificationManager;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoSurfaceView;
import fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingEventListener;
import fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingSession;
import fi.dormeza.rcshub.service.api.client.richcall.RichCallApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Video share service: runs the outgoing share (own camera to the remote) and the incoming
 * share (remote video to the screen) of a call over the core's video sharing sessions. The call
 * screen starts and binds it; share requests from elsewhere are forwarded to the call screen.
 */
public class VideoShareService extends Service {

    private static final String DTAG = "VideoShareService";

    /**
     * Extra set when the call screen itself starts the service
     */
    private static final String EXTRA_STARTED_BY_ACTIVITY = "startedByActivity";

    /**
     * Extra asking the call screen to show the acceptance UI of an incoming share
     */
    private static final String EXTRA_SHOW_ACCEPTANCE = "show_acceptance";

    /**
     * Events of one share direction
     */
    public interface IShareEventListener {

        /**
         * The share has started
         *
         * @param shouldChangeOrientations true when the screen may rotate during the share
         */
        public void handleSessionStarted(boolean shouldChangeOrientations);

        /**
         * The share has been aborted
         */
        public void handleSessionAborted();

        /**
         * The remote has stopped the share
         */
        public void handleSessionTerminatedByRemote();

        /**
         * The share failed: 102 declined, 103 cancelled, any other code failed
         */
        public void handleSharingError(int error);

        /**
         * The size of the video changed
         */
        public void handleVideoResized(int width, int height);
    }

    /**
     * Binder given to the call screen
     */
    public class VideoShareServiceBinder extends Binder {
        /**
         * Hands out the service object itself, which is what the callers' casts to
         * VideoShareServiceBinder depend on.
         */
        public VideoShareService getService() {
            return VideoShareService.this;
        }
    }

    /**
     * States of one share direction
     */
    private enum ShareState {
        /** No share */
        NONE,
        /** Incoming share offered, not accepted yet */
        WAITING,
        /** Outgoing share waiting for the remote, or incoming share accepted and starting */
        PENDING,
        /** Video flowing */
        STARTED
    }

    /**
     * The same binder is returned for every bind.
     */
    private final IBinder mBinder = new VideoShareServiceBinder();

    /**
     * Created in onCreate; every posted callback and queued task runs through it, and onDestroy
     * clears it.
     */
    private Handler mHandler;

    private RichCallApi mApi;

    /**
     * Becomes true only in the posted handleApiConnected task and false again in apiLost. It
     * decides whether runWithApi runs a task now or queues it.
     */
    private boolean mIsApiConnected = false;

    /**
     * Tasks waiting for the API, run in the order they were queued once it connects, and dropped
     * if it is lost.
     */
    private final List<Runnable> mPendingTasks = new ArrayList<Runnable>();

    private IpCallNotificationManager mNotificationManager;

    /**
     * Contact of the current share
     */
    private String mContact = null;

    private String mContactDisplayName = null;

    /**
     * Outgoing share
     */
    private ShareState mOutgoingState = ShareState.NONE;

    /**
     * Stays null between startOutgoingVideoShare and the moment its queued task gets a session
     * from the API.
     */
    private IVideoSharingSession mOutgoingSession = null;

    /**
     * May be null; events for a direction with no listener still change the state but reach
     * nobody.
     */
    private IShareEventListener mOutgoingEventListener = null;

    /**
     * A single sender for the service's lifetime, passed to every initiateLiveVideoSharing call.
     */
    private LiveVideoPlayer mVideoSender;

    /**
     * Incoming share
     */
    private ShareState mIncomingState = ShareState.NONE;

    /**
     * Identifies the current offer. Queued tasks compare it with the id they captured, so a task
     * for an older or stopped offer does nothing.
     */
    private String mIncomingSessionId = null;

    /**
     * Stays null until the lookup task stores it, and is cleared when the share ends or is
     * stopped.
     */
    private IVideoSharingSession mIncomingSession = null;

    private IShareEventListener mIncomingEventListener = null;

    /**
     * Shared by every incoming share. Its surface is set on accept and resume and cleared on stop
     * and end.
     */
    private VideoRenderer mVideoRenderer;

    /**
     * Is the paused notification shown
     */
    private boolean mIsPausedNotificationShown = false;

    /**
     * The resize listener is attached before the API connects. connectApi only starts connecting,
     * so queued work waits for handleApiConnected.
     */
    @Override
    public void onCreate() {
        Log.d(DTAG, "onCreate");
        super.onCreate();
        mHandler = new Handler();
        mNotificationManager = new IpCallNotificationManager(getApplicationContext());
        mVideoSender = new LiveVideoPlayer();
        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setVideoResizeListener(mResizeListener);
        mApi = new RichCallApi(getApplicationContext());
        mApi.addApiEventListener(mApiListener);
        mApi.connectApi();
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed unless
     * start intents are pending. The null check covers a command without an intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DTAG, "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (IpCallIntentApi.ACTION_OUTGOING_VS.equals(action)) {
                handleOutgoingShareRequest(intent);
            } else if (IpCallIntentApi.ACTION_INCOMING_VS.equals(action)) {
                handleIncomingShareRequest(intent);
            } else {
                Log.d(DTAG, "onStartCommand - UNKNOWN ACTION: " + action);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(DTAG, "onBind");
        return mBinder;
    }

    /**
     * Stops both shares before the API listener is removed. Clearing mHandler drops any posted
     * session event so none runs on a destroyed service.
     */
    @Override
    public void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();
        stopOutgoingVideoShare();
        stopIncomingVideoShare();
        removePausedNotification();
        mVideoRenderer.setVideoResizeListener(null);
        mHandler.removeCallbacksAndMessages(null);
        mApi.removeApiEventListener(mApiListener);
        mApi.disconnectApi();
    }

    /**
     * Outgoing share request: from the call screen nothing more is done (it starts the share
     * itself); from elsewhere the call screen is opened to start it.
     */
    private void handleOutgoingShareRequest(Intent intent) {
        Log.d(DTAG, "handleOutgoingShareRequest");
        // The call screen starts the share itself through startOutgoingVideoShare, so its own
        // start command needs no further work.
        if (intent.getBooleanExtra(EXTRA_STARTED_BY_ACTIVITY, false)) {
            return;
        }
        if (isOutgoingShareOngoing()) {
            Log.d(DTAG, "handleOutgoingShareRequest - ALREADY SHARING");
            return;
        }
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        Intent uiIntent = IpCallIntentApi.createOutgoingVideoShareIntent(
                IpCallIntentApi.getContactNumber(intent), IpCallIntentApi.getContactDisplayName(intent));
        uiIntent.setClass(getApplicationContext(), IpCallActivity.class);
        uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(uiIntent);
    }

    /**
     * Incoming share offered by the remote: the user is asked to accept it
     */
    private void handleIncomingShareRequest(Intent intent) {
        Log.d(DTAG, "handleIncomingShareRequest");
        // Both the session id and the contact are required; an intent missing either is ignored.
        final String sessionId = IpCallIntentApi.getSessionId(intent);
        String contact = IpCallIntentApi.getContactNumber(intent);
        if (sessionId == null || contact == null) {
            return;
        }
        // The new session is rejected through the API, and the share already under way keeps its
        // state.
        if (mIncomingState != ShareState.NONE) {
            // One incoming share at a time
            Log.d(DTAG, "handleIncomingShareRequest - BUSY, DECLINING " + sessionId);
            runWithApi(new Runnable() {
                public void run() {
                    try {
                        IVideoSharingSession session = mApi.getVideoSharingSession(sessionId);
                        if (session != null) {
                            session.rejectSession();
                        }
                    } catch (Exception e) {
                        Log.e(DTAG, "handleIncomingShareRequest", e);
                    }
                }
            });
            return;
        }
        // The offer is recorded before the lookup task is queued, so a stop or accept that comes
        // before the API connects still finds it. mIncomingSession is reset so an old session is
        // never reused.
        mContact = contact;
        mContactDisplayName = IpCallIntentApi.getContactDisplayName(intent);
        mIncomingState = ShareState.WAITING;
        mIncomingSessionId = sessionId;
        mIncomingSession = null;
        runWithApi(new Runnable() {
            public void run() {
                // The offer may have been stopped or replaced while this task waited for the API.
                if (!sessionId.equals(mIncomingSessionId) || mIncomingState == ShareState.NONE) {
                    return;
                }
                try {
                    IVideoSharingSession session = mApi.getVideoSharingSession(sessionId);
                    // A session the API no longer knows is reported to the listener as aborted.
                    if (session == null) {
                        onIncomingShareEnded(false);
                        return;
                    }
                    mIncomingSession = session;
                    session.addSessionListener(mIncomingSessionListener);
                } catch (Exception e) {
                    Log.e(DTAG, "handleIncomingShareRequest", e);
                    onIncomingShareEnded(false);
                }
            }
        });

        // Both target screens read the contact number and display name from this intent.
        Intent uiIntent = IpCallIntentApi.createIncomingVideoShareIntent(contact, mContactDisplayName, sessionId);
        uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (IpCallCallStateListener.getIpCallState() != 0) {
            // The call screen is up: it shows the acceptance UI
            uiIntent.putExtra(EXTRA_SHOW_ACCEPTANCE, true);
            uiIntent.setClass(getApplicationContext(), IpCallActivity.class);
        } else {
            uiIntent.setClass(getApplicationContext(), VideoShareInvitationActivity.class);
        }
        startActivity(uiIntent);
    }

    /**
     * Remove the paused share notification
     */
    public void removePausedNotification() {
        // The flag makes repeated removes no-ops; the notification is cancelled by the current
        // contact.
        if (mIsPausedNotificationShown) {
            mIsPausedNotificationShown = false;
            mNotificationManager.cancelVideoSharePaused(mContact);
        }
    }

    /**
     * Show the paused share notification: the share goes on while the call screen is hidden
     */
    public void showPausedNotification() {
        // Nothing is shown until a share has set a contact. The flag lets the later remove know
        // there is something to cancel.
        if (mContact != null) {
            mIsPausedNotificationShown = true;
            mNotificationManager.notifyVideoSharePaused(mContact);
        }
    }

    /**
     * Is a share going on in either direction
     */
    public boolean isShareOngoing() {
        // An accepted incoming share counts from PENDING on, but an offer still WAITING for the
        // user does not. For example, an unanswered offer with no outgoing share gives false.
        return isOutgoingShareOngoing() || isIncomingShareOngoing() || mIncomingState == ShareState.PENDING;
    }

    /**
     * Is the incoming video flowing
     */
    public boolean isIncomingShareOngoing() {
        return mIncomingState == ShareState.STARTED;
    }

    /**
     * Is an incoming share waiting for the user or for the video to start
     */
    public boolean isIncomingShareWaiting() {
        // True from the moment the offer arrives until its video starts, which is the window the
        // invitation screen's decline checks for.
        return mIncomingState == ShareState.WAITING || mIncomingState == ShareState.PENDING;
    }

    /**
     * Is an outgoing share going on (accepted or not)
     */
    public boolean isOutgoingShareOngoing() {
        // Also true while the remote has not yet accepted, that is, in PENDING.
        return mOutgoingState != ShareState.NONE;
    }

    /**
     * Has the remote accepted the outgoing share
     */
    public boolean isOutgoingShareAccepted() {
        return mOutgoingState == ShareState.STARTED;
    }

    /**
     * Passing null unregisters the listener; the share itself goes on.
     */
    public void setIncomingEventListener(IShareEventListener listener) {
        mIncomingEventListener = listener;
    }

    public void setOutgoingEventListener(IShareEventListener listener) {
        mOutgoingEventListener = listener;
    }

    /**
     * Returns the renderer of the incoming video
     */
    public VideoRenderer getVideoRenderer() {
        return mVideoRenderer;
    }

    /**
     * Returns the sender of the outgoing video
     */
    public LiveVideoPlayer getVideoSender() {
        return mVideoSender;
    }

    /**
     * Start sharing the own camera with the contact
     */
    public void startOutgoingVideoShare(final String contact) {
        Log.d(DTAG, "startOutgoingVideoShare");
        // Only one outgoing share is kept; a second start is ignored and does not change the
        // contact.
        if (isOutgoingShareOngoing()) {
            Log.d(DTAG, "startOutgoingVideoShare - ALREADY SHARING");
            return;
        }
        mContact = contact;
        // PENDING is set before the task is queued, so a repeated start returns early even while
        // the API is still connecting.
        mOutgoingState = ShareState.PENDING;
        mOutgoingSession = null;
        runWithApi(new Runnable() {
            public void run() {
                // The task does nothing if the share was stopped before the API connected, or if a
                // session is already stored.
                if (mOutgoingState != ShareState.PENDING || mOutgoingSession != null) {
                    return;
                }
                try {
                    IVideoSharingSession session = mApi.initiateLiveVideoSharing(contact, mVideoSender);
                    if (session == null) {
                        // A null session is turned into an exception so it takes the same error
                        // path as a failing API call.
                        throw new ClientApiException("No session");
                    }
                    mOutgoingSession = session;
                    session.addSessionListener(mOutgoingSessionListener);
                } catch (Exception e) {
                    Log.e(DTAG, "startOutgoingVideoShare", e);
                    // Error code 0 reaches the listener as a plain failure, since only 102 and 103
                    // have their own meaning.
                    onOutgoingShareError(0);
                }
            }
        });
    }

    /**
     * The call screen is back on the outgoing share: the camera feeds the same sender
     */
    public void resumeOutgoingVideoShare() {
        // The sender keeps running while the call screen is away, so resuming only removes the
        // paused notification.
        Log.d(DTAG, "resumeOutgoingVideoShare");
        removePausedNotification();
    }

    /**
     * Stop the outgoing share
     */
    public void stopOutgoingVideoShare() {
        Log.d(DTAG, "stopOutgoingVideoShare");
        if (mOutgoingState == ShareState.NONE) {
            return;
        }
        // State and fields are cleared before the session is cancelled, so an already-posted
        // session event finds NONE and returns.
        IVideoSharingSession session = mOutgoingSession;
        mOutgoingState = ShareState.NONE;
        mOutgoingSession = null;
        if (session != null) {
            try {
                session.removeSessionListener(mOutgoingSessionListener);
                session.cancelSession();
            } catch (Exception e) {
                Log.e(DTAG, "stopOutgoingVideoShare", e);
            }
        }
        stopIfIdle();
    }

    /**
     * Accept the waiting incoming share, showing its video on the view
     */
    public void startIncomingVideoShare(VideoSurfaceView view) {
        Log.d(DTAG, "startIncomingVideoShare");
        // The surface is attached even when no offer is waiting, so a share that is already
        // running draws on the new view.
        mVideoRenderer.setVideoSurface(view);
        if (mIncomingState != ShareState.WAITING) {
            Log.d(DTAG, "startIncomingVideoShare - NO SHARE WAITING");
            return;
        }
        // PENDING is set before the task is queued, so a second accept finds no offer WAITING and
        // returns.
        mIncomingState = ShareState.PENDING;
        final String sessionId = mIncomingSessionId;
        runWithApi(new Runnable() {
            public void run() {
                // The task does nothing if the offer was stopped or replaced while it waited for
                // the API.
                if (mIncomingState != ShareState.PENDING || !sessionId.equals(mIncomingSessionId)) {
                    return;
                }
                try {
                    // Looks the session up here when the lookup from handleIncomingShareRequest
                    // has not stored one.
                    if (mIncomingSession == null) {
                        mIncomingSession = mApi.getVideoSharingSession(sessionId);
                        if (mIncomingSession == null) {
                            onIncomingShareEnded(false);
                            return;
                        }
                        mIncomingSession.addSessionListener(mIncomingSessionListener);
                    }
                    // The renderer is set before acceptSession so the incoming video has a target
                    // once it starts.
                    mIncomingSession.setMediaRenderer(mVideoRenderer);
                    mIncomingSession.acceptSession();
                } catch (Exception e) {
                    Log.e(DTAG, "startIncomingVideoShare", e);
                    onIncomingShareError(0);
                }
            }
        });
    }

    /**
     * The call screen is back on the incoming share: the video goes to the new view
     */
    public void resumeIncomingVideoShare(VideoSurfaceView view) {
        Log.d(DTAG, "resumeIncomingVideoShare");
        mVideoRenderer.setVideoSurface(view);
        removePausedNotification();
    }

    /**
     * Stop the incoming share, declining it when not accepted yet
     */
    public void stopIncomingVideoShare() {
        Log.d(DTAG, "stopIncomingVideoShare");
        if (mIncomingState == ShareState.NONE) {
            return;
        }
        // An offer still WAITING is rejected, while an accepted one (PENDING or STARTED) is
        // cancelled. For example, declining from the invitation screen before accepting gives
        // rejectSession.
        final boolean isDecline = mIncomingState == ShareState.WAITING;
        final IVideoSharingSession session = mIncomingSession;
        final String sessionId = mIncomingSessionId;
        // State is cleared at once, while the session call runs later with the captured values, so
        // the share counts as stopped even if the API is not connected.
        mIncomingState = ShareState.NONE;
        mIncomingSession = null;
        mIncomingSessionId = null;
        mVideoRenderer.setVideoSurface(null);
        runWithApi(new Runnable() {
            public void run() {
                try {
                    // With no stored session, the offer is looked up by its captured id, which
                    // covers an offer whose lookup task never ran.
                    IVideoSharingSession toStop = session != null ? session : mApi.getVideoSharingSession(sessionId);
                    if (toStop != null) {
                        toStop.removeSessionListener(mIncomingSessionListener);
                        if (isDecline) {
                            toStop.rejectSession();
                        } else {
                            toStop.cancelSession();
                        }
                    }
                } catch (Exception e) {
                    Log.e(DTAG, "stopIncomingVideoShare", e);
                }
            }
        });
        stopIfIdle();
    }

    /**
     * Stop the service when no share is left
     */
    private void stopIfIdle() {
        if (mOutgoingState == ShareState.NONE && mIncomingState == ShareState.NONE) {
            removePausedNotification();
            // The service stays while the call screen is bound
            stopSelf();
        }
    }

    /**
     * Run a task once the rich call API is connected; tasks not run when the API is not
     * available are dropped and the shares waiting for them fail.
     */
    private void runWithApi(Runnable task) {
        // Each task queued while the API is down also asks it to connect again.
        if (mIsApiConnected) {
            task.run();
        } else {
            mPendingTasks.add(task);
            mApi.connectApi();
        }
    }

    /**
     * Each callback only posts to mHandler, so the connected flag, the task queue and the share
     * states are changed only on that thread.
     */
    private final ClientApiListener mApiListener = new ClientApiListener() {
        public void handleApiConnected() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiConnected");
                    mIsApiConnected = true;
                    // The queue is copied and cleared before the tasks run, so they are never
                    // iterated while being changed and none runs twice.
                    List<Runnable> tasks = new ArrayList<Runnable>(mPendingTasks);
                    mPendingTasks.clear();
                    for (Runnable task : tasks) {
                        task.run();
                    }
                }
            });
        }

        public void handleApiDisabled() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiDisabled");
                    apiLost();
                }
            });
        }

        public void handleApiDisconnected() {
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(DTAG, "handleApiDisconnected");
                    apiLost();
                }
            });
        }
    };

    /**
     * The core is not available: every share fails
     */
    private void apiLost() {
        // Queued tasks are dropped, and each direction that is not NONE reports
        // handleSharingError(0) to its listener and ends.
        mIsApiConnected = false;
        mPendingTasks.clear();
        if (mOutgoingState != ShareState.NONE) {
            onOutgoingShareError(0);
        }
        if (mIncomingState != ShareState.NONE) {
            onIncomingShareError(0);
        }
    }

    /**
     * Size of the incoming video changed
     */
    private final VideoRenderer.IVideoResizeListener mResizeListener = new VideoRenderer.IVideoResizeListener() {
        // The listener is read into a local so it can be checked for null once and then called.
        public void handleVideoResized(int width, int height) {
            IShareEventListener listener = mIncomingEventListener;
            if (listener != null) {
                listener.handleVideoResized(width, height);
            }
        }
    };

    /**
     * Events of the outgoing session
     */
    private final IVideoSharingEventListener.Stub mOutgoingSessionListener = new IVideoSharingEventListener.Stub() {
        public void handleSessionStarted() {
            mHandler.post(new Runnable() {
                public void run() {
                    // Only a share still waiting for the remote can start, so a start event
                    // arriving after a stop or an end is ignored.
                    if (mOutgoingState != ShareState.PENDING) {
                        return;
                    }
                    mOutgoingState = ShareState.STARTED;
                    IShareEventListener listener = mOutgoingEventListener;
                    if (listener != null) {
                        // Outgoing and incoming starts both pass true.
                        listener.handleSessionStarted(true);
                    }
                }
            });
        }

        public void handleSessionAborted(int reason) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mOutgoingState == ShareState.NONE) {
                        return;
                    }
                    // The listener is read before the share ends, and the share ends before the
                    // listener is called. The listener therefore sees the share as over and can
                    // set up a new one.
                    IShareEventListener listener = mOutgoingEventListener;
                    endOutgoingShare();
                    if (listener != null) {
                        listener.handleSessionAborted();
                    }
                }
            });
        }

        public void handleSessionTerminatedByRemote() {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mOutgoingState == ShareState.NONE) {
                        return;
                    }
                    IShareEventListener listener = mOutgoingEventListener;
                    endOutgoingShare();
                    if (listener != null) {
                        listener.handleSessionTerminatedByRemote();
                    }
                }
            });
        }

        // The core's error code is passed to the listener unchanged, after the share has ended.
        public void handleSharingError(final int error) {
            mHandler.post(new Runnable() {
                public void run() {
                    onOutgoingShareError(error);
                }
            });
        }
    };

    /**
     * Events of the incoming session
     */
    private final IVideoSharingEventListener.Stub mIncomingSessionListener = new IVideoSharingEventListener.Stub() {
        public void handleSessionStarted() {
            mHandler.post(new Runnable() {
                public void run() {
                    // Only an accepted share in PENDING moves to STARTED; a start on an offer the
                    // user has not accepted is ignored.
                    if (mIncomingState != ShareState.PENDING) {
                        return;
                    }
                    mIncomingState = ShareState.STARTED;
                    IShareEventListener listener = mIncomingEventListener;
                    if (listener != null) {
                        listener.handleSessionStarted(true);
                    }
                }
            });
        }

        // The abort reason is not used; the listener gets handleSessionAborted.
        public void handleSessionAborted(int reason) {
            mHandler.post(new Runnable() {
                public void run() {
                    onIncomingShareEnded(false);
                }
            });
        }

        public void handleSessionTerminatedByRemote() {
            mHandler.post(new Runnable() {
                public void run() {
                    onIncomingShareEnded(true);
                }
            });
        }

        public void handleSharingError(final int error) {
            mHandler.post(new Runnable() {
                public void run() {
                    onIncomingShareError(error);
                }
            });
        }
    };

    /**
     * Ends the share on this side only, without cancelling the session, for cases where the
     * session has already ended or failed.
     */
    private void endOutgoingShare() {
        mOutgoingState = ShareState.NONE;
        if (mOutgoingSession != null) {
            try {
                mOutgoingSession.removeSessionListener(mOutgoingSessionListener);
            } catch (RemoteException e) {
                Log.e(DTAG, "endOutgoingShare", e);
            }
        }
        mOutgoingSession = null;
        stopIfIdle();
    }

    private void onOutgoingShareError(int error) {
        // The NONE check makes duplicate or late errors no-ops, so the listener hears about each
        // share's end at most once.
        if (mOutgoingState == ShareState.NONE) {
            return;
        }
        IShareEventListener listener = mOutgoingEventListener;
        endOutgoingShare();
        if (listener != null) {
            listener.handleSharingError(error);
        }
    }

    /**
     * The incoming share ended by the remote (terminated) or before it could start (aborted)
     */
    private void onIncomingShareEnded(boolean byRemote) {
        // Returns early if the share has already ended or been stopped, so the listener is told of
        // its end at most once.
        if (mIncomingState == ShareState.NONE) {
            return;
        }
        IShareEventListener listener = mIncomingEventListener;
        endIncomingShare();
        if (listener != null) {
            if (byRemote) {
                listener.handleSessionTerminatedByRemote();
            } else {
                listener.handleSessionAborted();
            }
        }
    }

    /**
     * Same pattern as the outgoing error path: the share ends before the listener hears the code.
     */
    private void onIncomingShareError(int error) {
        if (mIncomingState == ShareState.NONE) {
            return;
        }
        IShareEventListener listener = mIncomingEventListener;
        endIncomingShare();
        if (listener != null) {
            listener.handleSharingError(error);
        }
    }

    /**
     * Detaches the surface and drops the session and its id without rejecting or cancelling it,
     * because the session has already ended or failed.
     */
    private void endIncomingShare() {
        mIncomingState = ShareState.NONE;
        if (mIncomingSession != null) {
            try {
                mIncomingSession.removeSessionListener(mIncomingSessionListener);
            } catch (RemoteException e) {
                Log.e(DTAG, "endIncomingShare", e);
            }
        }
        mIncomingSession = null;
        mIncomingSessionId = null;
        mVideoRenderer.setVideoSurface(null);
        stopIfIdle();
    }

    /**
     * Receiver of the video share invitations of the core: the share is handed to the service
     */
    public static class InvitationReceiver extends BroadcastReceiver {
        /**
         * Copies the core's contact, display name and session id extras into a start command. A
         * missing id or contact is then ignored by handleIncomingShareRequest.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DTAG, "InvitationReceiver.onReceive");
            Intent serviceIntent = IpCallIntentApi.createIncomingVideoShareIntent(
                    intent.getStringExtra("contact"),
                    intent.getStringExtra("contactDisplayname"),
                    intent.getStringExtra("sessionId"));
            serviceIntent.setClass(context, VideoShareService.class);
            context.startService(serviceIntent);
        }
    }
}
