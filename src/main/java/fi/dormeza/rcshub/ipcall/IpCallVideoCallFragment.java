package fi.dormeza.rcshub.ipcall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dormeza.rcshub.Manifest;
import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.media.video.LiveVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.video.VideoRenderer;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Video call implementation of the fragment abstraction
 * 
 */
public class IpCallVideoCallFragment extends IpCallFragment {
	/**
	 * Defines the current IP call instance.
	 */
	private IIpCall mIpCall = null;

	/**
	 * Defines the audio manager component instance.
	 */
	private IIpCallVoipAudioManager mAudioManager = null;
	
	/**
	 * Defines the instance debug tag
	 */
	private static final String DTAG = "IpCallVideoCallFragment";

	/**
	 * Defines the bundle key storing the call connected status
	 */
	private static final String KEY_IS_CALL_STARTED = "isCallStarted";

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
	 * Defines the call duration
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
	
	private int SAMSUNG_REJECTED_TYPE = 5;

	/**
	 * Returns a new instance of the video call fragment implementation.
	 *
	 * @param contactNumber The phone number of the contact
	 * @param contactDisplayName The display name of the contact
	 */
	/* package */
	static IpCallFragment newInstance(String contactNumber, String contactDisplayName) {
		IpCallVideoCallFragment fragment = new IpCallVideoCallFragment();

		Bundle args = new Bundle();
		args.putString("contactNumber", contactNumber);
		args.putString("contactDisplayName", contactDisplayName);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Mandatory constructor.
	 */
	public IpCallVideoCallFragment() {
		super();
	}

	/*
	 * (non-Javadoc) see Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");

		super.onCreate(savedInstanceState);
		// The retained instance keeps mIpCall, mIsServiceBound and the call flags across activity
		// re-creation. onActivityCreated relies on this to skip rebinding.
		setRetainInstance(true);
	}

	/*
	 * (non-Javadoc) see Fragment#onActivityCreated(Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(DTAG, "onActivityCreated");

		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}

		// Setup the toggle buttons
		setupToggleButtons();

		// Already bound means a retained fragment on a new activity. The events are replayed so
		// the new activity goes through the same sequence: STARTED is always preceded by STARTING.
		if (mIsServiceBound) {
			// Notify the activity of the current fragment state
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
			// Bind to the IP call service
			doBindService();
		}
	}

	/*
	 * (non-Javadoc) see Fragment#onResume()
	 */
	@Override
	public void onResume() {
		Log.d(DTAG, "onResume");

		super.onResume();

		if (mIpCall != null) {
			updateCallStatusTextByCallState(mIpCall.getState());
		}
	}

	/*
	 * (non-Javadoc) see Fragment#onPause()
	 */
	@Override
	public void onPause() {
		Log.d(DTAG, "onPause");

		super.onPause();
	}

	/*
	 * (non-Javadoc) see Fragment#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(DTAG, "onSaveInstanceState");

		// Parent onSaveInstanceState
		super.onSaveInstanceState(outState);

		// Save the current call connected status
		outState.putBoolean(KEY_IS_CALL_STARTED, mIsCallConnected);
	}

	/**
	 * Restores the instance state
	 * 
	 * @param savedInstanceState The saved instance data
	 */
	private void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(DTAG, "onRestoreInstanceState");

		mIsCallConnected = savedInstanceState.getBoolean(KEY_IS_CALL_STARTED);
	}

	/*
	 * (non-Javadoc) see Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");

		super.onDestroy();

		// If the call is not active, release the audio session
		boolean isCallActive = mIpCall != null && mIpCall.isCallActive();
		if (!isCallActive && mAudioManager != null) {
			mAudioManager.stopAllAudio();
		}

		// Reset the reject incoming call flag
		if (mIpCall != null) {
			// Undoes the true set by stopAfter() or by a failed call.
			mIpCall.setRejectIncomingCalls(false);
		}

		// Dismiss the error dialog if visible
		if (mErrorDialog != null) {
			// The dismiss listener is removed first so that cancelling here does not trigger
			// stopAfter() on a fragment that is being destroyed.
			mErrorDialog.setOnDismissListener(null);
			mErrorDialog.cancel();
		}

		// Unbind service
		doUnbindService();
	}

	/**
	 * Accepts the current video session
	 */
	@Override
	public void accept() {
		Log.d(DTAG, "accept");
		// Update the call status
		setCallStatusText(getResources().getString(R.string.video_share_connecting));

		// Accept the incoming request
		if (mIpCall != null) {
			// The listener is set before answering so that events raised by answerCall() are
			// delivered.
			mIpCall.setCallEventListener(mEventListener);
			mIpCall.answerCall();
		}

		// Notify that the fragment is starting
		notifyEvent(FragmentEvent.STARTING);
	}

	/**
	 * Rejects the current video session
	 */
	@Override
	public void reject() {
		Log.d(DTAG, "reject");
		// Update the call status
		setCallStatusText(getResources().getString(R.string.voip_status_call_ended));

		// Reject the incoming request
		if (mIpCall != null) {
			mIpCall.rejectCall();
		}
		
		if (!mAddedToLogs) {
			String manufacturer = Build.MANUFACTURER;
			if (mIncomingCall) {
				// contains() is case-sensitive, so only a Build.MANUFACTURER with lowercase
				// "samsung" gets SAMSUNG_REJECTED_TYPE. Every other device gets the standard
				// incoming or outgoing type.
				if (manufacturer.contains("samsung")) {
					setNativeCallLogEvent(SAMSUNG_REJECTED_TYPE);
				} else {
					setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
				}
			} else {
				if (manufacturer.contains("samsung")) {
					setNativeCallLogEvent(SAMSUNG_REJECTED_TYPE);
				} else {
					setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
				}
			}
		}
		stopAfter(1000);
	}

	/**
	 * Ends the current video session
	 */
	@Override
	public void end() {
		Log.d(DTAG, "end");
		
		// Update the call status
		setCallStatusText(getResources().getString(R.string.voip_status_call_ended));
		
		// mAddedToLogs allows one call log row per fragment. The row is inserted before endCall()
		// so that a termination event it raises finds the flag already set and does not add a
		// second row.
		if (!mAddedToLogs) {
			// mCallDuration only moves past zero through timer ticks while connected. An incoming
			// call that never got a tick is therefore logged as missed.
			if (mIncomingCall && mCallDuration > 0) {
				setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
			} else if (mIncomingCall && mCallDuration == 0) {
				setNativeCallLogEvent(CallLog.Calls.MISSED_TYPE );
			} else {
				setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
			}
		}
		
		if (mIpCall != null) {
			mIpCall.endCall();
		}
		stopAfter(1000);
	}

	/**
	 * Starts the current video session
	 */
	@Override
	public void start() {
		Log.d(DTAG, "start");
		// Update the call status
		setCallStatusText(getResources().getString(R.string.voip_status_calling));

		// Initiate the call
		if (mIpCall != null) {
			mIpCall.setCallEventListener(mEventListener);
			mIpCall.initiateCall();
		}

		// Notify that the fragment is starting
		notifyEvent(FragmentEvent.STARTING);
	}

	/**
	 * Returns the state of the fragment
	 * 
	 * @return State
	 */
	@Override
	public State getState() {
		Log.d(DTAG, "getState");
		State state = null;
		// mIpCall is null until the service connection delivers it, and the fragment reports
		// INITIALIZING until then.
		if (mIpCall == null) {
			state = State.INITIALIZING;
		} else {
			IIpCall.CallState callState = mIpCall.getState();

			if (IIpCall.CallState.RINGING == callState
					|| IIpCall.CallState.ALERTING == callState
					|| IIpCall.CallState.ANSWERING == callState) {
				state = State.PENDING;
			} else if (IIpCall.CallState.CONNECTED == callState) {
				state = State.STARTED;
			} else if (IIpCall.CallState.HELD == callState) {
				state = State.STARTED;
			} else {
				state = State.STOPPED;
			}
		}
		return state;
	}

	/**
	 * Call back method used to notify that the back button has been
	 * pressed to allow the fragment to consume that event
	 * 
	 * @return True if event must be consumed
	 */
	@Override
	public boolean onBackPressed() {
		Log.d(DTAG, "onBackPressed");
		boolean isBackPressedConsumed = mIpCall != null && mIpCall.isCallActive();

		if (!isBackPressedConsumed) {
			// We are not ready or the IP call is not yet established
			Log.d(DTAG, "onBackPressed - NOT READY/CALL NOT ONGOING");
		}
        // These variants override the call-state result. "chatsms" consumes the back press only
        // while no Wi-Fi call is active, and "vowifi" never consumes it.
        if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("chatsms")){
              if(RcsSettings.getInstance().isWifiCallActive()){
                    isBackPressedConsumed =false;
              }else{
                    isBackPressedConsumed =true;
              }

        } else  if(RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi")){
              isBackPressedConsumed =false;
        } 
		return isBackPressedConsumed;
	}

	/**
	 * Call back method used to notify that a view has been clicked
	 * 
	 * @return True if event must be consumed
	 */
	@Override
	public boolean onButtonClick(View button) {
		Log.d(DTAG, "onButtonClick");
		boolean isClickConsumed = false;
		// Without an active call, any click clears the active-call notification for the contact
		// and is not consumed. Failures of that cleanup are ignored.
		if (mIpCall == null || !mIpCall.isCallActive()) {
			Log.d(DTAG, "onButtonClick - NOT READY/IP CALL NOT ONGOING");

			// We are not ready or the video call is not established.
			try{
				IpCallNotificationManager notification = new IpCallNotificationManager(mContext);
				notification.cancelVoipCallActive(mContactNumber);

			}catch(Exception e){}

		} else if (findViewById(R.id.ipCallUiEndCallButton) == button) {
			// End the video call
			end();
			isClickConsumed = true;
		} else {
			Log.d(DTAG, "onButtonClick - NOT INTERESTED");
		}

		return isClickConsumed;
	}

	/**
	 * Indicates whether the audio is enabled
	 * 
	 * @return True if audio enabled
	 */
	@Override
	public boolean isAudioEnabled() {
		Log.d(DTAG, "isAudioEnabled");

       // && binds tighter than ||, so with the "chatsms" variant and an active Wi-Fi call this
       // returns true even before the service is bound and mIpCall is still null.
       return (mIpCall != null 
                        && (RcsSettings.getInstance().isVoipSessionSupported() || RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("vowifi"))
                        && mIpCall.isCallActive())
                        || RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("chatsms") && RcsSettings.getInstance().isWifiCallActive();
	}

	/**
	 * Indicates whether the IP call session is ringing
	 * 
	 * @return True if ringing
	 */
	@Override
	public boolean isRinging() {
		Log.d(DTAG, "isRinging");

		boolean isRinging = false;
		// Before binding, the intent action that started the activity is the only hint that this
		// is an incoming call.
		if (mIpCall == null) {
			// We are not ready
			Log.d(DTAG, "isRinging - NOT READY!");
			Activity activity = getActivity();
			if (activity != null) {
				final String startAction = activity.getIntent().getAction();
				isRinging = "actionIncomingIpCall".equals(startAction);
			}
		} else {
			isRinging = mIpCall.isRinging();
		}

		return isRinging;
	}

	/**
	 * Indicates whether the IP call session is on hold
	 * 
	 * @return True if on hold
	 */
	@Override
	public boolean isCallOnHold() {
		Log.d(DTAG, "isCallOnHold");
		return mIpCall != null && IIpCall.CallState.HELD == mIpCall.getState();
	}

	/**
	 * Indicates whether the IP call session is connected
	 * 
	 * @return True if connected
	 */
	@Override
	public boolean isCallConnected() {
		Log.d(DTAG, "isCallConnected");
		boolean isConnected = false;
		if (mIpCall != null) {
			IIpCall.CallState callState = mIpCall.getState();
			isConnected = IIpCall.CallState.HELD == callState ||
					IIpCall.CallState.CONNECTED == callState;
		}
		return isConnected;
	}

	/**
	 * Returns the audio manager
	 * 
	 * @return IIpCallAudioManager
	 */
	@Override
	public IIpCallAudioManager getAudioManager() {
		// Returns null while audio is disabled; mAudioManager is also still null before binding.
		return isAudioEnabled() ? mAudioManager : null;
	}

	/**
	 * Handle the IPCall call events
	 */
	private IIpCallEventListener mEventListener = new IIpCallEventListener() {

		@Override
		public void handleCallStarted() {
			Log.d(DTAG, "mEventListener.handleCallStarted");
			runOnUiThread(new Runnable() {

				public void run() {
					mIsCallConnected = true;
					notifyEvent(FragmentEvent.STARTED);
				}
			});
		}

		@Override
		public void handleCallTerminated() {
			Log.d(DTAG, "mEventListener.handleCallTerminated");
			// Cleared before posting, so a timer tick already queued on the UI thread sees false
			// and no longer overwrites the status text or mCallDuration.
			mIsCallConnected = false;

			runOnUiThread(new Runnable() {
				public void run() {
					setCallStatusText(getResources().getString(R.string.voip_status_call_ended));

					// Same rule as end(): this runs only if no row was written yet, so an end()
					// followed by this event still leaves a single entry.
					if (!mAddedToLogs) {
						if (mIncomingCall && mCallDuration > 0) {
							setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
						} else if (mIncomingCall && mCallDuration == 0) {
							setNativeCallLogEvent(CallLog.Calls.MISSED_TYPE );
						} else {
							setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
						}
					}
					stopAfter(1000);
				}
			});
		}

		@Override
		public void handleCallRejected() {
			Log.d(DTAG, "mEventListener.handleCallRejected");
			mIsCallConnected = false;

			// Written before posting to the UI thread, so the row exists even if the fragment
			// stops before the busy text is shown.
			if (!mAddedToLogs) {
				String manufacturer = Build.MANUFACTURER;
				if (mIncomingCall) {
					if (manufacturer.contains("samsung")) {
						setNativeCallLogEvent(SAMSUNG_REJECTED_TYPE);
					} else {
						setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
					}
				} else {
					if (manufacturer.contains("samsung")) {
						setNativeCallLogEvent(SAMSUNG_REJECTED_TYPE);
					} else {
						setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
					}
				}
			}

			runOnUiThread(new Runnable() {

				public void run() {
					setCallStatusText(getResources().getString(R.string.voip_status_user_busy));
					// The longer delay keeps the busy status visible before the fragment stops.
					stopAfter(5000);
				}
			});
		}

		@Override
		public void handleCallFailed() {
			Log.d(DTAG, "mEventListener.handleCallFailed");
			// Read before the flag is cleared; it picks the dialog title (lost call versus failed
			// set-up).
			final boolean wasCallConnected = mIsCallConnected;
			mIsCallConnected = false;
			runOnUiThread(new Runnable() {
				public void run() {
					
					if("OPENRCS".equalsIgnoreCase("vowifi")){ // for VoWifi cancel
	                      try{
	                             broadcastIpCallEvent(getActivity(),mContactNumber);
	                             
	                       }
	              
	                       catch(Exception e){}
	               }           
					
					doHandleCallFailed(wasCallConnected);
				}

				private void doHandleCallFailed(boolean wasCallConnected) {
					setCallStatusText(getResources().getString(R.string.voip_status_call_ended));

					String title;
					if (wasCallConnected) {
						// We were in call but it was lost
						title = getResources().getString(R.string.voip_dlg_call_disconnected_title);
					} else {
						// This was the initial video call attempt.
						title = getResources().getString(R.string.voip_dlg_call_creation_failed_title);
					}

					// Reset the current call event listener on the IP call API
					if (mIpCall != null) {
						mIpCall.setCallEventListener(null);
						mIpCall.setRejectIncomingCalls(true);
					}
					// Unlike end(), an incoming call is logged as incoming here whatever its
					// duration.
					if (!mAddedToLogs) {
						if (mIncomingCall) {
							setNativeCallLogEvent(CallLog.Calls.INCOMING_TYPE);
						} else {
							setNativeCallLogEvent(CallLog.Calls.OUTGOING_TYPE);
						}
					}
					// Show the dialog to let the user choose how to proceed with this failure
					showCreateCsCallDialog(title);
				}
			});
		}

		@Override
		public void handleCallHoldStateChange(final boolean isOnHold) {
			Log.d(DTAG, "mEventListener.handleCallHoldStateChange: " + isOnHold);
			mIsCallOnHold = isOnHold;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mIsCallOnHold) {
						setCallStatusText(
								getResources()
										.getString(R.string.label_ipcallui_call_status_on_hold));
					}

					// Notify the activity that the fragment status has changed
					if (mFragmentListener != null) {
						mFragmentListener.onFragmentStatusChanged(IpCallVideoCallFragment.this);
					}
				}
			});
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleTimerEvent(final long milliseconds) {
			// Ticks are dropped while on hold, which freezes the shown time and the logged
			// duration. After the hold ends, the next tick replaces the "on hold" text.
			if (!mIsCallOnHold) {
				runOnUiThread(new Runnable() {

					public void run() {
						// Display the call session duration only when the call is connected
						if (mIsCallConnected) {
			                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    						Date date = new Date();
          
    						date.setTime(milliseconds);
    						// Formatting the elapsed milliseconds in UTC makes the Date read as a
    						// duration and not as a local clock time.
    						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    						// Below one hour the hours field is omitted. For example, 125000 ms
    						// shows "02:05" and 3725000 ms shows "1:02:05".
    						if (milliseconds < 3600000) {
    							sdf.applyLocalizedPattern("mm:ss");
    						} else {
    							sdf.applyLocalizedPattern("H:mm:ss");
    						}
    						String timer = sdf.format(date);

                          	setCallStatusText(timer);
							// Whole seconds, truncated: 125900 ms gives 125. This is the value
							// written to the call log DURATION column.
							mCallDuration = (int) (milliseconds / 1000);
						}
					}
				});
			}
		}
		
		private void broadcastIpCallEvent(Context context, String number){
			   Log.d(DTAG, "broadcastIpCallEvent");
			   
			   Intent intent = new Intent("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE");
			   intent.putExtra("IP_CALL_STATE", 0);

               final String contact = PhoneUtils.extractNumberFromUri(number);
			   intent.putExtra("IP_CALL_CONTACT_NUMBER",contact);
			   intent.putExtra("IP_CALL_IS_OUTOING", false);
			   
			   context.sendBroadcast(intent, Manifest.permission.IP_CALL_STATE);
          }

	};

	/**
	 * Enables the end call button once the call API is available and sets the chat button texts
	 */
	private void setupToggleButtons() {
		Log.d(DTAG, "setupToggleButtons");

		// The end call button is enabled only when the fragment is no longer initializing
		boolean isInitializedState = State.INITIALIZING != getState();
		findViewById(R.id.ipCallUiEndCallButton).setEnabled(isInitializedState);

		setChatButtonTexts();
	}

	/**
	 * Sets the text of the chat button
	 */
	private void setChatButtonTexts() {
		ToggleButton chatButton = (ToggleButton) findViewById(R.id.ipCallUiChatButton);
		if (chatButton != null) {
			String chatLabelText = (getResources().getString(R.string.label_chat)).toLowerCase();

			// The same text is used for both toggle states so that toggling does not change the
			// label.
			chatButton.setTextOff(chatLabelText);
			chatButton.setTextOn(chatLabelText);
			chatButton.setText(chatLabelText);
		}
	}

	/**
	 * Service listener
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(DTAG, "mConnection.onServiceConnected");

			// A connection can arrive after the fragment was detached; the binder is then ignored
			// and mIpCall stays null, and the binding is released.
			if (getActivity() == null) {
				Log.d(DTAG, "mConnection.onServiceConnected - EVENT FOR DESTROYED FRAGMENT");
				mContext.unbindService(mConnection);
			} else {
				// Get the IP call API
				IpCallService.IpCallServiceBinder binder = (IpCallService.IpCallServiceBinder) service;
				mIpCall = binder.getIpCall();
				mIsServiceBound = true;

				// Set core event listeners
				mIpCall.setCallEventListener(mEventListener);
				mAudioManager = binder.getAudioManager();

				// Enable the video player buttons
				setupToggleButtons();

				// Check the current state of the API
				IIpCall.CallState callState = mIpCall.getState();
				if (IIpCall.CallState.IDLE == callState) {
					// Notify the activity that this fragment has been initialized
					notifyEvent(FragmentEvent.INITIALIZED);

					// Check the action that triggered the creation of the initial call
					String startAction = getActivity().getIntent().getAction();
					// An idle call with an incoming-call start action means the call is already
					// gone, so the fragment stops at once.
					if ("actionIncomingIpCall".equals(startAction)) {
						stopAfter(0);
					}

				} else if (IIpCall.CallState.RINGING == callState) {
					// Notify the activity that this fragment has been initialized
					mIncomingCall = true;
					// Recorded as the call log DATE. CONNECTED and HELD leave it at 0, so their
					// log rows use the insertion time.
					mStartTime = System.currentTimeMillis();
					notifyEvent(FragmentEvent.INITIALIZED);
				} else if (IIpCall.CallState.ALERTING == callState) {
					// Notify the activity that this fragment has been initialized
					mIncomingCall = false;
					mStartTime = System.currentTimeMillis();
					notifyEvent(FragmentEvent.INITIALIZED, true);
				} else if (IIpCall.CallState.CONNECTED == callState) {
					// Notify the activity that this fragment has been initialized
					mIsCallConnected = true;
					notifyEvent(FragmentEvent.INITIALIZED, true);
				} else if (IIpCall.CallState.HELD == callState) {
					// Notify the activity that this fragment has been initialized
					mIsCallOnHold = true;
					notifyEvent(FragmentEvent.INITIALIZED, true);
				}

				updateCallStatusTextByCallState(callState);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(DTAG, "mConnection.onServiceDisconnected");

			mIsServiceBound = false;

			// Losing the service ends the fragment immediately.
			stopAfter(0);
		}
	};

	/**
	 * Bind to the call API service
	 */
	private void doBindService() {
		Log.d(DTAG, "doBindService");
		mContext.bindService(new Intent(mContext, IpCallService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbind to the call API service
	 */
	private void doUnbindService() {
		Log.d(DTAG, "doUnbindService");
		// Unset core event listeners
		if (mIpCall != null) {
			mIpCall.setCallEventListener(null);
		}

		// Unbind the service
		if (mIsServiceBound) {
			mContext.unbindService(mConnection);
			mIsServiceBound = false;
		}
	}

	/**
	 * Stops the fragment after the given delay and detaches from the call events
	 */
	@Override
	protected void stopAfter(int milliseconds) {
		Log.d(DTAG, "stopAfter");
		super.stopAfter(milliseconds);

		// While the fragment winds down, events no longer reach it and new incoming calls are
		// rejected. onFragmentStopped() clears the reject flag again.
		if (mIpCall != null) {
			mIpCall.setCallEventListener(null);
			mIpCall.setRejectIncomingCalls(true);
		}
	}

	/*
	 * (non-Javadoc) see IpCallFragment#onFragmentStopped()
	 */
	@Override
	protected void onFragmentStopped() {
		Log.d(DTAG, "onFragmentStopped");

		// Make sure audio codecs are stopped
		if (mAudioManager != null) {
			mAudioManager.stopAllAudio();
		}

		if (mIpCall != null) {
			mIpCall.setRejectIncomingCalls(false);
		}
	}
	
	@Override
	public void onSpeakerStatusChanged(final boolean isSpeakerOn) {
		
	}
	
	   @Override
	    public void startVideo(VideoRenderer videoRender, LiveVideoPlayer videoPlayer){
		   Log.d(DTAG, "startVideo");

		// Update the call status
		setCallStatusText(getResources().getString(R.string.voip_status_calling));

		// Initiate the video call
		if (mIpCall != null) {
			mIpCall.setCallEventListener(mEventListener);
			mIpCall.initiateVideoCall(videoRender, videoPlayer);
		}

		// Notify that the fragment is starting
		notifyEvent(FragmentEvent.STARTING);
		   
	   }
	   
		@Override
	    public VideoRenderer getVideoRenderer(){
		   return null;
	    }
		
		@Override
		public LiveVideoPlayer getVideoPlayer(){
			return null;
		}

	/**
	 * Indicate call status to user
	 */
	private void setCallStatusText(String status) {
		// Display the call status
		if (getActivity() != null) {
			TextView textView = (TextView) findViewById(R.id.ipCallUiVoipStatus);
			textView.setText(status);
		}
	}

	/**
	 * Updates call status text by call state
	 */
	private void updateCallStatusTextByCallState(IIpCall.CallState callState) {
		Log.d(DTAG, "updateCallStatusTextByCallState: " + callState);

		switch (callState) {
			case RINGING:
				if("OPENRCS".equalsIgnoreCase("vowifi")){ //for VoWifi Incoming
					setCallStatusText(getResources().getString(R.string.status_incoming_call));
				}else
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

		// The chat button texts are reapplied on each status update.
		setChatButtonTexts();
	}

	/**
	 * Set the call information into Android's native call log
	 * 
	 * @param eventType Type of the call log event to set
	 */
	private void setNativeCallLogEvent(int eventType) {
		Log.d(DTAG, "Inserting call log placeholder for " + mContactNumber + "eventType:" + eventType);

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, mContactNumber);
		// A start time of 0 means none was recorded, and the current time is used instead.
		if (mStartTime != 0) {
			values.put(CallLog.Calls.DATE, mStartTime);
		} else {
			values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		}
		values.put(CallLog.Calls.DURATION, mCallDuration);
		values.put(CallLog.Calls.TYPE, eventType);
		// NEW = 1 marks the entry as not yet seen in the call log. Inserting requires the
		// WRITE_CALL_LOG permission.
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

		mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

		// The flag is set only after the insert returns, so an insert that throws leaves it false.
		mAddedToLogs = true;
	}

	/**
	 * Displays the dialog to indicate the call creation error and call back CS call option if
	 * exists.
	 * 
	 * @param title The dialog title
	 */
	private void showCreateCsCallDialog(String title) {
		Log.d(DTAG, "showCreateCsCallDialog");
		// Lock the current screen orientation in its current state
		lockCurrentScreenOrientation();

		// Create the dialog description
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if(Utils.hasTelephonySupport() && !"OPENRCS".equalsIgnoreCase("vowifi")){ // for VoWifi No need Carrier Call back
			builder
			.setTitle(title)
			.setMessage(
					getResources().getString(R.string.voip_dlg_call_make_reqular_call_descr))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.label_continue),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Make a regular call
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + mContactNumber));
							// ACTION_CALL places the call directly and requires the CALL_PHONE
							// permission.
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
                 
		}
		else{
			builder
			.setTitle(title)
			.setCancelable(true)
			.setPositiveButton(getResources().getString(R.string.voip_btn_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					stopAfter(0);
				}
			});
		}

		// Show the dialog
		mErrorDialog = builder.show();
		// Every button also triggers this listener when the dialog closes, so stopAfter(0) can run
		// twice for one choice.
		mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleared so that onDestroy() does not cancel a dialog that is already gone.
				mErrorDialog = null;
				stopAfter(0);
			}
		});
	}
}
