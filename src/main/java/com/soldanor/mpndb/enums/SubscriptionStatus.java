/*
 * Each new Subscription starts ACTIVE; TRIGGERED follows once its trigger has held.
 */
package com.soldanor.mpndb.enums;

public enum SubscriptionStatus {
    ACTIVE, TRIGGERED
}
