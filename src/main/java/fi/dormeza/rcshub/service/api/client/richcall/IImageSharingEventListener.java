package fi.dormeza.rcshub.service.api.client.richcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of an image sharing session, called by the core service.
 */
public interface IImageSharingEventListener extends IInterface {

    /**
     * The transfer has started
     */
    public void handleSessionStarted() throws RemoteException;

    /**
     * The session has been aborted (e.g. cancelled by the remote)
     */
    public void handleSessionAborted(int reason) throws RemoteException;

    /**
     * The remote party has ended the session
     */
    public void handleSessionTerminatedByRemote() throws RemoteException;

    /**
     * Transfer progress
     */
    public void handleSharingProgress(long currentSize, long totalSize) throws RemoteException;

    /**
     * The share failed: 102 declined by the remote, 103 cancelled, any other code failed
     */
    public void handleSharingError(int error) throws RemoteException;

    /**
     * The image has been transferred
     *
     * @param filename Path of the image (received file for an incoming share)
     */
    public void handleImageTransfered(String filename) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IImageSharingEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.richcall.IImageSharingEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IImageSharingEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IImageSharingEventListener) {
                return (IImageSharingEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
