/*
 * Maps SizeableProperty ordinals to case numbers: FIELD gives 1, all others 0, as does FIELD if
 * missing at run time.
 */
package com.soldanor.mpndb;

import com.soldanor.mpndb.types.SizeableProperty;

class SizeablePropertyOrdinalMap {
    static final int[] propertyOrdinals;
    
    static {
        propertyOrdinals = new int[SizeableProperty.values().length];
        try {
            propertyOrdinals[SizeableProperty.FIELD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
}
