/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the listener of what happens in a session.
 */
package com.soldanor.handler;

import com.soldanor.api.Adapter;
import com.soldanor.api.Session;
import com.soldanor.core.client.ClientListener;
import com.soldanor.core.subscription.SubscriptionRequest;

public abstract class SessionListener {

    protected final ClientListener clientListener;

    public SessionListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    public abstract void onSubscribe(SubscriptionRequest subscr, Adapter adapter, Session session);

    public abstract void onUnsubscribe(Session session);

    public abstract void onClose(String msg, int errCode, Session session);
}
