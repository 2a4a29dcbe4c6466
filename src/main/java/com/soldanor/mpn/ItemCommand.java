/*
 * Carries a device id and a subscription id, passing both unchanged to SubscriptionCommand's
 * constructor.
 */
package com.soldanor.mpn;

/**
 * Unsubscribes a deactivated subscription.
 */
public class ItemCommand extends SubscriptionCommand {

    public ItemCommand(String deviceId, String subscriptionId) {
        super(deviceId, subscriptionId);
    }
}
