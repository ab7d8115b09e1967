/*
 * Forwards capability queries to the core service through the ICapabilityApi binder and turns
 * binder failures into ClientApiException.
 */
package fi.dormeza.rcshub.service.api.client.capability;

import android.content.Context;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;

/**
 * Capability API: asks the core service for the capabilities of contacts. Results arrive as
 * broadcasts fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES.
 */
public class CapabilityApi extends ClientApi {

    public CapabilityApi(Context ctx) {
        // Passes the interface name to ClientApi, the name the ICapabilityApi doc gives as the
        // bind action.
        super(ctx, ICapabilityApi.class.getName());
    }

    /**
     * Resolved again on every call, so each method uses the current core binder;
     * CoreServiceNotAvailableException from getCoreBinder passes straight out to the caller.
     */
    private ICapabilityApi getApi() throws CoreServiceNotAvailableException {
        return ICapabilityApi.Stub.asInterface(getCoreBinder());
    }

    public boolean isImsConnected(Context ctx) throws ClientApiException {
        try {
            return getApi().isImsConnected();
        } catch (RemoteException e) {
            // Only the RemoteException's message is kept; it is not chained as the cause.
            throw new ClientApiException(e.getMessage());
        }
    }

    public void requestCapabilities(String contact) throws ClientApiException {
        try {
            // No result comes back here; the capabilities arrive later as a CONTACT_CAPABILITIES
            // broadcast.
            getApi().requestCapabilities(contact);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void refreshAllCapabilities() throws ClientApiException {
        try {
            getApi().refreshAllCapabilities();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public boolean isCapabilityPollingOngoing() throws ClientApiException {
        try {
            return getApi().isCapabilityPollingOngoing();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
