package com.soldanor.interfaces;

import com.soldanor.common.ErrorCode;

/**
 * A request that cannot be executed, with the code the client is told.
 */
public class RequestException extends Exception {

    private final ErrorCode code;

    public RequestException(String message, ErrorCode code) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
