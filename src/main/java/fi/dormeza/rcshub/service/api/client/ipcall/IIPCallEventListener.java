package fi.dormeza.rcshub.service.api.client.ipcall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of an IP call session, called by the core service.
 */
public interface IIPCallEventListener extends IInterface {

    /**
     * The call has been answered and the media is flowing.
     */
    public void handleSessionStarted() throws RemoteException;

    /**
     * The session has been aborted before or during the call (e.g. cancelled by the remote
     * while ringing).
     */
    public void handleSessionAborted(int reason) throws RemoteException;

    /**
     * The remote party has ended the call.
     */
    public void handleSessionTerminatedByRemote() throws RemoteException;

    /**
     * The call could not be set up or was lost: 102 declined or busy, any other code failed.
     */
    public void handleCallError(int error) throws RemoteException;

    /**
     * The remote party has put the call on hold or taken it back.
     */
    public void handleCallHoldStateChanged(boolean onHold) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IIPCallEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.ipcall.IIPCallEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIPCallEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IIPCallEventListener) {
                return (IIPCallEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
