package fi.dormeza.rcshub.service.api.client.richcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.media.IVideoPlayer;

/**
 * Rich call API of the RCS core service (bound with this interface's name as action): video
 * sharing and image sharing during a call.
 */
public interface IRichCallApi extends IInterface {

    /**
     * Initiates a live video share. The session reports its progress to the listeners added
     * to it after this returns.
     *
     * @param contact Remote contact
     * @param player Outgoing video stream fed by the camera
     */
    public IVideoSharingSession initiateLiveVideoSharing(String contact, IVideoPlayer player) throws RemoteException;

    /**
     * @return the video sharing session with this id, or null
     */
    public IVideoSharingSession getVideoSharingSession(String id) throws RemoteException;

    /**
     * Initiates an image share
     *
     * @param contact Remote contact
     * @param file Path of the image to send
     */
    public IImageSharingSession initiateImageSharing(String contact, String file) throws RemoteException;

    /**
     * @return the image sharing session with this id, or null
     */
    public IImageSharingSession getImageSharingSession(String id) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IRichCallApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.richcall.IRichCallApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRichCallApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRichCallApi) {
                return (IRichCallApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
