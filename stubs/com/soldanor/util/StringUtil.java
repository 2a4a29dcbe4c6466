/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * helpers that read request parameters, as Params does.
 */
package com.soldanor.util;

public class StringUtil {

    public static String toText(String value) {
        return Params.toText(value);
    }

    /** The value, or null if it is missing or longer than max. */
    public static String limit(String value, int max) {
        return Params.toBoundedText(value, max);
    }
}
