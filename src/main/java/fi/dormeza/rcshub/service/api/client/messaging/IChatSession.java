package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * A chat session (one-to-one or group) held by the core service.
 */
public interface IChatSession extends IInterface {

    public String getSessionID() throws RemoteException;

    /**
     * Contribution id of the chat.
     */
    public String getChatID() throws RemoteException;

    public String getRemoteContact() throws RemoteException;

    public List<String> getParticipants() throws RemoteException;

    /**
     * 1 established, 3 invited (waiting to be accepted); 0 (not started) and 2 (terminated)
     * mean the session cannot carry messages.
     */
    public int getSessionState() throws RemoteException;

    /**
     * 0 when no error, 113 when rejoining the group chat failed.
     */
    public int getSessionError() throws RemoteException;

    public boolean isGroupChat() throws RemoteException;

    public boolean isStoreAndForward() throws RemoteException;

    public boolean isMobileTerminating() throws RemoteException;

    public void acceptSession() throws RemoteException;

    public void rejectSession() throws RemoteException;

    public void cancelSession() throws RemoteException;

    /**
     * @return the message id, or null when the message could not be sent
     */
    public String sendMessage(String text) throws RemoteException;

    /**
     * Queues a message to be sent once the session is established.
     */
    public void createPendingMessage(String text) throws RemoteException;

    public void sendPendingMessages() throws RemoteException;

    public void setIsComposingStatus(boolean status) throws RemoteException;

    public void setMessageDeliveryStatus(String msgId, String status) throws RemoteException;

    public void addParticipants(List<String> participants, String subject) throws RemoteException;

    public boolean isFileTransferOverMSRPSupportedByGroupChat() throws RemoteException;

    public boolean isFTThumbnailSupportedInGroupChat() throws RemoteException;

    public boolean isGeolocSupportedByRemote() throws RemoteException;

    public IFileTransferSession sendFile(String file, String compressedFile, boolean thumbnail) throws RemoteException;

    public IFileTransferSession sendGeolocFile(GeolocPush geoloc, String file, String sessionId) throws RemoteException;

    public void addSessionListener(IChatEventListener listener) throws RemoteException;

    public void removeSessionListener(IChatEventListener listener) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IChatSession {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IChatSession";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChatSession asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IChatSession) {
                return (IChatSession)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
