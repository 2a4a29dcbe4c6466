package com.soldanor.mpn.json.errors;

/**
 * The internal connection of the MPN module is closed.
 */
public class ConnectionError extends Exception {

    public ConnectionError(String message) {
        super(message);
    }
}
