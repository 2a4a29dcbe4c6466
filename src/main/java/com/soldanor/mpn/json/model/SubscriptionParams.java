package com.soldanor.mpn.json.model;

/**
 * The parameters of a subscription, kept by reference in a subscription snapshot.
 */
public class SubscriptionParams {
}
