package com.soldanor.mpn.request;

import com.soldanor.interfaces.RequestResult;

/**
 * The result of a request on a device: its identifier, whether the request was a retry, and a
 * count (the subscriptions moved to it, or its badge).
 */
public class SubscribeResult implements RequestResult {

    public final String id;
    public final boolean retry;
    public final int count;

    public SubscribeResult(String id, boolean retry, int count) {
        this.id = id;
        this.retry = retry;
        this.count = count;
    }

    @Override
    public String toString() {
        return id;
    }
}
