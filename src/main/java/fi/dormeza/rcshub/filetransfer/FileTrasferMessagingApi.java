/*
 * Wraps a MessagingApi connection for file transfer code, tracks whether it is connected or
 * connecting, and forwards its lifecycle events to a FileTransferMessagingApiListener. connectApi
 * creates the MessagingApi and registers this object for its events; the handle callbacks then
 * update the flags and notify the listener. The transfer and session methods delegate to
 * MessagingApi or to a chat session, choosing thumbnail use from the caller's flag, the RCS
 * settings and the file type. Each of them throws ClientApiException when no MessagingApi exists.
 */
package fi.dormeza.rcshub.filetransfer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.api.client.ClientApiException;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.messaging.GeolocPush;
import fi.dormeza.rcshub.service.api.client.messaging.IChatSession;
import fi.dormeza.rcshub.service.api.client.messaging.IFileTransferSession;
import fi.dormeza.rcshub.service.api.client.messaging.MessagingApi;
import fi.dormeza.rcshub.utils.Utils;

public class FileTrasferMessagingApi implements ClientApiListener {

      
    private MessagingApi mMessagingApi;
    private FileTransferMessagingApiListener mListener = null;
    /**
     * These flags change only in connectApi and the three handle callbacks, so they reflect the
     * last event the API reported.
     */
    private boolean mIsConnected = false;
    private boolean mIsDisabled = false;
    /**
     * True from connectApi until the next connected, disconnected or disabled callback.
     */
    private boolean mIsConnecting = false;
    /**
     * Every callback calls the listener without a null check, so the listener passed here must be
     * non-null.
     */
    public FileTrasferMessagingApi(FileTransferMessagingApiListener listener) {
        mListener = listener;
    }
    
    /**
     * Every call creates a new MessagingApi. Any previous instance has this listener removed and is
     * disconnected, and errors from that removal or disconnect are ignored.
     */
    public void connectApi(Context ctx) {
        // mIsConnecting is raised on both paths before connecting and stays up until a callback
        // clears it.
        if (mMessagingApi == null) {
            mIsConnecting = true;
            mMessagingApi = new MessagingApi(ctx);
            mMessagingApi.addApiEventListener(this);
            mMessagingApi.connectApi();
        } else {
            mIsConnecting = true;
            if (mMessagingApi != null) {
                try {
                    mMessagingApi.removeApiEventListener(this);
                } catch (Exception e) {
                    //ignored
                }
                try {
                    mMessagingApi.disconnectApi();
                } catch (Exception e) {
                    //ignored
                }
                mMessagingApi = null;
            }
            mMessagingApi = new MessagingApi(ctx);
            mMessagingApi.addApiEventListener(this);
            mMessagingApi.connectApi();
        }
    }
    
    public void disconnectApi() {
        // The reference and the flags are left as they are, so isApiConnected can still return
        // true afterwards, and a later connectApi takes the replace path.
        if (mMessagingApi != null) {
            mMessagingApi.removeApiEventListener(this);
            mMessagingApi.disconnectApi();
        }
    }
    
    public IFileTransferSession transferFile(String currentContact, String currentFilename, 
            String compressedFilename, String sessionId, boolean isThumbnailSupported, boolean isHTTPFtSupported
            ) throws ClientApiException {
        // Only the existence of a MessagingApi is checked, not mIsConnected, so calls made while
        // still connecting go through to MessagingApi.
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }
        boolean thumbnail = false;
        // A thumbnail is requested only when the caller says the peer supports it, settings enable
        // it and the name is an image file; for example, an image sent to a peer without thumbnail
        // support goes with none.
        if(isThumbnailSupported && RcsSettings.getInstance().isFileTransferThumbnailSupported() && Utils.isImageFile(currentFilename)) {
            thumbnail = true;
        }
        return mMessagingApi.transferFile(currentContact, currentFilename,thumbnail,compressedFilename,sessionId, isHTTPFtSupported);
    }
    
    public IFileTransferSession transferGroupChatFile(String currentContact, String currentFilename, 
            String compressedFilename, String sessionId) throws ClientApiException {
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }
        boolean thumbnail = false;
        // Group transfers skip the caller's capability flag, so only the settings and the file
        // type decide the thumbnail.
        if(RcsSettings.getInstance().isFileTransferThumbnailSupported() && Utils.isImageFile(currentFilename)) {
            thumbnail = true;
        }
        // The file goes through the chat session found by sessionId; if there is no such session
        // or the remote call fails, null is returned instead of an exception.
        IChatSession session = mMessagingApi.getChatSession(sessionId);
        if (session != null) {
            try {
                return session.sendFile(currentFilename,compressedFilename, thumbnail);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
        }
        return null;
    }
    
    public IFileTransferSession transferGroupChatGeolocFile(GeolocPush geoloc, String currentContact, 
            String currentFilename, String sessionId) throws ClientApiException {
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }
        IChatSession session = mMessagingApi.getChatSession(sessionId);
        if (session != null) {
            try {
                // sessionId is used both to find the session and as an argument of sendGeolocFile.
                return session.sendGeolocFile(geoloc, currentFilename, sessionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
        }
        return null;
    }
    
     public IFileTransferSession transferGeolocFile(GeolocPush geoloc, String currentContact, 
             String currentFilename, String sessionId, boolean httpFtCapability) throws ClientApiException {
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }
        return mMessagingApi.transferGeolocFile(geoloc,currentContact, currentFilename, sessionId,httpFtCapability);
     }
     
     /**
      * Applies the same three-part thumbnail rule as transferFile before delegating to
      * createWaitingTrasferSession.
      */
     public IFileTransferSession createWaitingFileTransfer(String currentContact, String currentFilename, 
             String compressedFilename, boolean isThumbnailSupported) throws ClientApiException {
         if (mMessagingApi == null) {
             throw new ClientApiException("Client API not connected");
         }
         boolean thumbnail = false;
         if(isThumbnailSupported && RcsSettings.getInstance().isFileTransferThumbnailSupported() && Utils.isImageFile(currentFilename)) {
             thumbnail= true;
         }
         
         return mMessagingApi.createWaitingTrasferSession(currentContact,currentFilename,thumbnail,compressedFilename);
     }
     
     public IFileTransferSession createWaitingGeolocFileTransfer(GeolocPush geoloc, 
             String currentContact, String currentFilename) throws ClientApiException {
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }

        return mMessagingApi.createWaitingGeolocTrasferSession(geoloc, currentContact, currentFilename);
    }
     
    
    
    public IFileTransferSession getFileTransferSession(String messageId) throws ClientApiException {
        if (mMessagingApi == null) {
            throw new ClientApiException("Client API not connected");
        }
        return mMessagingApi.getFileTransferSession(messageId);
    }
    
    /**
     * Reflects the last callback received, not a live check of the connection.
     */
    public boolean isApiConnected() {
        return mIsConnected;
    }
    
    public boolean isApiConnecting() {
        return mIsConnecting;
    }
    
    @Override
    public void handleApiDisabled() {
        Log.d("FileTrasferMessagingApi", "handleApiDisabled");
        // Disabled also clears connected and connecting before the listener is told.
        mIsConnected =false;
        mIsDisabled =true;
        mIsConnecting = false;
        mListener.handleMessagingApiDisabled();
    }

    @Override
    public void handleApiConnected() {
        Log.d("FileTrasferMessagingApi", "handleApiConnected");
        mIsConnected =true;
        mIsDisabled =false;
        mIsConnecting = false;
        mListener.handleMessagingApiConnected();    
    }

    @Override
    public void handleApiDisconnected() {
        Log.d("FileTrasferMessagingApi", "handleApiConnected");
        // A disconnect leaves mIsDisabled unchanged, so it does not undo an earlier disabled
        // event.
        mIsConnected =false;
        mIsConnecting = false;
        mListener.handleMessagingApiDisconnected();
    }
}
