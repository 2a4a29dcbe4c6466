package com.soldanor.interfaces;

/**
 * The keys of a request: the device token it was made with and the one it gives, and the name of
 * the subscription it is bound to, if any.
 */
public class SubscriptionInfo {

    private final String previousKey;
    private final String key;
    private final String name;

    public SubscriptionInfo(String previousKey, String key, String name) {
        this.previousKey = previousKey;
        this.key = key;
        this.name = name;
    }

    public String getPreviousKey() {
        return previousKey;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
