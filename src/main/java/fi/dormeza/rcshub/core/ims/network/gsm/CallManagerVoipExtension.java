package fi.dormeza.rcshub.core.ims.network.gsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fi.dormeza.rcshub.core.ims.ImsModule;
import fi.dormeza.rcshub.platform.AndroidFactory;
import fi.dormeza.rcshub.utils.logger.Logger;
import fi.dormeza.rcshub.utils.logger.LoggerWrap;

/**
 * This class keeps track of whether a VoIP call is in progress by listening to IP call state broadcasts
 */
public class CallManagerVoipExtension extends CallManagerExtension {

	/**
	 * Logger
	 */
	private Logger mLogger = LoggerWrap.getLogger(DTAG);

	/**
	 * Class debug tag
	 */
	private static final String DTAG = "CallManagerVoipExtension";

	/**
	 * Indicates whether the VoIP call is outgoing
	 */
	private boolean mIsCurrentIpCallOutgoing = false;

	/**
	 * IP call state listener
	 */
	private IpCallStateListener mIpCallStateListener = null;

	/**
	 * Constructor
	 * 
	 * @param imsModule
	 *            IMS module
	 * @param manager
	 *            Call manager
	 */
	CallManagerVoipExtension(ImsModule imsModule, CallManager manager) {
		super(imsModule, manager);

		mLogger.debug(DTAG);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ICallManagerExtension#startCallMonitoring()
	 */
	public void startCallMonitoring() {
		super.startCallMonitoring();

		mLogger.debug("startCallMonitoring");
		mIpCallStateListener = new IpCallStateListener();
		AndroidFactory.getApplicationContext().registerReceiver(mIpCallStateListener, new IntentFilter("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE") );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ICallManagerExtension#stopCallMonitoring()
	 */
	public void stopCallMonitoring() {
		super.stopCallMonitoring();

		mLogger.debug("stopCallMonitoring");
		try {
			AndroidFactory.getApplicationContext().unregisterReceiver(mIpCallStateListener);
		} catch (Exception exception) {
			mLogger.printErrorToLoggerAndLogCat(exception);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see CallManagerExtension#isCurrentCallOutgoing()
	 */
	protected boolean isCurrentCallOutgoing() {
		return mIsCurrentIpCallOutgoing;
	}

	/**
	 * Handles a change of the IP call state
	 * 
	 * @param newPhoneState IP call state (0 inactive, 1 ringing, 2 started)
	 * @param contactNumber Remote party number
	 * @param isOutgoingCall Whether the call is outgoing
	 */
	private void onIpCallStateChanged(int newPhoneState, String contactNumber, boolean isOutgoingCall) {
		int oldPhoneState = getCallState();
		int callState = convertToCallManagerState(newPhoneState);

		mLogger.debug("onIpCallStateChanged - OLD STATE: " + getStateAsString(oldPhoneState));
		mLogger.debug("onIpCallStateChanged - NEW STATE CANDIDATE: " + getStateAsString(callState));
		mLogger.debug("onIpCallStateChanged - CONTACT: " + contactNumber + ", OUTGOING: " + isOutgoingCall);

		switch (newPhoneState) {
		case 0:
			/*
			 * Call STOPPED, we will inform possible registered observers and
			 * reset state variable
			 */
			setCallState(1);
			mIsCurrentIpCallOutgoing = false;
			// abort all the sessions when call is terminated
			if (!getCallManager().isCsCallConnected()) {
				getImsModule().getRichcallService().abortAllSessions();
				stopIncallCapabilityHandling(getRemoteParty());
			}
			setRemoteParty(null); // phone number will be valid only till a call is ongoing
			break;

		case 1:
			if (2 == oldPhoneState) {
				mLogger.debug("onIpCallStateChanged - IGNORED, MULTIPARTY CALL");
				break;
			}
			/*
			 * Call RINGING
			 */
			setCallState(3);
			mIsCurrentIpCallOutgoing = false;
			// get remote party number, this is only valid if the phone is INcoming
			setRemoteParty(contactNumber);
			break;

		case 2:
			if (2 == oldPhoneState) {
				mLogger.debug("onIpCallStateChanged - IGNORED, MULTIPARTY CALL");
				break;
			}
			/*
			 * Call STARTED, we will inform possible registered observers
			 */
			setCallState(2);
			mIsCurrentIpCallOutgoing = isOutgoingCall;
			setRemoteParty(contactNumber); // get remote party number, this is also valid if the phone is OUTgoing
			// start handling the incallcapability
			startIncallCapabilityHandling(getRemoteParty());
			break;

		default:
			mLogger.debug("onIpCallStateChanged - SWITCH DEFAULT");
			break;
		}
	}

	private class IpCallStateListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("fi.dormeza.rcshub.ipcall.action.IP_CALL_STATE")) {
				int newPhoneState = intent.getIntExtra("IP_CALL_STATE", 0);
				String contactNumber = intent.getStringExtra("IP_CALL_CONTACT_NUMBER");
				boolean isOutgoingCall = intent.getBooleanExtra("IP_CALL_IS_OUTOING", false);
				onIpCallStateChanged(newPhoneState, contactNumber, isOutgoingCall);
			}
		}
	}
}
