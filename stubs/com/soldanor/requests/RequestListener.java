/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * told of the outcome of a request made through a session.
 */
package com.soldanor.requests;

public interface RequestListener {

    void onData(SubscriptionRequest request, SubscriptionData data);

    void onFailure(SubscriptionRequest request, SubscriptionFailureException exc);

    void onOutcome(SubscriptionRequest request, RequestOutcome status);

    void onException(SubscriptionRequest request, SubscriptionException exc);

    void onMessage(SubscriptionRequest request, String nick);

    void onError(SubscriptionRequest request, Throwable exc);

    void onComplete(SubscriptionRequest request);
}
