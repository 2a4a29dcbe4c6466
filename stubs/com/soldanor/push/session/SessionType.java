/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the type of a session: what it is and what it builds.
 */
package com.soldanor.push.session;

import com.soldanor.push.ResponseStream;
import com.soldanor.push.stream.StreamSetup;

public interface SessionType {

    boolean isInternal();

    ResponseStream createStream(long mediaLimit, long httpLimit);

    SessionCallback createCallback(StreamSetup sp);
}
