package com.soldanor.mpn;

/**
 * Refreshes a subscription that a request found unchanged.
 */
public class RefreshCommand {

    public final String deviceId;
    public final String subscriptionId;

    public RefreshCommand(String deviceId, String subscriptionId) {
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
    }
}
