package com.soldanor.mpndb.beans;

import com.soldanor.mpndb.enums.SubscriptionStatus;

import java.util.List;

/**
 * A push notification subscription of a device to an item group.
 */
public class Subscription {

    private String subscriptionId;

    private Device device;

    private String dataAdapterName;

    private String groupId;

    private String schema;

    private List<String> fields;

    private String notificationFormat;

    private String triggerExpression;

    private SubscriptionStatus status;

    public Subscription() {
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getDataAdapterName() {
        return dataAdapterName;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getFields() {
        return fields;
    }

    public String getNotificationFormat() {
        return notificationFormat;
    }

    public String getTriggerExpression() {
        return triggerExpression;
    }
}
