package com.soldanor.common;

/**
 * The subjects of the internal requests that the provider starts for a device.
 */
public class Identifier {

    /** The subject of the request that reads the badge of a notification. */
    public static String forNotification(String deviceId) {
        return deviceId;
    }

    /** The subject of the request that removes a device that can no longer be reached. */
    public static String forDeletion(String deviceId) {
        return deviceId;
    }
}
