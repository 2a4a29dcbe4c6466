/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a subscription as the server reports it to a session listener.
 */
package com.soldanor.core.subscription;

public class SubscriptionRequest {

    public final String item;

    public SubscriptionRequest(String item) {
        this.item = item;
    }
}
