/*
 * Builds a lookup from each MpnStatusEvent ordinal to a fixed case number, 1 for DEVICE_SUSPENDED
 * through 6 for SUBSCRIPTION_DEACTIVATED; constants not listed map to 0.
 */
package com.soldanor.mpn.status_adapters;

import com.soldanor.mpn.MpnStatusEvent;

class EventOrdinalMap {
    static final int[] statusOrdinals;
    
    static {
        // Sized from values() so every ordinal indexes safely; each assignment sits in its own try
        // so a constant absent at run time is skipped and keeps 0.
        statusOrdinals = new int[MpnStatusEvent.values().length];
        try {
            statusOrdinals[MpnStatusEvent.DEVICE_SUSPENDED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusOrdinals[MpnStatusEvent.DEVICE_RESUMED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusOrdinals[MpnStatusEvent.SUBSCRIPTION_ACTIVATED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusOrdinals[MpnStatusEvent.SUBSCRIPTION_CONFIRMED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusOrdinals[MpnStatusEvent.SUBSCRIPTION_CHANGED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            statusOrdinals[MpnStatusEvent.SUBSCRIPTION_DEACTIVATED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
