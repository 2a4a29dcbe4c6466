/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * an item update on its way to a session; the session acknowledges it.
 */
package com.soldanor.push;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.soldanor.core.session.Completion;

public class OutboundMessage implements Completion {

    public final String item;
    public final Map<String, String> values;
    private final AtomicBoolean acknowledged = new AtomicBoolean();

    public OutboundMessage(String item, Map<String, String> values) {
        this.item = item;
        this.values = values;
    }

    @Override
    public void complete() {
        acknowledged.set(true);
    }

    public boolean isAcknowledged() {
        return acknowledged.get();
    }
}
