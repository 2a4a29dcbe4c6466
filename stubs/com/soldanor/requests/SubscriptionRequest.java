/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a request to subscribe an item, or to unsubscribe it, in a session.
 */
package com.soldanor.requests;

public class SubscriptionRequest {

    public final String item;
    public final boolean subscribe;

    public SubscriptionRequest(String item, boolean subscribe) {
        this.item = item;
        this.subscribe = subscribe;
    }
}
