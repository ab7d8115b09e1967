/*
 * Wraps the core service's messaging interface for client code. Each public method looks up the
 * interface through getApi, makes one call with its arguments passed straight through, and returns
 * any result unchanged. A RemoteException from that call is rethrown as a ClientApiException that
 * carries only the exception's message. getApi can raise CoreServiceNotAvailableException before
 * any call is made, and the methods let it pass without catching it. No state is held here beyond
 * what ClientApi keeps, and the binder is looked up again on every call.
 */
package fi.dormeza.rcshub.service.api.client.messaging;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import fi.dormeza.rcshub.service.api.client.ClientApi;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.CoreServiceNotAvailableException;

import java.util.List;

/**
 * Messaging API: chat, group chat and file transfer sessions of the core service.
 */
public class MessagingApi extends ClientApi {

    public MessagingApi(Context ctx) {
        // Passes the fully qualified interface name,
        // fi.dormeza.rcshub.service.api.client.messaging.IMessagingApi, which is also the
        // descriptor that IMessagingApi.Stub attaches and queries.
        super(ctx, IMessagingApi.class.getName());
    }

    /**
     * Stub.asInterface returns the core binder as IMessagingApi only when that binder holds a
     * local object under the descriptor. For a null binder, or any other binder, it returns null.
     */
    private IMessagingApi getApi() throws CoreServiceNotAvailableException {
        return IMessagingApi.Stub.asInterface(getCoreBinder());
    }

    public boolean isImsConnected(Context ctx) throws ClientApiException {
        try {
            return getApi().isImsConnected();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * @return the ongoing chat session with the contact, or null
     */
    public IChatSession getActiveChatSessionWith(String contact) throws ClientApiException {
        // A null result is passed on as is, with no exception.
        try {
            return getApi().getActiveChatSessionWith(contact);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * The returned IChatSession is where listeners are added and the state is read, with 1 meaning
     * established and 3 meaning invited.
     */
    public IChatSession initiateOne2OneChatSession(String contact, String firstMessage) throws ClientApiException {
        try {
            return getApi().initiateOne2OneChatSession(contact, firstMessage);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IChatSession initiateAdhocGroupChatSession(List<String> participants, String subject) throws ClientApiException {
        try {
            return getApi().initiateAdhocGroupChatSession(participants, subject);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Both rejoin and restart take the group chat's contribution id, the value
     * IChatSession.getChatID returns. A failed rejoin shows up as session error 113 on the
     * returned session.
     */
    public IChatSession rejoinGroupChatSession(String chatId) throws ClientApiException {
        try {
            return getApi().rejoinGroupChatSession(chatId);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IChatSession restartGroupChatSession(String chatId) throws ClientApiException {
        try {
            return getApi().restartGroupChatSession(chatId);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IChatSession getChatSession(String id) throws ClientApiException {
        try {
            return getApi().getChatSession(id);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IChatSession getGroupChatSession(String chatId) throws ClientApiException {
        try {
            return getApi().getGroupChatSession(chatId);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Returns raw binders rather than sessions. Pass each one to IChatSession.Stub.asInterface to
     * get a session; it yields null for a binder without a local IChatSession.
     */
    public List<IBinder> getChatSessions() throws ClientApiException {
        try {
            return getApi().getChatSessions();
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void addGroupChatSessionListener(IGroupChatSessionListener listener) throws ClientApiException {
        try {
            getApi().addGroupChatSessionListener(listener);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void removeGroupChatSessionListener(IGroupChatSessionListener listener) throws ClientApiException {
        try {
            getApi().removeGroupChatSessionListener(listener);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void sendStandaloneMessage(String contact, String text) throws ClientApiException {
        try {
            getApi().sendStandaloneMessage(contact, text);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void forwardMessage(List<String> contacts, String text) throws ClientApiException {
        try {
            getApi().forwardMessage(contacts, text);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Unlike IChatSession.setMessageDeliveryStatus, this variant also takes the contact along with
     * the message id and status.
     */
    public void setMessageDeliveryStatus(String contact, String msgId, String status) throws ClientApiException {
        try {
            getApi().setMessageDeliveryStatus(contact, msgId, status);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Arguments go through in the interface's order. Here thumbnail comes before compressedFile,
     * while IChatSession.sendFile takes compressedFile before thumbnail.
     */
    public IFileTransferSession transferFile(String contact, String file, boolean thumbnail, String compressedFile, String sessionId, boolean http) throws ClientApiException {
        try {
            return getApi().transferFile(contact, file, thumbnail, compressedFile, sessionId, http);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IFileTransferSession transferGeolocFile(GeolocPush geoloc, String contact, String file, String sessionId, boolean http) throws ClientApiException {
        try {
            return getApi().transferGeolocFile(geoloc, contact, file, sessionId, http);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * Takes the same file arguments as transferFile, but no session id and no http flag.
     */
    public IFileTransferSession createWaitingTrasferSession(String contact, String file, boolean thumbnail, String compressedFile) throws ClientApiException {
        try {
            return getApi().createWaitingTrasferSession(contact, file, thumbnail, compressedFile);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    /**
     * This is the location variant of the waiting transfer; it has no thumbnail or compressed file
     * argument.
     */
    public IFileTransferSession createWaitingGeolocTrasferSession(GeolocPush geoloc, String contact, String file) throws ClientApiException {
        try {
            return getApi().createWaitingGeolocTrasferSession(geoloc, contact, file);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public IFileTransferSession getFileTransferSession(String id) throws ClientApiException {
        try {
            return getApi().getFileTransferSession(id);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }

    public void downloadHttpFile(String messageId) throws ClientApiException {
        try {
            getApi().downloadHttpFile(messageId);
        } catch (RemoteException e) {
            throw new ClientApiException(e.getMessage());
        }
    }
}
