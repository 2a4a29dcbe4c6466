/*
 * Whether a device is Active, as each new Device starts, or Suspended.
 */
package com.soldanor.mpndb.enums;

public enum DeviceStatus {
    Active, Suspended
}
