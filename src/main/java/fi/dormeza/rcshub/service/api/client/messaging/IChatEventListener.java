package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of a chat session, called by the core service.
 */
public interface IChatEventListener extends IInterface {

    public void handleSessionStarted() throws RemoteException;

    public void handleSessionAborted(int reason) throws RemoteException;

    public void handleSessionTerminatedByRemote() throws RemoteException;

    public void handleReceiveMessage(InstantMessage message) throws RemoteException;

    public void handleReceiveGeoloc(GeolocMessage geoloc) throws RemoteException;

    /**
     * An error in the session.
     */
    public void handleImError(int reason) throws RemoteException;

    public void handleIsComposingEvent(String contact, boolean status) throws RemoteException;

    /**
     * @param status "delivered", "displayed" or "failed"
     */
    public void handleMessageDeliveryStatus(String msgId, String status) throws RemoteException;

    /**
     * @param state "connected", "disconnected", "pending", ...
     * @param disconnectionMethod "booted", "departed", "failed", "declined", "busy" or null
     */
    public void handleConferenceEvent(String contact, String contactDisplayname, String state, String disconnectionMethod) throws RemoteException;

    public void handleAddParticipantSuccessful() throws RemoteException;

    public void handleAddParticipantFailed(String reason) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IChatEventListener {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IChatEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChatEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IChatEventListener) {
                return (IChatEventListener)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
