package fi.dormeza.rcshub.service.api.client.ipcall;

import android.content.Context;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;
import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

/**
 * IP call API: IP voice and video call sessions of the core service.
 */
public class IPCallApi extends ClientApi {

    public IPCallApi(Context ctx) {
        super(ctx, IIPCallApi.class.getName());
    }

    private IIPCallApi getApi() throws ClientApiException {
        IIPCallApi api = IIPCallApi.Stub.asInterface(getCoreBinder());
        if (api == null) {
            throw new CoreServiceNotAvailableException();
        }
        return api;
    }

    /**
     * Initiates an IP call
     *
     * @param contact Remote contact
     * @param audioPlayer Audio player of the call
     * @param videoPlayer Outgoing video, null for a voice call
     * @param videoRenderer Incoming video, null for a voice call
     * @return the session
     */
    public IIPCallSession initiateCall(String contact, INativeAudioPlayer audioPlayer,
            IVideoPlayer videoPlayer, IVideoRenderer videoRenderer) throws ClientApiException {
        try {
            return getApi().initiateCall(contact, audioPlayer, videoPlayer, videoRenderer);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * @return the IP call session with this id, or null
     */
    public IIPCallSession getIPCallSession(String id) throws ClientApiException {
        try {
            return getApi().getIPCallSession(id);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
