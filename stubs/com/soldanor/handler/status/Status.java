/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the status of a session handler.
 */
package com.soldanor.handler.status;

public class Status {
}
