/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a configuration value of the wrong form.
 */
package com.soldanor.init;

public class ConfigValueException extends Exception {

    public ConfigValueException(String message) {
        super(message);
    }
}
