package com.soldanor.mpn;

import com.soldanor.init.InitEntry;

/**
 * The start entries that the clear task reads; never null, so each run of the task takes
 * exactly one outcome.
 */
class HandlerRegistry {

    private static final InitEntry[] ENTRIES = new InitEntry[0];

    static InitEntry[] entries() {
        return ENTRIES;
    }
}
