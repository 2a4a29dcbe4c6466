package com.soldanor.common;

/**
 * The codes of the errors that a request meets while it is executed.
 */
public enum ErrorCode {
    INTERNAL_ERROR,
    UNKNOWN_DEVICE,
    DEVICE_SUSPENDED,
    UNKNOWN_SUBSCRIPTION
}
