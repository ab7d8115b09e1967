package fi.dormeza.rcshub.service.api.client.terms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Terms (end user confirmation) API of the RCS core service (bound with this interface's name as
 * action).
 */
public interface ITermsApi extends IInterface {

    /**
     * @param pin PIN entered by the user, or null when none was requested
     */
    public boolean acceptTerms(String id, String pin) throws RemoteException;

    public boolean rejectTerms(String id, String pin) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements ITermsApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.terms.ITermsApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITermsApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITermsApi) {
                return (ITermsApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
