/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the flags of a session.
 */
package com.soldanor.push.session;

public interface SessionFlags {
}
