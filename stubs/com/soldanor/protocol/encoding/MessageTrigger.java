/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * what makes a data message be sent.
 */
package com.soldanor.protocol.encoding;

public enum MessageTrigger {
    UPDATE
}
