/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a session as adapters and request handlers see it.
 */
package com.soldanor.api;

public interface Session {

    long getId();
}
