package com.soldanor.mpn.notification;

import com.soldanor.init.Logger;
import com.soldanor.mpn.ItemCommand;
import com.soldanor.mpn.MpnManager;
import com.soldanor.mpn.SubscribeCommand;
import com.soldanor.mpn.SubscriptionCommand;
import com.soldanor.mpn.UnsubscribeCommand;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.client.SessionHandler;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.json.subscription.SubscriptionHandler;
import com.soldanor.mpn.request.Dispatcher;
import com.soldanor.mpn.request.Session2;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.MpnDatabase;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.mpndb.enums.DeviceStatus;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.net.push.ClientSession;
import com.soldanor.push.OutboundMessage;
import com.soldanor.requests.SubscriptionRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MPN service: it keeps the active subscriptions, holds the items they need subscribed in an
 * internal session, and turns each update of those items into notifications.
 */
public class MpnService {

    private static final Logger log = Logger.getLogger("mpn.service");

    /** The address of the internal session. */
    public static InetAddress localAddress = InetAddress.getLoopbackAddress();

    final MpnManager manager;
    final ClientSession session;
    private final Map<String, SubscriptionInfo> subscriptions = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /** Opens the internal session and takes the active subscriptions. */
    public MpnService(MpnManager manager) throws MpnDbException {
        this.manager = manager;
        this.session = manager.getHost().openSession(new ConnectionInfo(this), new NoCapabilities(this),
                new SessionHandler(this), new NullSessionListener(manager.getRequestHandler(), manager.getHost().clientListener));
        for (Subscription subscription : load(null)) {
            index(subscription);
        }
    }

    /** Subscribes the items that the active subscriptions need. */
    public void start() {
        for (SubscriptionInfo info : subscriptions.values()) {
            for (String item : itemsOf(info.groupId)) {
                Dispatcher.lookup(manager.getDispatcher(), item);
            }
        }
    }

    static Object settings(MpnService service) {
        return service.manager.getSettings();
    }

    /** Counts a notification delivered to a device whose badge the server does not set. */
    static void operationCompleted(MpnService service, Operation op, boolean success) {
        if (!success) {
            log.warn("Notification " + op.device + " failed");
        } else if (op.badge == null) {
            Session2.createNotification(op.subscription, null, log).execute(service.manager.getDispatcher());
        }
    }

    /** The subscriptions of a device, or all if deviceId is null. */
    List<Subscription> load(String deviceId) throws MpnDbException {
        MpnDatabase database = manager.getDatabase();
        ActiveFlagged op = database.acquire("load subscriptions");
        try {
            return database.listSubscriptions(op, deviceId);
        } finally {
            database.release(op);
        }
    }

    private static List<String> itemsOf(String group) {
        return Arrays.asList(group.trim().split("\\s+"));
    }

    /** Keeps the subscription if it is active, drops it if not; tells the items it needs. */
    private List<String> index(Subscription subscription) {
        if (subscription.getStatus() != SubscriptionStatus.ACTIVE
                || subscription.getDevice().getStatus() != DeviceStatus.Active) {
            drop(subscription.getSubscriptionId());
            return Collections.emptyList();
        }
        SubscriptionHandler handler = new SubscriptionHandler(manager.getProvider(), manager.getQueue(),
                new DeviceInfo(subscription.getDevice()), subscription);
        subscriptions.put(subscription.getSubscriptionId(), new SubscriptionInfo(subscription, session, handler));
        return itemsOf(subscription.getGroupId());
    }

    /** Drops a subscription; the items it needed are looked up again later. */
    private void drop(String subscriptionId) {
        SubscriptionInfo dropped = subscriptions.remove(subscriptionId);
        if (dropped != null) {
            for (String item : itemsOf(dropped.groupId)) {
                Dispatcher.unlookup(manager.getDispatcher(), item);
            }
        }
    }

    /**
     * Applies a command that a request left: the subscriptions it names are loaded again (for a
     * reconfigured, replaced or refreshed subscription) or dropped.
     */
    public void apply(Object command) throws MpnDbException, ConnectionError {
        if (closed) {
            throw new ConnectionError("The internal session is closed");
        }
        Set<String> items = new HashSet<>();
        if (command instanceof SubscribeCommand) {
            for (Subscription subscription : load(((SubscribeCommand) command).deviceId)) {
                items.addAll(index(subscription));
            }
        } else if (command instanceof UnsubscribeCommand) {
            List<String> cleared = new ArrayList<>();
            for (Subscription subscription : load(((UnsubscribeCommand) command).deviceId)) {
                cleared.add(subscription.getSubscriptionId());
                drop(subscription.getSubscriptionId());
            }
            manager.clear(cleared);
        } else if (command instanceof ItemCommand) {
            drop(((ItemCommand) command).subscriptionId);
        } else {
            SubscriptionCommand changed = (SubscriptionCommand) command;
            boolean found = false;
            for (Subscription subscription : load(changed.deviceId)) {
                if (subscription.getSubscriptionId().equals(changed.subscriptionId)) {
                    items.addAll(index(subscription));
                    found = true;
                }
            }
            if (!found) {
                drop(changed.subscriptionId);
            }
        }
        for (String item : items) {
            Dispatcher.lookup(manager.getDispatcher(), item);
        }
    }

    /** Subscribes the item in the internal session if a subscription needs it, unsubscribes it if none does. */
    public void process(String item) {
        boolean needed = subscriptions.values().stream().anyMatch(info -> itemsOf(info.groupId).contains(item));
        if (closed || needed == session.isSubscribed(item)) {
            return;
        }
        try {
            Dispatcher.await(session, new SubscriptionRequest(item, needed));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends a notification for each active subscription to the updated item. */
    public void onUpdate(OutboundMessage message) {
        boolean sent = false;
        for (SubscriptionInfo info : subscriptions.values()) {
            if (itemsOf(info.groupId).contains(message.item)) {
                info.handler.onUpdate(message.item, message.values, new OperationCallback(this, message));
                sent = true;
            }
        }
        if (!sent) {
            message.complete();
        }
    }

    public void close() {
        closed = true;
        session.close();
    }
}
