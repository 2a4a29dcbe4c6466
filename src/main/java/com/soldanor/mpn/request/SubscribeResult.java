package com.soldanor.mpn.request;

import com.soldanor.interfaces.RequestResult;

/**
 * The result of a request on a device: its identifier, whether the activation was coalescing, and a
 * count (the subscriptions moved to it, or its badge).
 */
public class SubscribeResult implements RequestResult {

    public final String id;
    public final boolean coalescing;
    public final int count;

    public SubscribeResult(String id, boolean coalescing, int count) {
        this.id = id;
        this.coalescing = coalescing;
        this.count = count;
    }

    @Override
    public String toString() {
        return id;
    }
}
