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

    private int badge;

    public Device() {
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
}
