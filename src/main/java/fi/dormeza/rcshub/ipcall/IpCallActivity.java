/*
 * Runs the in-call screen for an IP voice call, a live video call or a video share, and keeps
 * every control in step with the state of its call fragments. onCreate adds either one video-call
 * fragment, or a voice-call fragment plus a video-share fragment, to mIpCallFragments; these
 * fragments then report their lifecycle through the IIpCallFragmentListener callbacks. Nearly
 * every callback, resume and new intent ends in updateIncallUi, which rebuilds visibility, button
 * enabling, proximity, screen-on and audio routing. It derives all of this from the fragment
 * states taken together and from the circuit-switched (CS) call state. The audio manager comes
 * from the last fragment that supplies one, or else the default one. Ending goes through
 * finishAfter, which schedules a single finish task.
 */
package fi.dormeza.rcshub.ipcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.application.ContactItem;
import fi.dormeza.rcshub.application.ContactPhoneNumbers;
import fi.dormeza.rcshub.application.SiltaHomeActivity;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.filetransfer.FileTransferInitiateActivity;
import fi.dormeza.rcshub.imageshare.ImageShareInitiateActivity;
import fi.dormeza.rcshub.location.IncallLocationActivity;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.utils.RoundedRectBitmapDrawable;
import fi.dormeza.rcshub.utils.Utils;
import fi.dormeza.rcshub.videoshare_new.VideoShareInvitationActivity;
import fi.dormeza.rcshub.videoshare_new.VideoShareService;

import java.util.ArrayList;
import java.util.List;

/**
 * IP call UI
 */
public class IpCallActivity extends FragmentActivity implements
		IpCallRingingControlsFragment.RingingActionListener,
		IIpCallFragmentListener,
		IpCallAudioManager.IIpCallAudioRoutingListener {

    /**
     * Log tag shared by the activity and the nested Animator class.
     */
    private static final String DTAG = "IpCallActivity";

    /**
     * Whether the top bar and menu count as shown. showMenu and hideMenu only animate when this
     * flag changes. updateIncallUi uses it for visibility when no fragment is ringing, and it is
     * restored after recreation.
     */
    private boolean mIsMenuVisible = true;

    /**
     * Delay of 6000 ms after a video fragment starts before mHideMenuRunnable slides the menu out.
     */
    private final static long MENU_HIDE_TIMEOUT = 6 * 1000;

    /**
     * Fragment tags used both when adding fragments and when finding retained fragments again
     * after recreation, so each tag maps to at most one fragment.
     */
    private static final String IP_CALL_FRAGMENT = "IpCallFragment";

    private static final String VIDEO_CALL_FRAGMENT = "VideoCallFragment";
    
    private static final String VIDEO_SHARE_FRAGMENT = "VideoShareFragment";
    
    // Extras keys
    private final static String KEY_IS_MENU_VISIBLE = "isMenuVisible";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private final static String KEY_IS_VIDEO_CALL = "isVideoCall";
    
    private final static String KEY_WAS_SPEAKER_ON = "wasSpeakerOn";

    /**
     * Application context, used for loading the contact photo and reading resource values in the
     * avatar layout.
     */
    private Context mContext = null;
    
    /**
     * Handler bound to the looper of the thread that constructs the activity. All posted and
     * delayed UI work (finish, menu hide, invitation launch, button texts) runs through it.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Non-null once finishAfter has scheduled a finish. It guards against scheduling finish more
     * than once.
     */
    private Runnable mFinishTask = null;
    
    /**
     * Either injected through the two-argument constructor or filled in with the support fragment
     * manager in onCreate.
     */
    private FragmentManager mFragmentManager = null;
    
    private String mContactNumber = null;

    private String mContactDisplayName = null;
    
    /**
     * Chooses between the video-call layout (menu, mute button) and the voice-call layout. It
     * comes from the intent extra and is overwritten by saved state after recreation.
     */
    boolean mIsVideoCall = false;
    
    /**
     * Speakerphone state captured before the call touched audio, handed to fragments through
     * wasSpeakerActivated.
     */
    private boolean mWasSpeakerOn = false;
    
    /**
     * Contact photo loaded once and reused on every ringing-image relayout.
     */
    private Bitmap mAvatar = null;

    private ImageView mAvatarImageView = null;
    
    private int mAvatarMinimumSize = 0;
    
    private int mAvatarLayoutPrevWidth = 0;
    
    private int mAvatarLayoutPrevHeight = 0;
    
    /**
     * Call fragments in creation order. The order matters: getAudioManager lets later fragments
     * override earlier ones, and the short-circuit OR loops stop at the first fragment that
     * answers true.
     */
    private List<IIpCallFragment> mIpCallFragments = new ArrayList<IIpCallFragment>();
    
    /**
     * Fallback audio manager, used when no fragment returns its own.
     */
    private IIpCallAudioManager mDefaultAudioManager = null;

    /**
     * Wi-Fi call flag, read from the intent and OR-ed with the settings value on every resume, so
     * once true it stays true. finishAfter uses it to decide whether to move the task to the back.
     */
    private boolean mIsWifiCall = false;

    /**
     * No-argument constructor used when the platform creates the activity; both managers are then
     * created in onCreate.
     */
    public IpCallActivity() {
    }

    /**
     * Constructor for passing the audio manager and the fragment manager
     * @param audioManager IP and CS call audio manager
     * @param fragmentManager Fragment manager
     */
    public IpCallActivity(IIpCallAudioManager audioManager, FragmentManager fragmentManager) {
        // With injected managers, onCreate skips creating its own. mWasSpeakerOn then stays false,
        // because it is only captured when onCreate builds the audio manager itself.
        mDefaultAudioManager = audioManager;
        mFragmentManager = fragmentManager;
    }

    /*-------------------------------------------------------------;>
     * ANDROID LIFECYCLE METHODS 
     *-------------------------------------------------------------;>*/
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must exist before setupIncallUi looks up views, and both
        // managers must exist before fragments are created and queried.
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_call_ui);
        
        mContext = getApplicationContext();

        if (!getResources().getBoolean(R.bool.dual_pane) && "OPENRCS".equalsIgnoreCase("vowifi")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Falls back to the support fragment manager unless one was injected.
        if (null == mFragmentManager) {
            mFragmentManager = getSupportFragmentManager();
        }
        if (null == mDefaultAudioManager) {
            // Create the audio manager for the call
            mDefaultAudioManager = new IpCallAudioManager(this);
            // Captured only on a fresh start. After recreation the value is restored in
            // onRestoreInstanceState instead, so the in-call speaker state never replaces the
            // pre-call one.
            if (null == savedInstanceState) {
                // The audio manager was just instantiated, store the current state of the speaker 
                mWasSpeakerOn = mDefaultAudioManager.isSpeakerphoneOn();
            }
        }

        Intent intent = getIntent();

        // Get extras
        mContactNumber = intent.getStringExtra("contact");
        mContactDisplayName = intent.getStringExtra("contactDisplayName");
        // The Wi-Fi flag is read from the intent through IpCallIntentApi.
        mIsWifiCall = IpCallIntentApi.isWifiCall(intent);
        mAvatarMinimumSize = getResources().getDimensionPixelSize(R.dimen.contact_details_avatar_size);

        // The video_call extra decides which fragment set is built; the default is a voice call.
        mIsVideoCall = intent.getBooleanExtra(
                "video_call",
                false);

        // A video call gets a single fragment in the video menu container. A voice call gets a
        // VoIP fragment and a video-share fragment, both in the voice menu container.
        if (mIsVideoCall) {
            // LVC
            IIpCallFragment fragment = createIpVideoCallFragment();
            mIpCallFragments.add(fragment);
        } else {
            // VoIP
            IIpCallFragment fragment = createIpCallFragment();
            mIpCallFragments.add(fragment);
            // VS
            IIpCallFragment videoShareFragment = createVideoShareFragment();
            mIpCallFragments.add(videoShareFragment);
        }
        
        // Runs after the fragments are in the list, because setupAudioControlButtons goes through
        // getAudioManager, which queries them.
        setupIncallUi();

		if (intent.getBooleanExtra("enable_speaker", false) && "OPENRCS".equalsIgnoreCase("vowifi")) {
			if (!getAudioManager().isSpeakerphoneOn()) {
				boolean status = getAudioManager().setSpeakerphoneOnBySystem(
						true);
				setToggleButtonChecked(R.id.ipCallUiSpeakerphoneButton, status);
			}
		}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents carrying the notification flag or an incoming or outgoing IP call action are
        // ignored here. Among the rest, only the incoming or outgoing video share actions cause
        // any work.
        Log.d(DTAG, "onNewIntent");

        // Check the intent action that is to be used to notify the activity
        // To move the task to front: if the intent does not come from IpCallNotification or IpCallActivity
        if (!intent.getBooleanExtra("isNotificationIntent", false)
                && !"actionIncomingIpCall".equals(intent.getAction())
                && !"actionOutgoingIpCall".equals(intent.getAction())) {
            // The action decides the share direction; any other action leaves isShareMode false
            // and the intent is dropped.
            boolean isIncoming = "actionIncomingVs".equals(intent.getAction());
            boolean isOutgoing = "actionOutgoingVs".equals(intent.getAction());
            boolean isShareMode = isIncoming || isOutgoing;
            
            if (isShareMode) {
                // New intent for video share - find the fragment
                final IIpCallFragment fragment
                        = (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_SHARE_FRAGMENT);
                // Without the share fragment the intent is only logged and the current intent
                // stays in place.
                if (fragment == null) {
                    // NOT FOUND!!
                    Log.e(DTAG, "onNewIntent - SHARE FRAGMENT MISSING!");
                } else {
                    // Set the new intent
					setIntent(new Intent(intent));

					// Before this check, a copy of the intent became the activity intent, so later
					// getIntent calls in onFragmentInitialized, isRinging and setupRingingImage
					// see the video-share action.
					if (isIncoming) {
                        // Check if we should show user the acceptance UI
                        if (intent.getBooleanExtra("show_acceptance", false)) {
                            
                            // Proximity handling is turned off before the invitation screen opens,
                            // so the proximity fragment is not active while that screen is shown.
                            disableProximityHandling();
                            
                            // Show the video share invitation UI
                            final Intent invitationIntent = new Intent(intent);
                            // Delay the showing of the invitation UI
                            mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
	                                // Runs 100 ms after posting and reuses a copy of the incoming
	                                // intent, so its action and extras reach the invitation
	                                // activity unchanged.
	                                invitationIntent.setClass(getApplicationContext(),
	                                		VideoShareInvitationActivity.class);
	                                invitationIntent.setFlags(
	                                        Intent.FLAG_ACTIVITY_NEW_TASK);
	                                startActivity(invitationIntent);                                    
								}
                            }, 100);
                        } else {
                            // Accept call automatically
                            fragment.accept();
							if (intent.getBooleanExtra(
									"enable_speaker",
									false)
									&& "OPENRCS"
											.equalsIgnoreCase("vowifi")) {
								boolean status = getAudioManager()
										.setSpeakerphoneOnBySystem(true);
								setToggleButtonChecked(
										R.id.ipCallUiSpeakerphoneButton, status);
							}
                        }
                    } else {
                        // Outgoing VS - start the VS mechanism
                        fragment.start();
						if (RcsSettings.getInstance().isWifiCallActive() && "OPENRCS"
								.equalsIgnoreCase("vowifi")) {
							boolean status = getAudioManager()
									.setSpeakerphoneOnBySystem(true);
							setToggleButtonChecked(
									R.id.ipCallUiSpeakerphoneButton, status);
						}
                    }
                    // Refreshes the controls once the share fragment has been accepted or started.
                    updateIncallUi();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(DTAG, "onStart");
        super.onStart();
        // Reports this screen to the tracker each time the activity becomes visible.
        Utils.sendScreenToTracker(this, getLocalClassName());
    }

    @Override
    protected void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();

        // Sticky OR: a call counts as Wi-Fi if either the intent said so or the settings report an
        // active Wi-Fi call at any resume.
        mIsWifiCall = mIsWifiCall || RcsSettings.getInstance().isWifiCallActive();

        // Show the call UI over the lock screen and turn the screen on
        unlockScreen();

        // Make sure UI is up-to-date:
        updateIncallUi();
        // Make sure the audio selections' UI is not forgotten:
        setupAudioControlButtons();
        // Make sure the Chat button has correct text
        setChatButtonTexts();
    }

    @Override
    protected void onPause() {
        Log.d(DTAG, "onPause");
        super.onPause();

        // Stops avatar relayouts while paused; updateIncallUi registers the listener again if the
        // call is still ringing.
        if (mAvatarImageView != null) {
            mAvatarImageView.getViewTreeObserver().removeOnPreDrawListener(mAvatarPreDrawListener);
        }
    }
    
    @Override
    protected void onStop() {
        Log.d(DTAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(DTAG, "onDestroy");
        super.onDestroy();

        // getAudioManager may return a fragment's manager rather than the default one. Routing
        // callbacks and audio focus are released on whichever manager is current.
        final IIpCallAudioManager manager = getAudioManager();
        if (manager != null) {
            manager.disableAudioRoutingHandling();
        
            // Abandon audio focus every time the call ends
            manager.abandonAudioFocus();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(DTAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The menu is saved as visible while ringing, even though the ringing layout hides it, so
        // the restored UI shows the menu once the call connects.
        View menu = getCurrentMenu();
        outState.putBoolean(
                KEY_IS_MENU_VISIBLE,
                isCallRinging() || (menu.getVisibility() == View.VISIBLE));
        outState.putBoolean(KEY_IS_VIDEO_CALL, mIsVideoCall);
        outState.putBoolean(KEY_WAS_SPEAKER_ON, mWasSpeakerOn);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(DTAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Each key falls back to the field's initial value when it is missing.
            mIsMenuVisible = savedInstanceState.getBoolean(KEY_IS_MENU_VISIBLE, true);
            mIsVideoCall = savedInstanceState.getBoolean(KEY_IS_VIDEO_CALL, false);
            mWasSpeakerOn = savedInstanceState.getBoolean(KEY_WAS_SPEAKER_ON, false);
        }
    }
    
    @Override
    public void onBackPressed() {
        Log.d(DTAG, "onBackPressed");

        boolean consumed = false;
        // Short-circuit OR: once one fragment returns true, later fragments are not asked. With
        // VoIP first and video share second, a consuming VoIP fragment means the share fragment
        // never sees the back press.
        for (IIpCallFragment fragment : mIpCallFragments) {
            consumed = consumed || fragment.onBackPressed();
        }
        if (!consumed) {
            // No fragment handled back, so the activity finishes at once through finishAfter.
            finishAfter(0);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(DTAG, "onKeyDown");
        
        boolean consumed = false;

        // Whether any fragment is ringing is passed to adjustVolume, so the audio manager can
        // treat the ringing phase differently from the connected call.
        boolean isRinging = isCallRinging();

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            // Suppress key and adjust volume accordingly if needed
            Log.d(DTAG, "onKeyDown - KEYCODE_VOLUME_DOWN");
            getAudioManager().adjustVolume(AudioManager.ADJUST_LOWER, isRinging);
            // Consume the key event
            consumed = true;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // Suppress key and adjust volume accordingly if needed
            Log.d(DTAG, "onKeyDown - KEYCODE_VOLUME_UP");
            getAudioManager().adjustVolume(AudioManager.ADJUST_RAISE, isRinging);
            // Consume the key event
            consumed = true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Consume the key so that the default onBackPressed implementation won't be called
            consumed = true;
        }

        // super.onKeyDown still runs for every key, but its result is discarded. The return value
        // is only the local flag, so keys other than volume and back report not consumed.
        super.onKeyDown(keyCode, event);
        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The hardware menu key acts like tapping the video area; toggleMenuVisibility only does
        // anything while video is on.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenuVisibility(null);
            consumed = true;
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    /*-------------------------------------------------------------;>
     * RingingActionListener methods 
     *-------------------------------------------------------------;>*/
    
    @Override
    public void onAnswerAction() {
        Log.d(DTAG, "onAnswerAction");
        // Posted to the handler, so accepting runs after the ringing controls' callback has
        // returned. Audio focus is requested only after accept succeeds for an existing fragment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final IIpCallFragment fragment = getIncomingIpCallFragment();
                if (fragment != null) {
                    fragment.accept();
                    updateIncallUi();
                    // Get audio focus when starting the call (release focus in onDestroy)
                    getAudioManager().requestAudioFocus();
                }
            }
        });
    }

    @Override
    public void onRejectAction() {
        Log.d(DTAG, "onRejectAction");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any failure while rejecting is logged and swallowed, leaving the UI as it was.
                try {
                    final IIpCallFragment fragment = getIncomingIpCallFragment();
                    if (fragment !=  null) {
                        fragment.reject();
                        
                        // Update the UI
                        updateIncallUi();
                    }
                } catch (Exception e) {
                    Log.e(DTAG, "Error in ending the call", e);
                }
            }
        });
    }

    @Override
    public boolean isRinging() {
        Log.d(DTAG, "isIncoming");
        boolean isRinging = false;
        // Ringing here depends only on the start action and on connection. For example, an
        // actionIncomingIpCall intent with no fragment connected gives true; once any fragment
        // connects, or for any outgoing action, the result is false.
        final String startAction = getIntent().getAction();
        if ("actionIncomingIpCall".equals(startAction)
                || "actionIncomingIpVideoCall".equals(startAction)) {
            // Check if any call fragment has connected
            boolean isCallConnected = false;
            for (IIpCallFragment fragment : mIpCallFragments) {
                isCallConnected = isCallConnected || fragment.isCallConnected();
            }
            isRinging = !isCallConnected;
        }
        return isRinging;
    }

    /*-------------------------------------------------------------;>
     * IIpCallFragmentListener methods 
     *-------------------------------------------------------------;>*/

    @Override
    public void onFragmentInitialized(IIpCallFragment fragment, boolean isReconnectEvent) {
        Log.d(DTAG, "onFragmentInitialized");
        // The UI is refreshed first, since this fragment may have been the last one still
        // initializing, which makes the in-call layout visible.
        updateIncallUi();
        final String startAction = getIntent().getAction();
        if ("actionOutgoingIpVideoCall".equals(startAction) ||
                "actionIncomingIpVideoCall".equals(startAction)) {
            final IIpCallFragment callFragment
                    = (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);
            // LVC
            if (!isReconnectEvent && fragment == callFragment) {
                if ("actionOutgoingIpVideoCall".equals(startAction)) {
                    callFragment.start();
                } else if ("actionIncomingIpVideoCall".equals(startAction)) {
                    // Incoming LVC is automatically accepted
                }
            }
        } else {
            // Voice-call path: the initialized fragment is compared by identity with both tagged
            // fragments, so only the matching one is started or accepted.
            final IIpCallFragment triggeredShareFragment
            = (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_SHARE_FRAGMENT);
            // VS
            if (!isReconnectEvent && fragment == triggeredShareFragment) {
                // Video Share
                
                // Start fragment immediately
                if ("actionOutgoingVs".equals(startAction)) {
                    // An outgoing share starts immediately and switches the speaker on; the toggle
                    // mirrors the status returned rather than assuming success.
                    triggeredShareFragment.start();
					boolean status = getAudioManager()
							.setSpeakerphoneOnBySystem(true);
					setToggleButtonChecked(R.id.ipCallUiSpeakerphoneButton,
							status);
                } else if ("actionIncomingVs".equals(startAction)) {

                    // Accept the fragment immediately. Delays will be handled internally
                    triggeredShareFragment.accept();
                }
            }
            // VoIP
            final IIpCallFragment callFragment = (IIpCallFragment)mFragmentManager.findFragmentByTag(IP_CALL_FRAGMENT);
            // Only an outgoing VoIP call starts here. An incoming one waits for the answer action
            // in onAnswerAction.
            if (!isReconnectEvent && fragment == callFragment) {
                if ("actionOutgoingIpCall".equals(startAction)) {
                    callFragment.start();
                }
            }
        }
    }

    @Override
    public void onFragmentStarting(IIpCallFragment fragment, boolean isReconnectEvent) {
        Log.d(DTAG, "onFragmentStarting");
        updateIncallUi();        
        // Hide the menu only when video and audio are enabled
        if (fragment.isVideoEnabled()) {
            if (isIpAudioEnabled() || isCsAudioEnabled()) {
                // Start the hide menu timer
                mHandler.postDelayed(mHideMenuRunnable, MENU_HIDE_TIMEOUT);
            }
        }
    }

    @Override
    public void onFragmentStarted(IIpCallFragment fragment, boolean isReconnectEvent) {
        Log.d(DTAG, "onFragmentStarted");
        updateIncallUi();
    }

    @Override
    public void onFragmentStopping(IIpCallFragment fragment) {
        Log.d(DTAG, "onFragmentStopping");
        updateIncallUi();
        if (fragment.isVideoEnabled()) {
            // Remove the hide menu timer
            mHandler.removeCallbacks(mHideMenuRunnable);
            // Post the launch of the show menu 
            mHandler.post(new Runnable() {
				@Override
				public void run() {
                    showMenu();
				}
            });
        }
    }

    @Override
    public void onFragmentStopped(IIpCallFragment fragment) {
        Log.d(DTAG, "onFragmentStopped");

        // Automatically finish the activity if all fragments have stopped
        if (areFragmentsStopped()) {
            finishAfter(0);
        } else {
            updateIncallUi();
        }
    }

    @Override
    public void onFragmentStatusChanged(IIpCallFragment fragment) {
        Log.d(DTAG, "onFragmentStatusChanged");
        updateIncallUi();
    }

    /*-------------------------------------------------------------;>
     * IIpCallAudioRoutingListener methods 
     *-------------------------------------------------------------;>*/

    @Override
    public void speakerphoneStateChanged(boolean isEnabled) {
        // Called by the audio manager after updateIncallUi registers this activity through
        // enableAudioRoutingHandling, so external routing changes update the toggle.
        Log.d(DTAG, "speakerphoneStateChanged - isEnabled: " + isEnabled);
        // Update the speakerphone button visuals
        setToggleButtonChecked(R.id.ipCallUiSpeakerphoneButton, isEnabled);
    }

    @Override
    public void muteStateChanged(boolean isEnabled) {
        Log.d(DTAG, "muteStateChanged - isEnabled: " + isEnabled);
        // Update the mute button visuals
        setToggleButtonChecked(R.id.ipCallUiMuteButton, isEnabled);
    }

    /*-------------------------------------------------------------;>
     * BUTTON CLICK HANDLERS
     *-------------------------------------------------------------;>*/
    
    /**
     * Toggle the menu visibility when video is enabled
     * @param doNotUse Not used
     */
    public void toggleMenuVisibility(View doNotUse) {
        Log.d(DTAG, "toggleMenuVisibility");
        // Only works while video is on. The decision comes from the menu view's actual visibility,
        // not from mIsMenuVisible.
        if (isVideoEnabled()) {
            View menu = getCurrentMenu();
            final boolean isMenuVisibleCurrently
                    = menu.getVisibility() == View.VISIBLE;
            if (isMenuVisibleCurrently) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    }

    /**
     * End call button click handler
     */
    public void onEndCallButtonClick(View button) {
        Log.d(DTAG, "onEndCallButtonClick");
        // Disable the button immediately
        button.setEnabled(false);
        boolean consumed = false;
        for (IIpCallFragment fragment : mIpCallFragments) {
            consumed = consumed || fragment.onButtonClick(button);
        }
        // Release audio focus every time the call ends
        getAudioManager().abandonAudioFocus();
        if (!consumed) {
            // Finish the activity only if no fragment consumes the event
            finishAfter(0);
        }
    }

    public void onMuteButtonClick(View button) {
        Log.d(DTAG, "onMuteButtonClick");
        // The toggle is set from the state toggleMute returns, so it shows the manager's state
        // rather than only the click's own toggle.
        boolean newState = getAudioManager().toggleMute();
        ((ToggleButton)button).setChecked(newState);
    }

    public void onSpeakerphoneButtonClick(View button) {
        Log.d(DTAG, "onSpeakerphoneButtonClick");
        // Same pattern as mute. Unlike the click loops, every fragment is told about the new
        // speaker state, with no short-circuit.
        boolean newState = getAudioManager().toggleSpeakerphone();
        ((ToggleButton)button).setChecked(newState);
        // Notify the fragments about the speaker status change
        for (IIpCallFragment fragment : mIpCallFragments) {
            fragment.onSpeakerStatusChanged(newState);
        }
    }

    public void onChatButtonClick(View button) {
        Log.d(DTAG, "onChatButtonClick");
		Intent intent = new Intent();

		// On dual-pane layouts the home activity opens its recent view; otherwise the chat is
		// opened through an intent action.
		if (Utils.isDualPaneLayoutSupported(this)) {
			intent.setClass(getApplicationContext(), SiltaHomeActivity.class);
			intent.putExtra("openRecentView", true);
		} else {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
		}

		// If no cached contact matches the number, a temporary contact is built with the call
		// number as its primary mobile number.
		ContactItem ci = ChatUtils.getContactItem(mContactNumber);

		// if ci is still null, create temporary item
		if (ci == null) {
			ci = new ContactItem();
			ArrayList<ContactPhoneNumbers> pNums = new ArrayList<ContactPhoneNumbers>();
			ContactPhoneNumbers pNum = new ContactPhoneNumbers();
			pNum.setPhoneNumber(mContactNumber);
			pNum.setPrimaryStatus(true);
			pNum.setPhoneNumberType(getString(R.string.phoneTypeMobile));
			pNums.add(pNum);
			ci.setPhoneNumList(pNums);
			// A temporary contact goes into the cache only if it has a phonebook name or an alias.
			if (ci.isPbNameSet() || ci.getAlias() != null) {
				ChatUtils.setContactItem(ci);
			}
		}

		intent.putExtra("contactItem", ci);
		intent.putExtra("isOriginator", true);
		intent.putExtra("chatOpenVkb", true);
		
		// CLEAR_TOP with SINGLE_TOP reuses an existing matching activity in the task instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

    }
    
    public void onSwitchCameraButtonClick(View button) {
        Log.d(DTAG, "onSwitchCameraButtonClick");
        // The click goes to fragments until one consumes it; nothing else happens here.
        boolean consumed = false;
        for (IIpCallFragment fragment : mIpCallFragments) {
            consumed = consumed || fragment.onButtonClick(button);
        }
    }

    public void onLiveVideoButtonClick(View button) {
        Log.d(DTAG, "onLiveVideoButtonClick");
        boolean consumed = false;
        for (IIpCallFragment fragment : mIpCallFragments) {
            consumed = consumed || fragment.onButtonClick(button);
        }
        // Only after a fragment has handled the click is the live-video toggle read. The speaker
        // then follows it: on with video, off without. The speaker toggle mirrors the returned
        // status.
        if (consumed) {
            ToggleButton hdVideoButton = (ToggleButton)findViewById(R.id.ipCallUiLiveVideoButton);
            boolean newState = hdVideoButton.isChecked();
            // Enable speaker if video is on
            boolean status = getAudioManager().setSpeakerphoneOnBySystem(newState);
            setToggleButtonChecked(R.id.ipCallUiSpeakerphoneButton, status);
        }
    }

    /*-------------------------------------------------------------;>
     * HELPER METHODS
     *-------------------------------------------------------------;>*/
    
    /**
     * Lock screen orientation according to the current orientation
     */
    protected void lockCurrentScreenOrientation() {
        Log.d(DTAG, "lockCurrentScreenOrientation");
        // Utils maps the current display orientation to a value that setRequestedOrientation
        // accepts.
        int screenOrientation = Utils.getScreenOrientation(this);
        setRequestedOrientation(screenOrientation);
    }
    
    /**
     * Lock screen orientation
     * @param screenOrientation ActivityInfo screen orientation values
     */
    protected void lockScreenOrientation(int screenOrientation) {
        Log.d(DTAG, "lockScreenOrientation");
        setRequestedOrientation(screenOrientation);
    }

    /**
     * Unlock orientation
     */
    protected void unlockScreenOrientation() {
        Log.d(DTAG, "unlockScreenOrientation");
        // Only requests a change when the orientation is not already unspecified.
        if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != getRequestedOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Check if the IP call is on hold
     */
    protected boolean isIpCallOnHold() {
        boolean onHold = false;
        // True if any fragment reports hold; the loop stops asking after the first true.
        for (IIpCallFragment fragment : mIpCallFragments) {
            onHold = onHold || fragment.isCallOnHold();
        }
        Log.d(DTAG, "isIpCallOnHold: " + onHold);
        return onHold;
    }

    /**
     * Initialize the incall ui components that are independent of the call state
     */
    private void setupIncallUi() {
        Log.d(DTAG, "setupIncallUi");

        // Mute and speaker start disabled until updateIncallUi finds an audio path. Chat is
        // enabled only when IM sessions are supported.
        setupAudioControlButtons();
        setupRingingImage();
        setupContactName();
        // Disable the audio control buttons initially
        findViewById(R.id.ipCallUiMuteButton).setEnabled(false);
        findViewById(R.id.ipCallUiSpeakerphoneButton).setEnabled(false);
        // Enable/disable the chat button 
        findViewById(R.id.ipCallUiChatButton).setEnabled(RcsSettings.getInstance().isImSessionSupported());
        setChatButtonTexts();
    }

    /**
     * Setup the state of the audio control buttons
     */
    private void setupAudioControlButtons() {
        Log.d(DTAG, "setupAudioControlButtons");
        // Toggles are read from the current audio manager, so they reflect state changed while the
        // activity was away.
        boolean isMuted = getAudioManager().isMicrophoneMute();
        boolean isSpeakerOn = getAudioManager().isSpeakerphoneOn();
        // Update the audio control buttons state
        setToggleButtonChecked(R.id.ipCallUiMuteButton, isMuted);
        setToggleButtonChecked(R.id.ipCallUiSpeakerphoneButton, isSpeakerOn);
    }
    
    private void setupRingingImage() {
        Log.d(DTAG, "setupRingingImage");
        mAvatarImageView = (ImageView)findViewById(R.id.ipCallUiRingingImage);
        final String startAction = getIntent().getAction();
        // Only incoming calls get the avatar. It stays invisible until updateRingingImageLayout
        // has a measured view and a bitmap, and out-of-memory while loading or scaling is only
        // logged.
        if ("actionIncomingIpCall".equals(startAction)
                || "actionIncomingIpVideoCall".equals(startAction)) {
            // Only show the ringing image when the call is ringing
            mAvatarImageView.setVisibility(View.INVISIBLE);

            // Create the contact avatar
            if (mAvatar == null) {
                // Loaded once per activity instance; relayouts reuse it.
                mAvatar = Utils.getContactPhoto(mContext, mContactNumber, true);
            }
            try {
                // Update the layout
                updateRingingImageLayout();
            } catch (OutOfMemoryError error) {
                Log.d(DTAG, "image loading failed: out of memory");
            }
        }
    }
    
    private void updateRingingImageLayout() {
        // Does nothing until a bitmap exists and the view has been measured; the pre-draw listener
        // retries on each frame. Example: a 200x100 avatar in a 300x400 content area has width <
        // height, so height = 300 * 0.5 = 150, giving a 300x150 scale. Then width > height, so
        // croppedWidth = 150 and the crop is 150x150.
        if (mAvatar != null && mAvatarImageView.getWidth() > 0 && mAvatarImageView.getHeight() > 0) {
            // Get the required ratios
            float widthHeightRatio = (float)mAvatar.getWidth() / (float)mAvatar.getHeight();
            float heightWidthRatio = (float)mAvatar.getHeight() / (float)mAvatar.getWidth();
            
            // Get the desired contact image size
            int width = mAvatarImageView.getWidth()
                    - mAvatarImageView.getPaddingLeft() - mAvatarImageView.getPaddingRight();
            int height = mAvatarImageView.getHeight()
                    - mAvatarImageView.getPaddingTop() - mAvatarImageView.getPaddingBottom();
            
            // The bitmap is fitted to the narrower side while keeping its ratio. For a square
            // content area neither branch runs and the bitmap is scaled to the full square.
            if (width < height) {
                height = (int)((float)width * heightWidthRatio);
            } else if (width > height) {
                width = (int)((float)height * widthHeightRatio);
            }
            Bitmap scaledAvatar = Bitmap.createScaledBitmap(
                    mAvatar,
                    width,
                    height,
                    true);
            
            // The crop takes the shorter side of the scaled size for both dimensions, so the
            // result is square.
            int croppedWidth = width;
            int croppedHeight = height;
            if (width < height) {
                croppedHeight = width;
            } else if (width > height) {
                croppedWidth = height;
            }
            Bitmap croppedAvatar = Utils.cropBitmap(scaledAvatar, croppedWidth, croppedHeight);

            // The corner radius comes as a ratio from a resource value read as float and goes to
            // the rounded drawable.
            TypedValue cornerRadiusRatio = new TypedValue();
            mContext.getResources().getValue(
                    R.vals.contact_avatar_corner_radius_ratio,
                    cornerRadiusRatio,
                    false);
            RoundedRectBitmapDrawable drawable = new RoundedRectBitmapDrawable(
                    croppedAvatar,
                    cornerRadiusRatio.getFloat(),
                    0,
                    true);
            mAvatarImageView.setImageDrawable(drawable);

            // Once the image is set, the listener is removed so later frames do not scale and crop
            // again.
            mAvatarImageView.getViewTreeObserver().removeOnPreDrawListener(mAvatarPreDrawListener);
            // Set the avatar image visible as soon as possible
            mAvatarImageView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Use an OnPreDrawListener to set the ringing image layout when its size is known
     */
    ViewTreeObserver.OnPreDrawListener mAvatarPreDrawListener
            = new ViewTreeObserver.OnPreDrawListener() 
    {
        // Returns true so the current frame is still drawn whether or not the layout succeeded.
        @Override
        public boolean onPreDraw() {
            try {
                updateRingingImageLayout();
                
            } catch (OutOfMemoryError error) {
                Log.d(DTAG, "image loading failed: out of memory");
            }
            return true;
        }
    };
    
    private void setupContactName() {
        Log.d(DTAG, "setupContactName");
        final TextView nameView = (TextView)findViewById(R.id.ipCallUiContactNameText);
        final TextView numberView = (TextView)findViewById(R.id.ipCallUiContactNameSecondaryText);
        // If the resolved name equals the number, ignoring case, the secondary line is hidden so
        // the number is not shown twice; otherwise it shows the number below the name.
        String number = ChatUtils.getContactNameFromNumber(mContactNumber, mContactDisplayName, this);
        nameView.setText(number);
        if(number.equalsIgnoreCase(mContactNumber)){
            numberView.setVisibility(View.INVISIBLE);
        }
        else{
            numberView.setText(mContactNumber);
        }
    }
    
    private void updateIncallUi() {
        Log.d(DTAG, "updateIncallUi");
        // The whole call UI stays hidden while any fragment is still INITIALIZING. With an empty
        // fragment list, areFragmentsInitialized returns true.
        if (areFragmentsInitialized()) {
            // Make sure incall UI is visible
            setLayoutVisibility(R.id.ipCallUi, true);


            final boolean isRinging = isCallRinging();
            // Removed before the ringing branch may add it again, so at most one registration of
            // the listener exists.
            mAvatarImageView.getViewTreeObserver().removeOnPreDrawListener(mAvatarPreDrawListener);
            if (isRinging) {
                // Show the image area only if the call is ringing
                if(mIsVideoCall){          	
                    // For a ringing video call the ringing image first gets the decoration
                    // resource; the avatar drawable replaces it once the pre-draw listener
                    // succeeds.
                    ImageView outerImage = (ImageView)(findViewById(R.id.ipCallUiRingingImage));
                    if(outerImage != null){
                        outerImage.setImageResource(R.drawable.ic_video_call_ui_bg_decoration);
                    }
                }
                mAvatarImageView.getViewTreeObserver().addOnPreDrawListener(mAvatarPreDrawListener);
				// Single-pane layouts are held in sensor portrait while ringing and return to
				// sensor orientation afterwards.
				if (!Utils.isDualPaneLayoutSupported(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                setLayoutVisibility(R.id.ipCallUiRingingImageArea, true);
                // Show the ringing controls fragment only if the call is ringing (waiting for incoming ip call)
                setLayoutVisibility(R.id.ipCallUiRingingControlsFragment, true);
                setLayoutVisibility(R.id.ipCallUiTopBar, true);
                setLayoutVisibility(R.id.ipCallUiMenu, false);
                setLayoutVisibility(R.id.ipVideoCallUiMenu, false);
            } else {
				if (!Utils.isDualPaneLayoutSupported(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                // Hide the image area
                setLayoutVisibility(R.id.ipCallUiRingingImageArea, false);
                // Hide the ringing controls fragment
                setLayoutVisibility(R.id.ipCallUiRingingControlsFragment, false);
                // Once the call is not ringing, top bar and menu follow mIsMenuVisible, and only
                // the menu matching mIsVideoCall can show.
                setLayoutVisibility(R.id.ipCallUiTopBar, mIsMenuVisible);
                // Show the correct menu layout
                setLayoutVisibility(R.id.ipCallUiMenu, mIsMenuVisible && !mIsVideoCall);
                setLayoutVisibility(R.id.ipVideoCallUiMenu, mIsMenuVisible && mIsVideoCall);
            }

            boolean isCallOnHold = false;
            isCallOnHold = isIpCallOnHold();
            // The audio and video button rows are hidden while any fragment is on hold.
            if (isCallOnHold) {
                // Show the in-call audio control buttons only when the call is not on hold (mute and loudspeaker buttons)
                setLayoutVisibility(R.id.ipCallUiAudioButtons, false);
                setLayoutVisibility(R.id.ipCallUiVideoButtons, false);
            } else {
                // Show the in-call audio control buttons only when the call is not on hold (mute and loudspeaker buttons)
                setLayoutVisibility(R.id.ipCallUiAudioButtons, true);
                setLayoutVisibility(R.id.ipCallUiVideoButtons, true);
            }
            
            // Set the share and switch camera buttons
            if(RcsSettings.getInstance().isWifiCallActive() && !"OPENRCS".equalsIgnoreCase("vowifi") ){
                // In this Wi-Fi branch, image share shows only while the live-video toggle is
                // unchecked and switch camera only while it is checked; location share is always
                // shown.
                final ToggleButton liveVideoButton = (ToggleButton)findViewById(R.id.ipCallUiLiveVideoButton);
                boolean isVideoEnabled = liveVideoButton.isChecked();
                setLayoutVisibility(R.id.ipCallImageShareButton, !isVideoEnabled);
                setLayoutVisibility(R.id.ipCallUiSwitchCameraButton, isVideoEnabled);
                setLayoutVisibility(R.id.ipCallLocationShareButton, true);
			} else if (RcsSettings.getInstance().isWifiCallActive()
					&& "OPENRCS"
							.equalsIgnoreCase("vowifi")) {
				setLayoutVisibility(R.id.ipCallImageShareButton, false);
                setLayoutVisibility(R.id.ipCallLocationShareButton, false);
                
                // Show the video controls only when video is enabled
                boolean isVideoEnabled = isVideoEnabled();
                setLayoutVisibility(R.id.ipCallUiSwitchCameraButton, isVideoEnabled);
                setLayoutVisibility(R.id.ipCallUiLiveVideoButton, isVideoEnabled);
                setLayoutVisibility(R.id.ipCallUiChatButton, isVideoEnabled);
                
                // Show the end call button layout only when video is not enabled
                setLayoutVisibility(R.id.ipCallUiEndCallButtonLayout, !isVideoEnabled);
            }
			if (isCsAudioEnabled()
					&& "OPENRCS"
							.equalsIgnoreCase("vowifi")) {
				setLayoutVisibility(R.id.ipCallUiEndCallButtonLayout, false);
            }
                        
            // Determine the audio and video states
            boolean isAudioEnabled = false;
            // Audio counts as on if any fragment has IP audio or the CS call is not idle.
            isAudioEnabled = isIpAudioEnabled() || isCsAudioEnabled();
            boolean isVideoEnabled = false;
            isVideoEnabled = isVideoEnabled();

            // Enable/disable audio related functions according to the call state
            if (isAudioEnabled) {
                // If the call is video enabled then prevent proximity handling
                if (!isVideoEnabled) {
                    // Proximity handling runs only for audio without video, since video calls keep
                    // the display in use.
                    enableProximityHandling();
                }
                
                // Registers this activity for speakerphone and mute callbacks while audio is
                // active.
                getAudioManager().enableAudioRoutingHandling(this);
                
                // Enable the mute button only when the call has connected
                setMuteButtonEnabled(isCallConnected() || RcsSettings.getInstance().isWifiCallActive());
                
                // Always enable the speaker button
                findViewById(R.id.ipCallUiSpeakerphoneButton).setEnabled(true);
                
            } else {
                // Disable proximity handling
                disableProximityHandling();
                
                // Disable audio routing handling
                getAudioManager().disableAudioRoutingHandling();
                
                // Disable audio controls
                setMuteButtonEnabled(false);
                findViewById(R.id.ipCallUiSpeakerphoneButton).setEnabled(false);
            }

            // Enable/disable video related functions according to the call state
            if (isVideoEnabled) {
                // Keep the screen on
                enableDisplayIllumination();
                // Disable proximity handling
                disableProximityHandling();
            } else {
                // Keep the screen on only while ringing
                if (isRinging) {
                    // Without video, the screen is forced on only while ringing, and the menu is
                    // always shown.
                    enableDisplayIllumination();
                } else {
                    disableDisplayIllumination();
                }
                // Show the menu always if no video
                showMenu();
            }
            
            // Set VS status texts visible if there is a CS call with video
            if (isCsAudioEnabled() && isVideoEnabled) {
                // The video-share status replaces the VoIP status only when a CS call carries
                // video.
                setLayoutVisibility(R.id.ipCallUiVsStatus, true);
                setLayoutVisibility(R.id.ipCallUiVoipStatus, false);
            } else {
                setLayoutVisibility(R.id.ipCallUiVsStatus, false);
                setLayoutVisibility(R.id.ipCallUiVoipStatus, true);
            }
            setChatButtonTexts();
        } else {
            // At least one of the fragments is not yet initialized, set UI visibility according to this
            setLayoutVisibility(R.id.ipCallUi, false);
        }
    }

    private void setChatButtonTexts() {
        // Posted to the handler, so the text is set after the current message. The same lowercase
        // label is used for both toggle states, and the work is skipped if the button is absent.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ToggleButton chatButton = (ToggleButton) findViewById(R.id.ipCallUiChatButton);
                // Make sure that the chat button is initialized 
                if (null != chatButton) {
                    String chatButtonText = getResources().getString(R.string.label_chat).toLowerCase();
                    
                    // Use the same text for both states
                    chatButton.setTextOff(chatButtonText);
                    chatButton.setTextOn(chatButtonText);
                }
            }
        });

    }

    private void setMuteButtonEnabled(boolean isEnabled) {
        final View view;
        // Picks the mute button that matches the current layout; a missing view is ignored.
        if (mIsVideoCall) {
            view = findViewById(R.id.ipVideoCallUiMuteButton);
        } else {
            view = findViewById(R.id.ipCallUiMuteButton);
        }
        if (view != null) {
            view.setEnabled(isEnabled);
        }
    }
    
    /**
     * Handler for hiding the video call menu
     */
    private Runnable mHideMenuRunnable = new Runnable() {
    	@Override
		public void run() {
            // Checks again when the timer fires, so the menu is not hidden if video has ended in
            // the meantime.
            if (isVideoEnabled()) {
                hideMenu();
            }
    	}
    };
    /**
     * Show the ip call ui menu
     */
    private void showMenu() {
        // The flag guard makes repeated calls harmless. The in-animation makes the views visible
        // as soon as it starts.
        if (!mIsMenuVisible) {
            Log.d(DTAG, "showMenu");
            // Slide in the top bar and the menu
            View topBar = findViewById(R.id.ipCallUiTopBar);
            View menu = getCurrentMenu();
            
            Animator.startAnimation(this, topBar, R.anim.slide_in_down, false);
            Animator.startAnimation(this, menu, R.anim.slide_in_up, false);
            
            // Update the menu visibility state
            mIsMenuVisible = true;
        }
    }
    
    /**
     * Hide the ip call ui menu
     */
    private void hideMenu() {
        // The flag turns false at once, while the views only become GONE when the out-animation
        // ends.
        if (mIsMenuVisible) {
            Log.d(DTAG, "hideMenu");
            // Slide out the top bar and the menu
            View topBar = findViewById(R.id.ipCallUiTopBar);
            View menu = getCurrentMenu();

            Animator.startAnimation(this, topBar, R.anim.slide_out_up, true);
            Animator.startAnimation(this, menu, R.anim.slide_out_down, true);
            
            // Update the menu visibility state
            mIsMenuVisible = false;
        }
    }

    /**
     * Set layout visible or gone
     * 
     * @param layoutResId
     *            Id of the layout which to show or hide
     * @param visible
     *            True if layout is set visible and false when layout is set gone
     */
    private void setLayoutVisibility(int layoutResId, boolean visible) {
        View layoutView = findViewById(layoutResId);
        // GONE rather than INVISIBLE, so hidden parts free their layout space. Ids missing from
        // the current layout are skipped.
        if (null != layoutView) {
            layoutView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dismiss the keyguard, show when locked and turn the screen on
     */
    private void unlockScreen() {
        // The window flags let the call UI show over the lock screen and turn the display on; any
        // failure is only logged.
        try {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);   
        } catch (Exception e) {
            Log.e(DTAG, "unlockScreen", e);
        }
    }
    
    /**
     * Finish this activity after specified number of milliseconds
     * 
     * @param finishAfterMsec Value of 0 means immediate finishing
     */
    private void finishAfter(int finishAfterMsec) {
        Log.d(DTAG, "finishAfter");
        // Only the first call schedules a finish; later calls do nothing. The orientation is
        // locked so a rotation does not recreate the activity while the finish is pending.
        if (null == mFinishTask) {
            // Lock the screen orientation
            lockCurrentScreenOrientation();

            // True when the CS call state is idle.
            boolean swipped = (IpCallCallStateListener.getCsCallState(getApplicationContext()) == TelephonyManager.CALL_STATE_IDLE);
            /**
             * If the CS call state is not idle, or this is a wifi call without the location activity, move the task to back
             */
            if (!swipped || (mIsWifiCall && !IncallLocationActivity.isActivityCreated())) {
                Log.d(DTAG, "moveTaskToBack");
                moveTaskToBack(true);
            }
            
            mFinishTask = new Runnable() {
				@Override
                public void run() {
                    Log.d(DTAG, "finishAfter - RUN");
                    finish();
                } 
            };
            // Even with a delay of 0, finish runs on a later handler message, after the current
            // callback returns.
            mHandler.postDelayed(mFinishTask, finishAfterMsec);
        }    
    }
    
    private void setToggleButtonChecked(int buttonResId, boolean isChecked) {
        // Looks up the toggle by id on each call, so it always targets the view in the current
        // layout.
        ToggleButton button = (ToggleButton)findViewById(buttonResId);
        button.setChecked(isChecked);
    }
    
    /**
     * Check if any of the call fragments is ringing
     */
    private boolean isCallRinging() {
        boolean ringing = false;
        // Unlike isRinging, this asks the fragments directly and is true as soon as any of them
        // reports ringing.
        for (IIpCallFragment fragment : mIpCallFragments) {
            ringing = ringing || fragment.isRinging();
        }
        Log.d(DTAG, "isCallRinging: " + ringing);
        return ringing;
    }
    
    /**
     * Check if any of the call fragments has connected
     */
    private boolean isCallConnected() {
        boolean connected = false;
        
        for (IIpCallFragment fragment : mIpCallFragments) {
            connected = connected || fragment.isCallConnected();
        }
        // Check also the CS call state
        if (!connected) {
            // A CS call that is off-hook also counts as connected; this enables the mute button
            // for a CS-backed call.
            if (TelephonyManager.CALL_STATE_OFFHOOK == IpCallCallStateListener.getCsCallState(this)) {
                connected = true;
            }
        }
        Log.d(DTAG, "isCallConnected: " + connected);
        return connected;
    }

    /**
     * Check if any of the fragments have IP audio enabled
     */
    private boolean isIpAudioEnabled() {
        boolean enabled = false;
        for (IIpCallFragment fragment : mIpCallFragments) {
            // Short-circuit OR over the fragments: stops at the first with IP audio.
            enabled = enabled || fragment.isAudioEnabled();
        }
        Log.d(DTAG, "isIpAudioEnabled: " + enabled);
        return enabled;
    }

    /**
     * Check if any of the fragments have video enabled
     */
    private boolean isVideoEnabled() {
        boolean enabled = false;
        for (IIpCallFragment fragment : mIpCallFragments) {
            // Short-circuit OR: true as soon as one fragment has video.
            enabled = enabled || fragment.isVideoEnabled();
        }
        Log.d(DTAG, "isVideoEnabled: " + enabled);
        return enabled;
    }

    /**
     * Check if all of the call fragments are initialized
     */
    private boolean areFragmentsInitialized() {
        boolean initialized = true;
        for (IIpCallFragment fragment : mIpCallFragments) {
            // True only if no fragment is INITIALIZING; an empty list gives true.
            initialized = initialized && (IIpCallFragment.State.INITIALIZING != fragment.getState());
        }
        Log.d(DTAG, "areFragmentsInitialized: " + initialized);
        return initialized;
    }

    /**
     * Check if all of the call fragments have stopped
     */
    private boolean areFragmentsStopped() {
        boolean stopped = true;
        int numStopped = 0;
        for (IIpCallFragment fragment : mIpCallFragments) {
            if (IIpCallFragment.State.STOPPED == fragment.getState()) {
                numStopped++;
            }
        }
        // All must be STOPPED. For example, 1 of 2 stopped gives false; with an empty list, 0 == 0
        // gives true.
        stopped = numStopped == mIpCallFragments.size();

        Log.d(DTAG, "areFragmentsStopped: " + stopped);
        return stopped;
    }

    /**
     * Enable all kinds of display illumination
     */
    private void enableDisplayIllumination() {
        Log.d(DTAG, "enableDisplayIllumination");
        // Keep the screen on when in foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * Disable all kinds of display illumination
     */
    private void disableDisplayIllumination() {
        Log.d(DTAG, "disableDisplayIllumination");
        // Clear the screen on flag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Enable proximity handling
     */
    private void enableProximityHandling() {
        Log.d(DTAG, "enableProximityHandling");
        // The proximity fragment is looked up by its container id in the layout. Enable and
        // disable are invoked on whatever instance is found there.
        final IpCallProximityFragment proximityFragment = (IpCallProximityFragment) mFragmentManager.findFragmentById(R.id.ipCallUiProximityFragment);
        proximityFragment.enable();
    }

    /**
     * Disable proximity handling
     */
    private void disableProximityHandling() {
        Log.d(DTAG, "disableProximityHandling");
        final IpCallProximityFragment proximityFragment = (IpCallProximityFragment) mFragmentManager.findFragmentById(R.id.ipCallUiProximityFragment);
        proximityFragment.disable();
    }

    /**
     * Check if CS call is established
     */
    private boolean isCsAudioEnabled() {
        // Both ringing and off-hook CS states count as enabled; only idle does not.
        return (TelephonyManager.CALL_STATE_IDLE != IpCallCallStateListener.getCsCallState(this));
    }

    /*-------------------------------------------------------------;>
     * FRAGMENT CREATORS 
     *-------------------------------------------------------------;>*/

    /**
     * Get the common audio manager
     */
    @Override
    public IIpCallAudioManager getAudioManager() {
        IIpCallAudioManager audioManager = mDefaultAudioManager;
        // The last fragment returning a non-null manager wins. For example, VoIP returns A and
        // share returns null, giving A; if both return one, the share fragment's manager is used.
        for (IIpCallFragment fragment : mIpCallFragments) {
            // Use the audio manager from the fragments
            IIpCallAudioManager fragmentAudioManager = fragment.getAudioManager();
            if (null != fragmentAudioManager) {
                audioManager = fragmentAudioManager;
            }
        }
        return audioManager;

    }

    @Override
    public boolean wasSpeakerActivated() {
        // Pre-call speaker state saved in onCreate or restored after recreation.
        return mWasSpeakerOn;
    }
    
    private IIpCallFragment getIncomingIpCallFragment() {
        // Returns the fragment matching the current call type, or null if none is registered under
        // that tag; both callers check for null.
        return mIsVideoCall
                ? (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT)
                :(IIpCallFragment)mFragmentManager.findFragmentByTag(IP_CALL_FRAGMENT);
    }
    
    private IIpCallFragment createIpCallFragment() {
        Log.d(DTAG, "createIpCallFragment");

        // Find the retained fragment on activity restarts
        // Create the fragment only on first activity start
        IIpCallFragment fragment = (IIpCallFragment)mFragmentManager.findFragmentByTag(IP_CALL_FRAGMENT);
        if (null != fragment) {
            Log.d(DTAG, "createIpCallFragment - RETURN EXISTING INSTANCE");
        } else {
            // Create a new call fragment and add it to the task
            IpCallFragment newFragment = IpCallVideoCallFragment.newInstance(mContactNumber, mContactDisplayName);
            mFragmentManager.beginTransaction().add(R.id.ipCallUiMenu, newFragment, IP_CALL_FRAGMENT).commit();
            fragment = newFragment;
        }
        return fragment;
    }

    private IIpCallFragment createIpVideoCallFragment() {
        Log.d(DTAG, "createIpVideoCallFragment");

        IIpCallFragment fragment = (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);
        if (null != fragment) {
            Log.d(DTAG, "createIpVideoCallFragment - RETURN EXISTING INSTANCE");
        } else {
            // The video-call fragment goes into the video menu container, which getCurrentMenu and
            // setMuteButtonEnabled pick when mIsVideoCall is true.
            IpCallFragment newFragment = IpVideoCallFragment.newInstance(mContactNumber, mContactDisplayName);
            mFragmentManager.beginTransaction().add(R.id.ipVideoCallUiMenu, newFragment, VIDEO_CALL_FRAGMENT).commit();
            fragment = newFragment;
        }
        return fragment;
    }
    
    private IIpCallFragment createVideoShareFragment() {
        Log.d(DTAG, "createVideoShareFragment");
        IIpCallFragment fragment
                = (IIpCallFragment)mFragmentManager.findFragmentByTag(VIDEO_SHARE_FRAGMENT);
        if (null != fragment) {
            Log.d(DTAG, "createVideoShareFragment - RETURN EXISTING INSTANCE");
        } else {
            // The share fragment shares the voice menu container with the VoIP fragment and is
            // found again by its own tag.
            IpCallFragment newFragment = IpCallVideoShareFragment.newInstance(mContactNumber, mContactDisplayName);
            mFragmentManager.beginTransaction().add(R.id.ipCallUiMenu, newFragment, VIDEO_SHARE_FRAGMENT).commit();
            fragment = newFragment;
        }
        return fragment;
    }
    
    private View getCurrentMenu() {
        Log.d(DTAG, "getCurrentMenu");
        // The menu whose visibility toggleMenuVisibility, showMenu, hideMenu and
        // onSaveInstanceState read.
        return mIsVideoCall
                ? findViewById(R.id.ipVideoCallUiMenu)
                : findViewById(R.id.ipCallUiMenu);
    }
    
    public void onVideoShareButtonClick(View button) {
        Log.d(DTAG, "onVideoShareButtonClick");
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_VIDEO_SHARE, "IpCallActivity");
        // Builds an outgoing video-share intent for the call's number, with an empty second
        // argument, and hands it to the video share service.
        Intent outgoingVs = IpCallIntentApi.createOutgoingVideoShareIntent(
				mContactNumber, "");
        outgoingVs.setClass(getApplicationContext(), VideoShareService.class);
        startService(outgoingVs);
    }
    
    public void onImageShareButtonClick(View button) {
        Log.d(DTAG, "onImageShareButtonClick");
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_IMAGE_SHARE, "IpCallActivity");
        Intent intent = new Intent(this, ImageShareInitiateActivity.class);
        // NEW_TASK is set on the image share launch, which receives only the contact number.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("contact", mContactNumber);
        startActivity(intent);
    }
	
	@SuppressLint("NewApi")
    public void onLocationShareButtonClick(View button) {
        Log.d(DTAG, "onIncallLocationShareButtonClick");
        Utils.sendEventToTracker(getApplication(), Utils.EVENT_GATEGORY_START_LOCATION_SHARE, "IpCallActivity");
        ArrayList<String> selectedContacts = new ArrayList<String>();
        selectedContacts.add(mContactNumber);
        // Opens the file transfer screen for a one-to-one transfer to the call's number, passing
        // whether geolocation push is supported.
        Intent ftActivity = new Intent(getApplication().getApplicationContext(), FileTransferInitiateActivity.class);
        ftActivity.setAction("fi.dormeza.rcshub.FILE_TRANSFER_FROM_APP");
        ftActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ftActivity.putStringArrayListExtra("participants",
				selectedContacts);
		ftActivity.putExtra("geolocPushCapable",
				RcsSettings.getInstance().isGeoLocationPushSupported());
		ftActivity.putExtra("groupChat", false);
		// Location file transfer type
		ftActivity.putExtra("mimetype",
				4);
        startActivity(ftActivity);
    }
    
    /*-------------------------------------------------------------;>
     * INNER CLASSES
     *-------------------------------------------------------------;>*/
    
    private static class Animator implements Animation.AnimationListener {
        /**
         * Each instance serves one animation. It drops its references in onAnimationEnd, so
         * nothing is kept after the animation finishes.
         */
        private Animation mAnimation = null;
        private boolean mIsOutAnimation = false;
        private View mTargetView = null;
        
        private Animator(Context appContext,
                View targetView,
                int resId,
                boolean isOutAnimation) {
            mTargetView = targetView;
            // The animation is loaded from the given resource each time; instances are never
            // reused.
            mAnimation = AnimationUtils.loadAnimation(appContext, resId);
            mIsOutAnimation = isOutAnimation;
        }
        
        @Override
        public void onAnimationStart(Animation animation) {
            Log.d(DTAG, "Animator.onAnimationStart");
        }
    
        @Override
        public void onAnimationRepeat(Animation animation) {
            Log.d(DTAG, "Animator.onAnimationRepeat");
        }
    
        @Override
        public void onAnimationEnd(Animation animation) {
            Log.d(DTAG, "Animator.onAnimationEnd");
            // The final visibility is applied when the animation ends: GONE after slide-out,
            // VISIBLE after slide-in.
            if (mIsOutAnimation) {
                mTargetView.setVisibility(View.GONE);
            } else {
                mTargetView.setVisibility(View.VISIBLE);
            }
            // The listener and references are cleared so the finished animation no longer points
            // back to this animator or the view.
            mAnimation.setAnimationListener(null);
            mAnimation = null;
            mTargetView = null;
        }

        private void doStartAnimation() {
            Log.d(DTAG, "Animator.doStartAnimation");
            mAnimation.setAnimationListener(this);
            // A slide-in makes the view visible before starting so it is drawn while it moves; a
            // slide-out leaves it visible until onAnimationEnd.
            if (!mIsOutAnimation) {
                mTargetView.setVisibility(View.VISIBLE);
            }
            mTargetView.startAnimation(mAnimation);
        }

        /**
         * Entry point used by showMenu and hideMenu; it creates an animator and starts it at once.
         */
        public static void startAnimation(Context appContext, View targetView, int resId, boolean isOutAnimation) {
            Log.d(DTAG, "Animator.startAnimation");
            Animator animator = new Animator(appContext, targetView, resId, isOutAnimation);
            animator.doStartAnimation();
        }
    }
}
