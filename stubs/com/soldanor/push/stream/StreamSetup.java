/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * what a session's stream is set up with.
 */
package com.soldanor.push.stream;

public class StreamSetup {

    public final long sessionId;

    public StreamSetup(long sessionId) {
        this.sessionId = sessionId;
    }
}
