package fi.dormeza.rcshub.service.api.client.richcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of a video sharing session, called by the core service.
 */
public interface IVideoSharingEventListener extends IInterface {

    /**
     * The share has been accepted and the video is flowing
     */
    public void handleSessionStarted() throws RemoteException;

    /**
     * The share has been aborted (e.g. cancelled by the remote before it was accepted)
     */
    public void handleSessionAborted(int reason) throws RemoteException;

    /**
     * The remote party has stopped the share
     */
    public void handleSessionTerminatedByRemote() throws RemoteException;

    /**
     * The share failed: 102 declined by the remote, 103 cancelled, any other code failed
     */
    public void handleSharingError(int error) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IVideoSharingEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.richcall.IVideoSharingEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVideoSharingEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVideoSharingEventListener) {
                return (IVideoSharingEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
