/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the listener of what happens in a session.
 */
package com.soldanor.handler;

import com.soldanor.api.Adapter;
import com.soldanor.api.Session;
import com.soldanor.core.client.ClientListener;
import com.soldanor.core.subscription.SubscriptionRequest;
import com.soldanor.handler.status.Status;
import com.soldanor.protocol.StatusReport;

public abstract class SessionListener {

    protected final ClientListener clientListener;

    public SessionListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    public abstract Status getStatus();

    public abstract boolean isSupported();

    public abstract void onSubscribe(SubscriptionRequest subscr, Adapter adapter, Session session);

    public abstract void onUnsubscribe(Session session);

    public abstract void onMessage(String msg, int reqId);

    public abstract void onError(String msg, int errCode, Session session);

    public abstract void onClose(String msg, int errCode, Session session);

    public abstract void onStatus(StatusReport statuses);

    public abstract void onWarning(String message);
}
