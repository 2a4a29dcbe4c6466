/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the type of a session: what it is and what it builds.
 */
package com.soldanor.push.session;

import com.soldanor.protocol.SessionKind;
import com.soldanor.protocol.encoding.MessageTrigger;
import com.soldanor.push.OutboundMessage;
import com.soldanor.push.ResponseStream;
import com.soldanor.push.stream.StreamSetup;

public interface SessionType {

    SessionKind getKind();

    boolean isInteractive();

    boolean isSecure();

    boolean isInternal();

    boolean isStreaming();

    boolean isRecoverable();

    ResponseStream createStream(long mediaLimit, long httpLimit);

    OutboundMessage buildRateMessage(float d);

    OutboundMessage buildSyncMessage(long x, boolean force);

    SessionCallback createCallback(StreamSetup sp);

    OutboundMessage buildDataMessage(byte[] message, MessageTrigger trigger);
}
