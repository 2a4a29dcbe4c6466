package com.soldanor.mpn;

/**
 * A command about one subscription of a device.
 */
public abstract class SubscriptionCommand {

    public final String deviceId;
    public final String subscriptionId;

    protected SubscriptionCommand(String deviceId, String subscriptionId) {
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
    }
}
