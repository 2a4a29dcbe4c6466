/*
 * Accepts and discards every session event, and passes only the client listener on to its
 * superclass. isSupported reports false, and getStatus is guarded by an assertion, so no status is
 * ever produced.
 */
package com.soldanor.mpn.notification;

import com.soldanor.api.Adapter;
import com.soldanor.api.Session;
import com.soldanor.core.client.ClientListener;
import com.soldanor.core.subscription.SubscriptionRequest;
import com.soldanor.handler.SessionListener;
import com.soldanor.handler.status.Status;
import com.soldanor.protocol.StatusReport;

/**
 * Session listener whose callbacks do nothing; it is never expected to be
 * asked for its status.
 */
class NullSessionListener extends SessionListener {

    final MpnRequestHandler owner;

    public NullSessionListener(MpnRequestHandler owner, ClientListener clientListener) {
        super(clientListener);
        this.owner = owner;
    }

    public Status getStatus() {
        // With assertions enabled this throws at once. Without them the call returns null, so
        // callers must not rely on a status.
        assert false;
        return null;
    }

    public boolean isSupported() {
        return false;
    }

    public void onSubscribe(SubscriptionRequest subscr,
            Adapter adapter, Session session) {
    }

    public void onUnsubscribe(Session session) {
    }

    public void onMessage(String msg, int reqId) {
    }

    public void onError(String msg, int errCode, Session session) {
    }

    public void onClose(String msg, int errCode, Session session) {
    }

    public void onStatus(StatusReport statuses) {
    }

    public void onWarning(String message) {
    }
}
