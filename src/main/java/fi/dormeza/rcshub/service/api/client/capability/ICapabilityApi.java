package fi.dormeza.rcshub.service.api.client.capability;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Capability API of the RCS core service (bound with this interface's name as action).
 * Results of capability requests come as broadcasts fi.dormeza.rcshub.capability.CONTACT_CAPABILITIES
 * (extras "contact", "capabilities"); polling as fi.dormeza.rcshub.capability.OPTIONS_POLLING_STATUS.
 */
public interface ICapabilityApi extends IInterface {

    public boolean isImsConnected() throws RemoteException;

    public void requestCapabilities(String contact) throws RemoteException;

    public void refreshAllCapabilities() throws RemoteException;

    public boolean isCapabilityPollingOngoing() throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements ICapabilityApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.capability.ICapabilityApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICapabilityApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICapabilityApi) {
                return (ICapabilityApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
