// Stands in for the call manager of the RCS engine (the RCS engine and the IMS network are not rebuilt): it
// reads the circuit-switched call state from the TelephonyManager and runs the app's VoIP call extension.
package fi.dormeza.rcshub.core.ims.network.gsm;

import android.content.Context;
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

    public void startCallMonitoring() {
        mVoipExtension.startCallMonitoring();
    }

    public void stopCallMonitoring() {
        mVoipExtension.stopCallMonitoring();
    }
}
