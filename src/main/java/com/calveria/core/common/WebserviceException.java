package com.calveria.core.common;

/**
 * A web service call that failed before any answer could be read.
 */
public final class WebserviceException extends Exception {
    public enum Error {
        NETWORK_ERROR, INVALID_API_KEY, DEACTIVATED_API_KEY, UNEXPECTED_ERROR
    }

    private final Error error;

    public WebserviceException(Error error, Throwable cause) {
        super(error.toString(), cause);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
