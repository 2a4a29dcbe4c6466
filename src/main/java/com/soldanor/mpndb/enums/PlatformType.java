package com.soldanor.mpndb.enums;

/**
 * The push platforms a device can be registered on.
 */
public enum PlatformType {
    Apple
}
