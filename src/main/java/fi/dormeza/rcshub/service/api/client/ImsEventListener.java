package fi.dormeza.rcshub.service.api.client;

/**
 * IMS registration events, as seen through a client API.
 */
public interface ImsEventListener {

    public void handleImsConnected();

    /**
     * @param reason reason of the disconnection
     */
    public void handleImsDisconnected(int reason);
}
