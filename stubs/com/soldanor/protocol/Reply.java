/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the channel that answers one client request.
 */
package com.soldanor.protocol;

public interface Reply {

    void onResult(String result);

    void onError(String code, String message);
}
