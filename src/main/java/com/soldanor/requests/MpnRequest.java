/*
 * Carries one client MPN request, built by a factory for each request type; each factory fills
 * only the fields its type uses and leaves the rest null or false. For the format and the trigger,
 * a has flag tells whether the request carries the value at all, apart from the value itself,
 * which may be null. withResolvedValues rebuilds a modification from an earlier request with new
 * values.
 */
package com.soldanor.requests;

import java.util.Map;

/**
 * A validated client MPN request.
 */
public class MpnRequest {

    /**
     * Set by the factory; the other fields are assigned only inside the factories, so a request
     * does not change once it is built.
     */
    private final MpnRequestType type;
    private String platform;
    private String applicationId;
    private String deviceToken;
    private String newDeviceToken;
    private String deviceId;
    private String subscriptionId;
    private boolean coalescing;
    /**
     * True when the request names a format, even a null one; false means the request says nothing
     * of the format.
     */
    private boolean hasNotificationFormat;
    private Map<String, Object> notificationFormat;
    private boolean hasTrigger;
    private String trigger;
    private String status;

    private MpnRequest(MpnRequestType type) {
        this.type = type;
    }

    public static MpnRequest registerDevice(String platform, String applicationId, String deviceToken,
            String newDeviceToken) {
        MpnRequest request = new MpnRequest(MpnRequestType.RegisterDevice);
        request.platform = platform;
        request.applicationId = applicationId;
        request.deviceToken = deviceToken;
        request.newDeviceToken = newDeviceToken;
        return request;
    }

    /**
     * An activation always carries both the format and the trigger, so both has flags are set even
     * when the trigger is null.
     */
    public static MpnRequest activateSubscription(boolean coalescing, String deviceId, String subscriptionId,
            Map<String, Object> notificationFormat, String trigger) {
        MpnRequest request = new MpnRequest(MpnRequestType.ActivateSubscription);
        request.coalescing = coalescing;
        request.deviceId = deviceId;
        request.subscriptionId = subscriptionId;
        request.hasNotificationFormat = true;
        request.notificationFormat = notificationFormat;
        request.hasTrigger = true;
        request.trigger = trigger;
        return request;
    }

    /**
     * Only a modification may leave out the format or the trigger, and its two flags tell which
     * ones it leaves out.
     */
    public static MpnRequest modifySubscription(String deviceId, String subscriptionId, boolean hasNotificationFormat,
            Map<String, Object> notificationFormat, boolean hasTrigger, String trigger) {
        MpnRequest request = new MpnRequest(MpnRequestType.ModifySubscription);
        request.deviceId = deviceId;
        request.subscriptionId = subscriptionId;
        request.hasNotificationFormat = hasNotificationFormat;
        request.notificationFormat = notificationFormat;
        request.hasTrigger = hasTrigger;
        request.trigger = trigger;
        return request;
    }

    public static MpnRequest deactivateSubscriptions(String deviceId, String subscriptionId, String status) {
        MpnRequest request = new MpnRequest(MpnRequestType.DeactivateSubscriptions);
        request.deviceId = deviceId;
        request.subscriptionId = subscriptionId;
        request.status = status;
        return request;
    }

    /**
     * Used for requests that need only a device, so platform, tokens and subscription stay null.
     */
    public static MpnRequest deviceOperation(String deviceId) {
        MpnRequest request = new MpnRequest(MpnRequestType.DeviceOperation);
        request.deviceId = deviceId;
        return request;
    }

    /** A modification like the given one, with its format and trigger resolved. */
    public static MpnRequest withResolvedValues(MpnRequest request, Map<String, Object> notificationFormat,
            String trigger) {
        return modifySubscription(request.deviceId, request.subscriptionId, request.hasNotificationFormat,
                notificationFormat, request.hasTrigger, trigger);
    }

    public MpnRequestType getType() {
        return type;
    }

    public String getPlatform() {
        return platform;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getNewDeviceToken() {
        return newDeviceToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public boolean isCoalescing() {
        return coalescing;
    }

    public boolean hasNotificationFormat() {
        return hasNotificationFormat;
    }

    public Map<String, Object> getNotificationFormat() {
        return notificationFormat;
    }

    public boolean hasTrigger() {
        return hasTrigger;
    }

    public String getTrigger() {
        return trigger;
    }

    /** The status that a deactivation or inquiry is limited to, if any. */
    public String getStatus() {
        return status;
    }
}
