package com.soldanor.requests;

/**
 * The requests that the MPN module executes, in the order of their execution steps.
 */
public enum RequestType {
    RegisterDevice,
    SuspendDevice,
    ActivateSubscription,
    ModifySubscription,
    LookupSubscription,
    DeactivateSubscriptions,
    ResetBadge,
    IncrementBadge,
    MarkAsTriggered
}
