/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the server's side of a client connection, which session listeners report to.
 */
package com.soldanor.core.client;

public interface ClientListener {
}
