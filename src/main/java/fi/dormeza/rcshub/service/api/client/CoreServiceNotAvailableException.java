package fi.dormeza.rcshub.service.api.client;

/**
 * Thrown when the RCS core service is not bound or not running.
 */
public class CoreServiceNotAvailableException extends ClientApiException {

    private static final long serialVersionUID = 1L;

    public CoreServiceNotAvailableException() {
        super("Core service not available");
    }
}
