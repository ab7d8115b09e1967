package fi.dormeza.rcshub.service.api.client;

/**
 * Connection events of a client API: connected to the core service, disabled (the service is
 * not activated), disconnected (the core service went away).
 */
public interface ClientApiListener {

    public void handleApiConnected();

    public void handleApiDisabled();

    public void handleApiDisconnected();
}
