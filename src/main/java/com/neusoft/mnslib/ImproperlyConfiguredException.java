package com.neusoft.mnslib;

/**
 * Thrown when the application's MNS configuration, resources or manifest do not fit the library.
 */
public class ImproperlyConfiguredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImproperlyConfiguredException(String message) {
        super(message);
    }
}
