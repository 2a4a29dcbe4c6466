package com.soldanor.mpn;

/**
 * (Re)subscribes a subscription that was created or changed as a whole.
 */
public class ReconfigureCommand extends SubscriptionCommand {

    public ReconfigureCommand(String deviceId, String subscriptionId) {
        super(deviceId, subscriptionId);
    }
}
