/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the acknowledgement of one message a session received.
 */
package com.soldanor.core.session;

public interface Completion {

    void complete();
}
