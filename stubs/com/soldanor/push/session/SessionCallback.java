/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * told when a session opens and closes.
 */
package com.soldanor.push.session;

public interface SessionCallback {

    void onOpen();

    void onClose();
}
