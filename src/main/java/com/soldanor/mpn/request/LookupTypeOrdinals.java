/*
 * Maps LookupType ordinals to fixed case numbers, Named 1 and Indexed 2.
 */
package com.soldanor.mpn.request;

import com.soldanor.mpn.json.LookupType;

class LookupTypeOrdinals {
    static final int[] ordinals = new int[LookupType.values().length];
    static {
        // A missing constant raises NoSuchFieldError, which is swallowed so its slot stays 0 and
        // class loading goes on.
        try {
            ordinals[LookupType.Named.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
        try {
            ordinals[LookupType.Indexed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // Ignored exception
        }
    }
}
