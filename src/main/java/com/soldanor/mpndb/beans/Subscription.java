/*
 * A persistent subscription bean that ties a device to one item group of a data adapter, with the
 * schema and field list that the notification format draws on and an optional trigger; the four
 * table values change only together, through setTable, while format, trigger, status and device
 * each have a setter of their own.
 */
package com.soldanor.mpndb.beans;

import com.soldanor.mpndb.enums.SubscriptionStatus;

import java.util.List;

/**
 * A push notification subscription of a device to an item group.
 */
public class Subscription {

    private String subscriptionId;

    /**
     * MpnDatabase lists a device's subscriptions by filtering on this device's deviceId.
     */
    private Device device;

    private String dataAdapterName;

    private String groupId;

    private String schema;

    /**
     * Holds the list that was passed in, not a copy, so later changes to that list show here.
     */
    private List<String> fields;

    private String notificationFormat;

    private String triggerExpression;

    private SubscriptionStatus status;

    public Subscription() {
    }

    /**
     * A new subscription starts ACTIVE, whatever trigger it is given.
     */
    public Subscription(String subscriptionId, Device device, String dataAdapterName, String groupId,
            String schema, List<String> fields, String notificationFormat, String triggerExpression) {
        this.subscriptionId = subscriptionId;
        this.device = device;
        this.dataAdapterName = dataAdapterName;
        this.groupId = groupId;
        this.schema = schema;
        this.fields = fields;
        this.notificationFormat = notificationFormat;
        this.triggerExpression = triggerExpression;
        this.status = SubscriptionStatus.ACTIVE;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public Device getDevice() {
        return device;
    }

    public String getDataAdapterName() {
        return dataAdapterName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSchema() {
        return schema;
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

    public void setNotificationFormat(String notificationFormat) {
        this.notificationFormat = notificationFormat;
    }

    public void setTriggerExpression(String triggerExpression) {
        this.triggerExpression = triggerExpression;
    }

    public SubscriptionStatus getStatus() {
        return status;
    }

    public void setStatus(SubscriptionStatus status) {
        this.status = status;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Replaces all four table values at once, so a change of group always comes with its own
     * schema and fields.
     */
    public void setTable(String dataAdapterName, String groupId, String schema, List<String> fields) {
        this.dataAdapterName = dataAdapterName;
        this.groupId = groupId;
        this.schema = schema;
        this.fields = fields;
    }
}
