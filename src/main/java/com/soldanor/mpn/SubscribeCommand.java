package com.soldanor.mpn;

/**
 * (Re)subscribes the subscriptions of a device in the internal session.
 */
public class SubscribeCommand {

    public final String deviceId;

    public SubscribeCommand(String deviceId) {
        this.deviceId = deviceId;
    }
}
