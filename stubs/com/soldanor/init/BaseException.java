/*
 * Stand-in for the push server kernel's base exception (host code, not part of the MPN module).
 */
package com.soldanor.init;

public class BaseException extends RuntimeException {

    public static int guardValue() {
        return 0;
    }
}
