package com.soldanor.requests;

import com.soldanor.protocol.ErrorCode;

/**
 * A well-formed client request that is refused, with the code the client is told.
 */
public class RefusedRequestException extends Exception {

    private final ErrorCode code;

    public RefusedRequestException(String message, ErrorCode code) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
