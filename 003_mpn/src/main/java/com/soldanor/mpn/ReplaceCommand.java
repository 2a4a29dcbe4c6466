package com.soldanor.mpn;

/**
 * Replaces the notification format or trigger of a subscription.
 */
public class ReplaceCommand {

    public final String deviceId;
    public final String subscriptionId;

    public ReplaceCommand(String deviceId, String subscriptionId) {
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
    }
}
