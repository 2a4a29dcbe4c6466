package com.soldanor.mpn;

/**
 * Replaces the notification format or trigger of a subscription.
 */
public class ReplaceCommand extends SubscriptionCommand {

    public ReplaceCommand(String deviceId, String subscriptionId) {
        super(deviceId, subscriptionId);
    }
}
