package fi.dormeza.rcshub.service.api.client;

/**
 * Thrown by the client API when a call cannot be carried out (API not connected, core refused).
 */
public class ClientApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientApiException() {
        super();
    }

    public ClientApiException(String message) {
        super(message);
    }
}
