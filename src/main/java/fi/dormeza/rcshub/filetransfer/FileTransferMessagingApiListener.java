/*
 * Receives the messaging API state changes that FileTrasferMessagingApi forwards.
 */
package fi.dormeza.rcshub.filetransfer;

public interface FileTransferMessagingApiListener {


    public void handleMessagingApiConnected();
    public void handleMessagingApiDisconnected();
    public void handleMessagingApiDisabled();

    
    
}
