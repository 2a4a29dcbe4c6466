/*
 * Maps MpnStatusEvent ordinals to case numbers: DEVICE_REGISTERED gives 1, every other constant 0,
 * as does DEVICE_REGISTERED if missing at run time.
 */
package com.soldanor.mpn.status_adapters;

import com.soldanor.mpn.MpnStatusEvent;

class RegistrationOrdinalMap {
    static final int[] registrationOrdinals;
    
    static {
        registrationOrdinals = new int[MpnStatusEvent.values().length];
        try {
            registrationOrdinals[MpnStatusEvent.DEVICE_REGISTERED
                .ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
    }
}
