/*
 * Sends the user's answer to a network confirmation request to the core service and returns the
 * service's boolean result. Each call looks up the interface from the core binder and turns a
 * RemoteException into a ClientApiException that carries its message.
 */
package fi.dormeza.rcshub.service.api.client.terms;

import android.content.Context;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;

/**
 * Terms API: answers end user confirmation requests of the network through the core service.
 */
public class TermsApi extends ClientApi {

    public TermsApi(Context ctx) {
        // The service is bound using the interface's class name.
        super(ctx, ITermsApi.class.getName());
    }

    private ITermsApi getApi() throws CoreServiceNotAvailableException {
        // The declared throws clause covers a core binder that is not available.
        return ITermsApi.Stub.asInterface(getCoreBinder());
    }

    /**
     * @param pin PIN entered by the user, or null
     */
    public boolean acceptTerms(String id, String pin) throws ClientApiException {
        try {
            // The id and pin are passed through unchanged, and pin may be null.
            return getApi().acceptTerms(id, pin);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public boolean rejectTerms(String id, String pin) throws ClientApiException {
        try {
            return getApi().rejectTerms(id, pin);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
