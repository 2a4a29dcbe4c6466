/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * an item update on its way to a session; the session acknowledges it.
 */
package com.soldanor.push;

import java.util.Map;

import com.soldanor.core.session.Completion;

public class OutboundMessage implements Completion {

    public final String item;
    public final Map<String, String> values;

    public OutboundMessage(String item, Map<String, String> values) {
        this.item = item;
        this.values = values;
    }

    @Override
    public void complete() {
    }
}
