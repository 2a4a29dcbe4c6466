package com.soldanor.exceptions;

/**
 * Thrown when a value cannot be written as JSON.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
