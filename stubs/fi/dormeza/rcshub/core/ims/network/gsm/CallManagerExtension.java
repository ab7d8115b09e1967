// Stands in for the call manager extension base of the RCS engine (the RCS engine and the IMS network are not
// rebuilt): it keeps the call state and the remote party, and exchanges capabilities with the remote party of
// a connected call through the core service.
package fi.dormeza.rcshub.core.ims.network.gsm;

import fi.dormeza.rcshub.core.ims.ImsModule;
import fi.dormeza.rcshub.service.RcsCoreService;
import fi.dormeza.rcshub.service.api.client.capability.Capabilities;

/**
 * Base of the call manager extensions.
 */
public abstract class CallManagerExtension implements ICallManagerExtension {

    /**
     * Call states: 1 idle, 2 connected, 3 ringing
     */
    private int mCallState = 1;

    private String mRemoteParty = null;

    private final ImsModule mImsModule;

    private final CallManager mCallManager;

    public CallManagerExtension(ImsModule imsModule, CallManager manager) {
        mImsModule = imsModule;
        mCallManager = manager;
    }

    public void startCallMonitoring() {
        mCallState = 1;
    }

    public void stopCallMonitoring() {
        mCallState = 1;
        mRemoteParty = null;
    }

    public int getCallState() {
        return mCallState;
    }

    protected void setCallState(int state) {
        mCallState = state;
    }

    /**
     * @param state IP call state (0 inactive, 1 ringing, 2 started)
     * @return the call state (1 idle, 3 ringing, 2 connected)
     */
    protected int convertToCallManagerState(int state) {
        switch (state) {
            case 1:
                return 3;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    protected String getStateAsString(int state) {
        switch (state) {
            case 2:
                return "CONNECTED";
            case 3:
                return "RINGING";
            default:
                return "IDLE";
        }
    }

    protected CallManager getCallManager() {
        return mCallManager;
    }

    protected ImsModule getImsModule() {
        return mImsModule;
    }

    public String getRemoteParty() {
        return mRemoteParty;
    }

    protected void setRemoteParty(String number) {
        mRemoteParty = number;
    }

    /**
     * Asks the remote party of the connected call for its capabilities (what can be shared
     * during the call).
     */
    public void startIncallCapabilityHandling(String contactNumber) {
        RcsCoreService core = RcsCoreService.getRunningService();
        if (contactNumber != null && core != null) {
            core.requestCapabilities(contactNumber);
        }
    }

    public void stopIncallCapabilityHandling(String contactNumber) {
    }

    public void capabilityResponseReceivedFor(String contactNumber, Capabilities capabilities, boolean success) {
    }

    public void capabilityRequestReceivedFrom(String contactNumber) {
    }

    /**
     * @return true when the current call was placed by the user
     */
    protected abstract boolean isCurrentCallOutgoing();
}
