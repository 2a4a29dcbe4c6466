/*
 * Adapts the base push stream to the MPN service by fixing three settings: a constant flush delay,
 * no buffering and background mode; the connection, sender, id and context pass straight to the
 * base constructor.
 */
package com.soldanor.mpn.client;

import com.soldanor.mpn.notification.MpnService;
import com.soldanor.core.context.ExecutionContext;
import com.soldanor.push.net.Connection;
import com.soldanor.push.stream.PushStreamBase;
import com.soldanor.push.stream.ResponseSender;

/**
 * Unbuffered background push stream bound to the MPN service.
 */
class ThrottledPushStream extends PushStreamBase {

    final MpnService owner;

    ThrottledPushStream(MpnService owner, Connection socket,
            ResponseSender responseSender, long id,
            ExecutionContext sessionCtx) {
        // Java requires super to run first, so owner is set only after the base stream is built.
        super(socket, responseSender, id, sessionCtx);
        this.owner = owner;
    }

    /**
     * Always returns 125, whatever mediaLimit is.
     */
    public long getFlushDelay(long mediaLimit) {
        return 125L;
    }

    public boolean isBuffered() {
        return false;
    }

    public boolean isBackground() {
        return true;
    }

}
