package fi.dormeza.rcshub.service.api.client.presence;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Presence API of the RCS core service (bound with this interface's name as action).
 */
public interface IPresenceApi extends IInterface {

    public boolean isImsConnected() throws RemoteException;

    /**
     * Publishes the own service capabilities again.
     */
    public boolean refreshMyServiceCapabilities() throws RemoteException;

    public boolean setMyPresenceInfo(PresenceInfo info) throws RemoteException;

    public boolean inviteContact(String contact) throws RemoteException;

    public boolean revokeContact(String contact) throws RemoteException;

    public boolean unblockContact(String contact) throws RemoteException;

    public List<String> getBlockedContacts() throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IPresenceApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.presence.IPresenceApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPresenceApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPresenceApi) {
                return (IPresenceApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
