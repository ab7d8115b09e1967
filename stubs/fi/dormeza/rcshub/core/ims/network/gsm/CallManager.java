// Stands in for the call manager of the RCS engine (the RCS engine and the IMS network are not rebuilt): it
// reads the circuit-switched call state from the TelephonyManager and runs the app's VoIP call extension; when a
// phone call is answered it asks the remote party for its capabilities (what can be shared during the call).
package fi.dormeza.rcshub.core.ims.network.gsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import fi.dormeza.rcshub.core.ims.ImsModule;
import fi.dormeza.rcshub.platform.AndroidFactory;

/**
 * Watches the calls of the device.
 */
public class CallManager {

    /**
     * Number of the outgoing circuit-switched call being placed
     */
    private static String sRemoteParty = null;

    private final CallManagerVoipExtension mVoipExtension;

    public CallManager(ImsModule imsModule) {
        mVoipExtension = new CallManagerVoipExtension(imsModule, this);
    }

    /**
     * Sets the number of the outgoing circuit-switched call being placed.
     */
    public static void setRemoteParty(String number) {
        sRemoteParty = number;
    }

    /**
     * @return true when a circuit-switched call is connected
     */
    public boolean isCsCallConnected() {
        TelephonyManager tm = (TelephonyManager)AndroidFactory.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * Phone call states: the remote party of a ringing call, capabilities once answered
     */
    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                sRemoteParty = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                mVoipExtension.startIncallCapabilityHandling(sRemoteParty);
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                sRemoteParty = null;
            }
        }
    };

    public void startCallMonitoring() {
        mVoipExtension.startCallMonitoring();
        AndroidFactory.getApplicationContext().registerReceiver(mPhoneStateReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void stopCallMonitoring() {
        mVoipExtension.stopCallMonitoring();
        AndroidFactory.getApplicationContext().unregisterReceiver(mPhoneStateReceiver);
    }
}
