/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a status report sent to a session's listener.
 */
package com.soldanor.protocol;

public class StatusReport {
}
