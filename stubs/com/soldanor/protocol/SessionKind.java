/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the kinds of session.
 */
package com.soldanor.protocol;

public enum SessionKind {
    DEFAULT
}
