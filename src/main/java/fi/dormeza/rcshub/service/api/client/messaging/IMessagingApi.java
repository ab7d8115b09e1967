package fi.dormeza.rcshub.service.api.client.messaging;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Messaging API of the RCS core service (bound with this interface's name as action): chat, group
 * chat and file transfer sessions.
 */
public interface IMessagingApi extends IInterface {

    public boolean isImsConnected() throws RemoteException;

    public IChatSession initiateOne2OneChatSession(String contact, String firstMessage) throws RemoteException;

    public IChatSession initiateAdhocGroupChatSession(List<String> participants, String subject) throws RemoteException;

    public IChatSession rejoinGroupChatSession(String chatId) throws RemoteException;

    public IChatSession restartGroupChatSession(String chatId) throws RemoteException;

    public IChatSession getChatSession(String id) throws RemoteException;

    /**
     * @return the ongoing chat session with the contact, or null
     */
    public IChatSession getActiveChatSessionWith(String contact) throws RemoteException;

    /**
     * @return the session of the group chat with this contribution id, or null
     */
    public IChatSession getGroupChatSession(String chatId) throws RemoteException;

    /**
     * @return binders of the ongoing chat sessions
     */
    public List<IBinder> getChatSessions() throws RemoteException;

    public void addGroupChatSessionListener(IGroupChatSessionListener listener) throws RemoteException;

    public void removeGroupChatSessionListener(IGroupChatSessionListener listener) throws RemoteException;

    public void sendStandaloneMessage(String contact, String text) throws RemoteException;

    public void forwardMessage(List<String> contacts, String text) throws RemoteException;

    public void setMessageDeliveryStatus(String contact, String msgId, String status) throws RemoteException;

    public IFileTransferSession transferFile(String contact, String file, boolean thumbnail, String compressedFile, String sessionId, boolean http) throws RemoteException;

    public IFileTransferSession transferGeolocFile(GeolocPush geoloc, String contact, String file, String sessionId, boolean http) throws RemoteException;

    /**
     * Creates an outgoing file transfer that waits for the contact to be able to receive it.
     */
    public IFileTransferSession createWaitingTrasferSession(String contact, String file, boolean thumbnail, String compressedFile) throws RemoteException;

    public IFileTransferSession createWaitingGeolocTrasferSession(GeolocPush geoloc, String contact, String file) throws RemoteException;

    public IFileTransferSession getFileTransferSession(String id) throws RemoteException;

    /**
     * Downloads a file received by HTTP file transfer.
     */
    public void downloadHttpFile(String messageId) throws RemoteException;

    /**
     * Local side: the object that receives the calls extends this class. Calls are made in
     * process, so asInterface gives the local object back.
     */
    public static abstract class Stub extends Binder implements IMessagingApi {

        private static final String DESCRIPTOR = "fi.dormeza.rcshub.service.api.client.messaging.IMessagingApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessagingApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMessagingApi) {
                return (IMessagingApi)iin;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
