package fi.dormeza.rcshub.service.api.client.richcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * One image sharing session of the core service.
 */
public interface IImageSharingSession extends IInterface {

    public String getSessionID() throws RemoteException;

    public String getRemoteContact() throws RemoteException;

    /**
     * @return name of the image file offered
     */
    public String getFilename() throws RemoteException;

    /**
     * @return size of the image in bytes
     */
    public long getFilesize() throws RemoteException;

    /**
     * Accepts an incoming image
     */
    public void acceptSession() throws RemoteException;

    /**
     * Declines an incoming image
     */
    public void rejectSession() throws RemoteException;

    /**
     * Cancels the transfer
     */
    public void cancelSession() throws RemoteException;

    public void addSessionListener(IImageSharingEventListener listener) throws RemoteException;

    public void removeSessionListener(IImageSharingEventListener listener) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IImageSharingSession {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.richcall.IImageSharingSession";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IImageSharingSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IImageSharingSession) {
                return (IImageSharingSession)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
