/*
 * Stand-in for the push server kernel around the MPN module (host code, not part of the module):
 * the in-memory source of items. An update goes to every session
 * subscribed to its item.
 */
package com.soldanor.host;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.soldanor.api.Adapter;
import com.soldanor.net.push.ClientSession;
import com.soldanor.push.OutboundMessage;

public class ItemSource implements Adapter {

    private final Map<String, Set<ClientSession>> subscribers = new ConcurrentHashMap<>();

    public void subscribe(String item, ClientSession session) {
        subscribers.computeIfAbsent(item, key -> ConcurrentHashMap.newKeySet()).add(session);
    }

    public void unsubscribe(String item, ClientSession session) {
        Set<ClientSession> sessions = subscribers.get(item);
        if (sessions != null) {
            sessions.remove(session);
        }
    }

    /** Sends the update to the item's subscribers; returns how many there are. */
    public int update(String item, Map<String, String> values) {
        Set<ClientSession> sessions = subscribers.getOrDefault(item, Set.of());
        for (ClientSession session : sessions) {
            session.push(new OutboundMessage(item, values));
        }
        return sessions.size();
    }
}
