/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * data that answers a subscription request.
 */
package com.soldanor.requests;

import java.util.Map;

public class SubscriptionData {

    public final Map<String, String> values;

    public SubscriptionData(Map<String, String> values) {
        this.values = values;
    }
}
