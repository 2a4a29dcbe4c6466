/*
 * Immutable pair of a numeric error code and its message.
 */
package com.soldanor.mpn.request;

class ErrorInfo {

    public final int code;

    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

}
