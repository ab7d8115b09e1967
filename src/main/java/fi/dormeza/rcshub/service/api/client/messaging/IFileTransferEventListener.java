package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of a file transfer session, called by the core service.
 */
public interface IFileTransferEventListener extends IInterface {

    public void handleSessionStarted() throws RemoteException;

    public void handleSessionAborted(int reason) throws RemoteException;

    public void handleSessionTerminated() throws RemoteException;

    public void handleSessionTerminatedByRemote() throws RemoteException;

    public void handleTransferProgress(long currentSize, long totalSize) throws RemoteException;

    /**
     * @param error 101 cancelled, 102 declined, 103 cancelled or declined by the remote, other values failure
     */
    public void handleTransferError(int error) throws RemoteException;

    public void handleFileTransfered(String filename) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IFileTransferEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IFileTransferEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFileTransferEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFileTransferEventListener) {
                return (IFileTransferEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
