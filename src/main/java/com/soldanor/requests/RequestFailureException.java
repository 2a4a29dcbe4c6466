package com.soldanor.requests;

/**
 * A client request that fails for a reason of the server's.
 */
public class RequestFailureException extends Exception {

    public RequestFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestFailureException(String message, boolean internal) {
        super(message);
    }
}
