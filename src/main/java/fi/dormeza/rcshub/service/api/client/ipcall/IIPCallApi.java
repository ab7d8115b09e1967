package fi.dormeza.rcshub.service.api.client.ipcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.media.INativeAudioPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;
import fi.dormeza.rcshub.service.api.client.media.IVideoRenderer;

/**
 * IP call API of the RCS core service (bound with this interface's name as action): outgoing
 * and incoming IP voice and video call sessions.
 */
public interface IIPCallApi extends IInterface {

    /**
     * Initiates an IP call. The session reports its progress to the listeners added to it
     * after this returns.
     *
     * @param contact Remote contact
     * @param audioPlayer Audio player negotiating and carrying the call audio
     * @param videoPlayer Outgoing video stream, null for a voice call
     * @param videoRenderer Incoming video stream, null for a voice call
     * @return the session
     */
    public IIPCallSession initiateCall(String contact, INativeAudioPlayer audioPlayer,
            IVideoPlayer videoPlayer, IVideoRenderer videoRenderer) throws RemoteException;

    /**
     * @return the IP call session with this id, or null
     */
    public IIPCallSession getIPCallSession(String id) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IIPCallApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.ipcall.IIPCallApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIPCallApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IIPCallApi) {
                return (IIPCallApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
