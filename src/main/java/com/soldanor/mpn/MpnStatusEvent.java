package com.soldanor.mpn;

/**
 * The events in the life of MPN devices and subscriptions.
 */
public enum MpnStatusEvent {
    DEVICE_REGISTERED,
    DEVICE_SUSPENDED,
    DEVICE_RESUMED,
    SUBSCRIPTION_ACTIVATED,
    SUBSCRIPTION_CONFIRMED,
    SUBSCRIPTION_CHANGED,
    SUBSCRIPTION_DEACTIVATED
}
