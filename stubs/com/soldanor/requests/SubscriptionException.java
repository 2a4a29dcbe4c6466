/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a subscription request that failed.
 */
package com.soldanor.requests;

public class SubscriptionException extends Exception {

    public SubscriptionException(String message) {
        super(message);
    }

    public SubscriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
