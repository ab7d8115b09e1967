package fi.dormeza.rcshub.core;

/**
 * Error raised by the core (for example while reading or writing a SIP security header).
 */
public class CoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public CoreException(String error) {
        super(error);
    }
}
