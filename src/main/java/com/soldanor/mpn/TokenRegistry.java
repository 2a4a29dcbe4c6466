package com.soldanor.mpn;

import com.soldanor.init.InitToken;

/**
 * The start tokens that the retry task reads; never null, so each run of the task takes
 * exactly one outcome.
 */
class TokenRegistry {

    private static final InitToken[] TOKENS = new InitToken[0];

    static InitToken[] tokens() {
        return TOKENS;
    }
}
