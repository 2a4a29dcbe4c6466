/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the receiving end of a session: it gets the session's messages, builds
 * the push stream that feeds it and gives the session's flags.
 */
package com.soldanor.push;

import com.soldanor.core.context.ExecutionContext;
import com.soldanor.push.net.Connection;
import com.soldanor.push.session.SessionFlags;
import com.soldanor.push.stream.PushStreamBase;
import com.soldanor.push.stream.ResponseSender;

public interface ResponseStream {

    PushStreamBase createPushStream(Connection socket, ResponseSender sender, long id, ExecutionContext context);

    SessionFlags getFlags();

    void write(OutboundMessage message);
}
