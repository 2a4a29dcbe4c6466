package com.soldanor.requests;

/**
 * The kinds of client MPN request.
 */
public enum MpnRequestType {
    RegisterDevice,
    ActivateSubscription,
    ModifySubscription,
    DeactivateSubscriptions,
    DeviceOperation
}
