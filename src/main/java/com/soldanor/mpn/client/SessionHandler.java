/*
 * Describes an internal session of DEFAULT kind that is not interactive, secure, streaming or
 * recoverable. Its response stream is a SessionStream bound to the MpnService, and its callback is
 * a SessionListener given this handler and the stream setup. The three message builders return
 * null, so this session type produces no rate, sync or data messages of its own.
 */
package com.soldanor.mpn.client;

import com.soldanor.mpn.notification.MpnService;
import com.soldanor.protocol.SessionKind;
import com.soldanor.protocol.encoding.MessageTrigger;
import com.soldanor.push.OutboundMessage;
import com.soldanor.push.ResponseStream;
import com.soldanor.push.session.SessionCallback;
import com.soldanor.push.session.SessionType;
import com.soldanor.push.stream.StreamSetup;

public class SessionHandler implements SessionType {

    private final MpnService service;

    public SessionHandler(MpnService service) {
        this.service = service;
    }

    public SessionKind getKind() {
        return SessionKind.DEFAULT;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    public boolean isInternal() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isRecoverable() {
        return false;
    }

    /**
     * Both limits are ignored; each call returns a fresh SessionStream tied to the same service.
     */
    public ResponseStream createStream(long mediaLimit, long httpLimit) {
        return new SessionStream(service);
    }

    public OutboundMessage buildRateMessage(float d) {
        return null;
    }

    public OutboundMessage buildSyncMessage(long x, boolean force) {
        return null;
    }

    /**
     * The listener receives this handler, so it can query the flags above.
     */
    public SessionCallback createCallback(StreamSetup sp) {
        return new SessionListener(this, sp);
    }

    public OutboundMessage buildDataMessage(byte[] message, MessageTrigger trigger) {
        return null;
    }

}
