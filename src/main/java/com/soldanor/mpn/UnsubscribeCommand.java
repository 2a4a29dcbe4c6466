package com.soldanor.mpn;

/**
 * Unsubscribes the subscriptions of a suspended device and clears them.
 */
public class UnsubscribeCommand {

    public final String deviceId;

    public UnsubscribeCommand(String deviceId) {
        this.deviceId = deviceId;
    }
}
