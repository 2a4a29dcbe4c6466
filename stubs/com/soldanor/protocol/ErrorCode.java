/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the error codes that the client protocol carries.
 */
package com.soldanor.protocol;

public enum ErrorCode {
    MPN_UNAVAILABLE(40),
    INVALID_PLATFORM(41),
    UNKNOWN_APPLICATION(42),
    INVALID_SUBSCRIPTION(43),
    INVALID_TRIGGER(44),
    INVALID_FORMAT(45),
    PROPERTY_TOO_LONG(46),
    INVALID_FIELD_REFERENCE(47),
    ITEMS_ERROR(48),
    SCHEMA_ERROR(49);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
