/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * helpers that read request parameters.
 */
package com.soldanor.util;

public class Params {

    public static String toText(String value) {
        return value;
    }

    /** The value, or null if it is missing or longer than max. */
    public static String toBoundedText(String value, int max) {
        return value == null || value.length() > max ? null : value;
    }
}
