package com.soldanor.mpn;

/**
 * Refreshes a subscription that a request found unchanged.
 */
public class RefreshCommand extends SubscriptionCommand {

    public RefreshCommand(String deviceId, String subscriptionId) {
        super(deviceId, subscriptionId);
    }
}
