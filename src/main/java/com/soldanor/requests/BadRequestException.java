package com.soldanor.requests;

/**
 * A client request that is malformed.
 */
public class BadRequestException extends Exception {

    public BadRequestException(String message) {
        super(message);
    }
}
