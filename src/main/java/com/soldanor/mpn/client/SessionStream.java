/*
 * Connects the MPN service to its internal session as a response stream: push streams are
 * throttled for the service, flags come from a default policy on the service, and each outbound
 * message goes to the service as an update.
 */
package com.soldanor.mpn.client;

import com.soldanor.core.context.ExecutionContext;
import com.soldanor.mpn.notification.MpnService;
import com.soldanor.push.OutboundMessage;
import com.soldanor.push.ResponseStream;
import com.soldanor.push.net.Connection;
import com.soldanor.push.session.SessionFlags;
import com.soldanor.push.stream.PushStreamBase;
import com.soldanor.push.stream.ResponseSender;

/**
 * The receiving end of the MPN service's internal session: item updates go to the service.
 */
class SessionStream implements ResponseStream {

    final MpnService service;

    SessionStream(MpnService service) {
        this.service = service;
    }

    @Override
    public PushStreamBase createPushStream(Connection socket, ResponseSender sender, long id, ExecutionContext context) {
        return new ThrottledPushStream(service, socket, sender, id, context);
    }

    @Override
    public SessionFlags getFlags() {
        // A new policy object is built on every call rather than cached.
        return new DefaultFlagsPolicy(service);
    }

    @Override
    public void write(OutboundMessage message) {
        service.onUpdate(message);
    }
}
