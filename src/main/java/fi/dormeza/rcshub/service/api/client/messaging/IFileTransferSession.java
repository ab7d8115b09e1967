package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A file transfer session held by the core service.
 */
public interface IFileTransferSession extends IInterface {

    public String getSessionID() throws RemoteException;

    /**
     * Contribution id of the group chat the file belongs to, or null.
     */
    public String getChatID() throws RemoteException;

    public String getRemoteContact() throws RemoteException;

    /**
     * 0 not started, 1 established, 2 terminated (the file is transferred or the transfer
     * ended).
     */
    public int getSessionState() throws RemoteException;

    public long getFilesize() throws RemoteException;

    public boolean isHttpTransfer() throws RemoteException;

    /**
     * Starts the upload or download of a transfer over HTTP.
     */
    public void startHttpTransfer() throws RemoteException;

    public void acceptSession() throws RemoteException;

    public void rejectSession() throws RemoteException;

    /**
     * @param failed true when the transfer is cancelled because it failed
     */
    public void cancelSession(boolean failed) throws RemoteException;

    public void addSessionListener(IFileTransferEventListener listener) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IFileTransferSession {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileTransferSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFileTransferSession) {
                return (IFileTransferSession)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
