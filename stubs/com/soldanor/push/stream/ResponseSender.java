/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * hands flushed messages to a session's response stream.
 */
package com.soldanor.push.stream;

import com.soldanor.push.OutboundMessage;
import com.soldanor.push.ResponseStream;

public class ResponseSender {

    private final ResponseStream stream;

    public ResponseSender(ResponseStream stream) {
        this.stream = stream;
    }

    public void send(OutboundMessage message) {
        stream.write(message);
    }
}
