/*
 * Wraps the core service's rich call interface for callers that hold a Context. Each public method
 * gets the interface again from the current core binder through getApi, forwards the call
 * unchanged, and turns a RemoteException into a ClientApiException that carries only its message.
 * The returned session objects come straight from the service, and listeners are added to them
 * directly.
 */
package fi.dormeza.rcshub.service.api.client.richcall;

import android.content.Context;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;

/**
 * Rich call API: video sharing and image sharing sessions of the core service.
 */
public class RichCallApi extends ClientApi {

    public RichCallApi(Context ctx) {
        // The interface's class name is passed to ClientApi as the name of the service to bind.
        super(ctx, IRichCallApi.class.getName());
    }

    private IRichCallApi getApi() throws ClientApiException {
        // asInterface gives null both when there is no binder and when the binder is not the
        // in-process object.
        IRichCallApi api = IRichCallApi.Stub.asInterface(getCoreBinder());
        if (api == null) {
            // Both of those cases are reported as CoreServiceNotAvailableException.
            throw new CoreServiceNotAvailableException();
        }
        return api;
    }

    public IVideoSharingSession initiateLiveVideoSharing(String contact, IVideoPlayer player) throws ClientApiException {
        try {
            // Asking for the API on every call means a session never uses a binder from an earlier
            // connection.
            return getApi().initiateLiveVideoSharing(contact, player);
        } catch (RemoteException e) {
            // Only the message is kept, so the remote stack trace is lost.
            throw new ClientApiException(e.getMessage());
        }
    }

    public IVideoSharingSession getVideoSharingSession(String id) throws ClientApiException {
        try {
            return getApi().getVideoSharingSession(id);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IImageSharingSession initiateImageSharing(String contact, String file) throws ClientApiException {
        try {
            return getApi().initiateImageSharing(contact, file);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IImageSharingSession getImageSharingSession(String id) throws ClientApiException {
        try {
            return getApi().getImageSharingSession(id);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
