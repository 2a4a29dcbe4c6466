/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a subscription request that the server refused.
 */
package com.soldanor.requests;

public class SubscriptionFailureException extends SubscriptionException {

    public SubscriptionFailureException(String message) {
        super(message);
    }
}
