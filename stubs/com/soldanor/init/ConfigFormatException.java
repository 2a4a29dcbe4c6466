/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a configuration file that cannot be parsed.
 */
package com.soldanor.init;

public class ConfigFormatException extends Exception {

    public ConfigFormatException(String message) {
        super(message);
    }
}
