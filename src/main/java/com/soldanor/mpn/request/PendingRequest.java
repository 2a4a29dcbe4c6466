/*
 * Holds the fixed address, tokens, ids and subscription status of one outstanding request, plus a
 * slot for its timeout task.
 */
package com.soldanor.mpn.request;

import com.soldanor.mpndb.enums.SubscriptionStatus;

import java.util.TimerTask;

class PendingRequest {

    public final int port;

    public final String host;

    public final String path;

    public final String token;

    public final String deviceToken;

    public final String appId;

    public final String subscriptionId;

    public final SubscriptionStatus status;

    /**
     * The only mutable field: it is public, has no synchronization and stays null until some code
     * assigns it.
     */
    public TimerTask timeoutTask;

    public PendingRequest(int port, String host, String path, String token,
            String deviceToken, String appId, String subscriptionId,
            SubscriptionStatus status) {
        this.port = port;
        this.host = host;
        this.path = path;
        this.token = token;
        this.deviceToken = deviceToken;
        this.appId = appId;
        this.subscriptionId = subscriptionId;
        this.status = status;
    }

}
