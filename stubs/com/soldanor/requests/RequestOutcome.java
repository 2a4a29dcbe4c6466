/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the outcome of a request made through a session.
 */
package com.soldanor.requests;

public class RequestOutcome {
}
