package com.soldanor.requests;

/**
 * A client request that fails for a reason of the server's.
 */
public class RequestFailureException extends Exception {

    private final boolean internal;

    public RequestFailureException(String message, Throwable cause) {
        super(message, cause);
        this.internal = false;
    }

    public RequestFailureException(String message, boolean internal) {
        super(message);
        this.internal = internal;
    }

    public boolean isInternal() {
        return internal;
    }
}
