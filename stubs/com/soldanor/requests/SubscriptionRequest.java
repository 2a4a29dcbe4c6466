/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a request to subscribe an item, or to unsubscribe it, in a session.
 */
package com.soldanor.requests;

import java.util.List;

public class SubscriptionRequest {

    public final String item;
    public final List<String> fields;
    public final boolean subscribe;

    public SubscriptionRequest(String item, List<String> fields, boolean subscribe) {
        this.item = item;
        this.fields = fields;
        this.subscribe = subscribe;
    }
}
