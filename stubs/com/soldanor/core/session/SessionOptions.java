/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the options a session is opened with.
 */
package com.soldanor.core.session;

public class SessionOptions {

    private final Object settings;

    public SessionOptions(Object settings) {
        this.settings = settings;
    }
}
