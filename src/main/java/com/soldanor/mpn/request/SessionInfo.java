package com.soldanor.mpn.request;

/**
 * The device a token change leads to, and how many subscriptions moved to it.
 */
public class SessionInfo {

    public final String id;
    public final int sequence;

    SessionInfo(String id, int sequence) {
        this.id = id;
        this.sequence = sequence;
    }
}
