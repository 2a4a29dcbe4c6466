package com.soldanor.mpn;

/**
 * (Re)subscribes a subscription that was created or changed as a whole.
 */
public class ReconfigureCommand {

    public final String deviceId;
    public final String subscriptionId;

    public ReconfigureCommand(String deviceId, String subscriptionId) {
        this.deviceId = deviceId;
        this.subscriptionId = subscriptionId;
    }
}
