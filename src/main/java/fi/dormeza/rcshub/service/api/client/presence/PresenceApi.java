/*
 * Wraps the core service's presence interface. Each method gets IPresenceApi through getApi,
 * forwards its arguments in one call and returns the service's answer. A RemoteException is
 * rethrown as a ClientApiException that keeps only the message. getApi may raise
 * CoreServiceNotAvailableException before the call, and it passes out uncaught.
 */
package fi.dormeza.rcshub.service.api.client.presence;

import android.content.Context;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;

import java.util.List;

/**
 * Presence API: publishes the own presence and manages the presence sharing with contacts
 * through the core service.
 */
public class PresenceApi extends ClientApi {

    public PresenceApi(Context ctx) {
        // The action name equals the descriptor
        // fi.dormeza.rcshub.service.api.client.presence.IPresenceApi that IPresenceApi.Stub uses.
        super(ctx, IPresenceApi.class.getName());
    }

    private IPresenceApi getApi() throws CoreServiceNotAvailableException {
        // Returns null unless the core binder holds a local IPresenceApi under that descriptor.
        // The binder is looked up on each call, so a wrapper never reuses an earlier lookup.
        return IPresenceApi.Stub.asInterface(getCoreBinder());
    }

    public boolean isImsConnected(Context ctx) throws ClientApiException {
        try {
            return getApi().isImsConnected();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * The boolean is whatever the service returns for republishing; no retry is made here.
     */
    public boolean refreshMyServiceCapabilities() throws ClientApiException {
        try {
            return getApi().refreshMyServiceCapabilities();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public boolean setMyPresenceInfo(PresenceInfo info) throws ClientApiException {
        try {
            return getApi().setMyPresenceInfo(info);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public boolean inviteContact(String contact) throws ClientApiException {
        try {
            return getApi().inviteContact(contact);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public boolean revokeContact(String contact) throws ClientApiException {
        try {
            return getApi().revokeContact(contact);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Of the invite, revoke and unblock calls, only unblocking has a listing counterpart,
     * getBlockedContacts, whose list is returned as the service gives it.
     */
    public boolean unblockContact(String contact) throws ClientApiException {
        try {
            return getApi().unblockContact(contact);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public List<String> getBlockedContacts() throws ClientApiException {
        try {
            return getApi().getBlockedContacts();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
