/*
 * Builds two lookup tables from enum ordinals to fixed case numbers, so switches stay correct even
 * if the enums are reordered. DeviceStatus Active maps to 1 and Suspended to 2. The nine listed
 * RequestType constants map to 1 through 9 in the order written, and any unlisted constant keeps
 * 0.
 */
package com.soldanor.mpn.request;

import com.soldanor.mpndb.enums.DeviceStatus;
import com.soldanor.requests.RequestType;

class RequestOrdinals {
    /**
     * Sized by the enum's constant count, so every ordinal is a valid index.
     */
    static final int[] deviceStatusOrdinals = new int[DeviceStatus.values().length];
    static {
        // Each assignment has its own try, so a constant missing at run time leaves only its own
        // slot at 0 and the others are still set.
        try {
            deviceStatusOrdinals[DeviceStatus.Active.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            deviceStatusOrdinals[DeviceStatus.Suspended.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
    }
    /**
     * Example: if ResetBadge were declared first, requestOrdinals[0] would be 7, and a switch on
     * that value still reaches the ResetBadge case.
     */
    static final int[] requestOrdinals = new int[RequestType.values().length];
    static {
        try {
            requestOrdinals[RequestType.RegisterDevice.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.SuspendDevice.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.ActivateSubscription.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.ModifySubscription.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.LookupSubscription.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.DeactivateSubscriptions.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.ResetBadge.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.IncrementBadge.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            requestOrdinals[RequestType.MarkAsTriggered.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
    }
}
