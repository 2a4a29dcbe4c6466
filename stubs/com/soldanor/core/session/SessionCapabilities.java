/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * what a session's transport can do.
 */
package com.soldanor.core.session;

public interface SessionCapabilities {
}
