/*
 * Exception type for MPN failures that carries a message and an optional cause. It also has one
 * static String array that every instance shares and any caller can replace through the public
 * setter.
 */
package com.soldanor.mpn.client;

import com.soldanor.requests.SubscriptionException;

public class MpnException extends SubscriptionException {

    private static String[] arguments;

    static {
        // Runs once when the class is initialized; the array it installs has three null slots
        // until a caller fills or replaces it.
        if (getArguments() == null) {
            setArguments(new String[3]);
        }
    }

    public MpnException(String message) {
        super(message);
    }

    public MpnException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void setArguments(String[] arguments) {
        MpnException.arguments = arguments;
    }

    public static String[] getArguments() {
        return arguments;
    }
}
