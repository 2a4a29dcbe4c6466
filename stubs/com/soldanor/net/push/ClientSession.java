/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * a session opened on the server. Its subscriptions are made on the
 * server's threads, and the request listener is told when each is done.
 */
package com.soldanor.net.push;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import com.soldanor.api.Session;
import com.soldanor.core.context.ExecutionContext;
import com.soldanor.core.session.Connection;
import com.soldanor.core.session.SessionCapabilities;
import com.soldanor.handler.SessionListener;
import com.soldanor.host.ItemSource;
import com.soldanor.push.OutboundMessage;
import com.soldanor.push.ResponseStream;
import com.soldanor.push.session.SessionCallback;
import com.soldanor.push.session.SessionType;
import com.soldanor.push.stream.PushStreamBase;
import com.soldanor.push.stream.ResponseSender;
import com.soldanor.push.stream.StreamSetup;
import com.soldanor.requests.RequestListener;
import com.soldanor.requests.SubscriptionFailureException;
import com.soldanor.requests.SubscriptionRequest;

public class ClientSession implements Session {

    private final long id;
    private final ItemSource source;
    private final ScheduledExecutorService executor;
    private final SessionListener listener;
    private final SessionCallback callback;
    private final PushStreamBase stream;
    private final Set<String> items = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public ClientSession(long id, Connection connection, SessionCapabilities capabilities, SessionType type,
            SessionListener listener, ItemSource source, ScheduledExecutorService executor) {
        this.id = id;
        this.source = source;
        this.executor = executor;
        this.listener = listener;
        connection.createSession();
        ResponseStream out = type.createStream(0, 0);
        out.getFlags();
        this.callback = type.createCallback(new StreamSetup(id));
        this.stream = out.createPushStream(new com.soldanor.push.net.Connection(connection.getAddress(), connection.getPort()),
                new ResponseSender(out), id, new ExecutionContext(executor));
        callback.onOpen();
    }

    @Override
    public long getId() {
        return id;
    }

    /** Subscribes or unsubscribes an item; the listener is told when it is done. */
    public void submit(SubscriptionRequest request, RequestListener requestListener) {
        executor.execute(() -> {
            if (closed) {
                requestListener.onFailure(request, new SubscriptionFailureException("Session " + id + " is closed"));
                return;
            }
            if (request.subscribe) {
                if (items.add(request.item)) {
                    source.subscribe(request.item, this);
                    listener.onSubscribe(new com.soldanor.core.subscription.SubscriptionRequest(request.item), source, this);
                }
            } else if (items.remove(request.item)) {
                source.unsubscribe(request.item, this);
                listener.onUnsubscribe(this);
            }
            requestListener.onComplete(request);
        });
    }

    public boolean isSubscribed(String item) {
        return items.contains(item);
    }

    public void push(OutboundMessage message) {
        stream.push(message);
    }

    public void close() {
        closed = true;
        for (String item : items) {
            source.unsubscribe(item, this);
        }
        items.clear();
        callback.onClose();
        listener.onClose(null, 0, this);
    }
}
