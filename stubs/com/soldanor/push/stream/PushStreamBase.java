/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the stream that pushes a session's messages: it queues them and
 * flushes them to the sender after the flush delay.
 */
package com.soldanor.push.stream;

import java.util.ArrayList;
import java.util.List;

import com.soldanor.core.context.ExecutionContext;
import com.soldanor.push.OutboundMessage;
import com.soldanor.push.net.Connection;

public abstract class PushStreamBase {

    protected final Connection socket;
    protected final ResponseSender sender;
    protected final long id;
    protected final ExecutionContext context;
    private final List<OutboundMessage> queue = new ArrayList<>();

    protected PushStreamBase(Connection socket, ResponseSender sender, long id, ExecutionContext context) {
        this.socket = socket;
        this.sender = sender;
        this.id = id;
        this.context = context;
    }

    public abstract long getFlushDelay(long mediaLimit);

    public void push(OutboundMessage message) {
        synchronized (queue) {
            queue.add(message);
            if (queue.size() > 1) {
                return;
            }
        }
        context.schedule(this::flush, getFlushDelay(0));
    }

    private void flush() {
        List<OutboundMessage> messages;
        synchronized (queue) {
            messages = new ArrayList<>(queue);
            queue.clear();
        }
        for (OutboundMessage message : messages) {
            sender.send(message);
        }
    }
}
