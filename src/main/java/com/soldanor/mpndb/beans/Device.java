/*
 * A persistent device bean whose identity, platform, application and token are fixed at
 * construction, while its status and badge count change through setters.
 */
package com.soldanor.mpndb.beans;

import com.soldanor.mpndb.enums.DeviceStatus;
import com.soldanor.mpndb.enums.PlatformType;

/**
 * A device registered for mobile push notifications.
 */
public class Device {

    private String deviceId;

    private PlatformType platformType;

    private String applicationId;

    private String deviceToken;

    private DeviceStatus status;

    /**
     * Tests expect this to rise by one for each notification sent to the device.
     */
    private int badge;

    /**
     * Left empty for Hibernate, which needs a no-argument constructor to load rows.
     */
    public Device() {
    }

    /**
     * A new device starts Active with a badge of 0.
     */
    public Device(String deviceId, PlatformType platformType, String applicationId, String deviceToken) {
        this.deviceId = deviceId;
        this.platformType = platformType;
        this.applicationId = applicationId;
        this.deviceToken = deviceToken;
        this.status = DeviceStatus.Active;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public PlatformType getPlatformType() {
        return platformType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
