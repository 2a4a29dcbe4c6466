package com.soldanor.mpn;

/**
 * Unsubscribes a deactivated subscription.
 */
public class ItemCommand {

    public final String deviceId;
    public final String subscriptionId;

    public ItemCommand(String deviceId, String subscriptionId) {
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
    }
}
