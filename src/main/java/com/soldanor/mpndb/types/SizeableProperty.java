package com.soldanor.mpndb.types;

/**
 * The request values whose length is bounded by a database column, with the bean property that
 * holds each of them.
 */
public enum SizeableProperty {
    APPLICATION_ID("applicationId"),
    DEVICE_TOKEN("deviceToken"),
    DEVICE_ID("deviceId"),
    SUBSCRIPTION_ID("subscriptionId"),
    GROUP_ID("groupId"),
    ITEM_NAME("groupId"),
    SCHEMA_NAME("schema"),
    FIELD("fields"),
    TRIGGER_EXP("triggerExpression"),
    NOTIFICATION_FORMAT("notificationFormat");

    private final String propertyName;

    SizeableProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
