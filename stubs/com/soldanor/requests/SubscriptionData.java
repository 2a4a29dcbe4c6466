/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * data that answers a subscription request.
 */
package com.soldanor.requests;

public class SubscriptionData {
}
