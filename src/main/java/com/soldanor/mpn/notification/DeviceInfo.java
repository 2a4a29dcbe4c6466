package com.soldanor.mpn.notification;

import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.enums.PlatformType;

/**
 * Device data relevant for the push notification process.
 */
public class DeviceInfo {

    /**
     * The identifier for this device.
     */
    public final String deviceId;

    /**
     * The platform type of this device.
     */
    public final PlatformType platformType;

    /**
     * The application identifier associated to this device.
     */
    public final String applicationId;

    /**
     * The device token for this device.
     */
    public final String deviceToken;

    public DeviceInfo(Device device) {
        deviceId = device.getDeviceId();
        platformType = device.getPlatformType();
        applicationId = device.getApplicationId();
        deviceToken = device.getDeviceToken();
    }
}
