/*
 * Runs each MPN request as a DeviceRequestTask on the host executor and arms a flush on a private
 * timer after REQUEST_TIMEOUT. It supplies the database steps those tasks call, each given the
 * ActiveFlagged operation it works in. Every step resolves its device or subscription first and
 * reports a missing one as a RequestException. Changes are recorded as status events with addItem
 * on the Session2. The same timer also runs item lookups and the delayed unlookups for MpnService.
 * Once close has run, submissions fail through a FailureNotifier and database steps throw
 * ConnectionError.
 */
package com.soldanor.mpn.request;

import com.soldanor.common.ErrorCode;
import com.soldanor.interfaces.ItemListResult;
import com.soldanor.interfaces.RequestException;
import com.soldanor.interfaces.ServiceException;
import com.soldanor.interfaces.UpdateResult;
import com.soldanor.mpn.CommandQueue;
import com.soldanor.mpn.MpnManager;
import com.soldanor.mpn.MpnStatusEvent;
import com.soldanor.mpn.json.JsonSerializer;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.notification.MpnService;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.MpnDatabase;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.beans.Subscription;
import com.soldanor.mpndb.enums.DeviceStatus;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.mpndb.enums.SubscriptionStatus;
import com.soldanor.net.push.ClientSession;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.SubscriptionRequest;
import com.soldanor.session.tables.TableInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;

/**
 * Executes the requests to the MPN module: each runs as a DeviceRequestTask on the server's
 * threads, through the operations below, in one database operation.
 */
public class Dispatcher {

    /** How long a request may take before its client is told it timed out. */
    static final long REQUEST_TIMEOUT = 30000;

    /** How long to wait for the internal session to take an item request. */
    static final long LOOKUP_TIMEOUT = 10000;

    /** How long an item no longer needed stays subscribed, in case it is needed again. */
    static final long UNLOOKUP_DELAY = 1000;

    final MpnManager manager;
    /**
     * A daemon java.util.Timer, so its tasks run one at a time on a single thread and never keep
     * the JVM alive. After cancel, any further schedule call throws IllegalStateException.
     */
    final Timer timer = new Timer("mpn-dispatcher", true);
    /**
     * Volatile because close sets it while request threads and the host executor read it.
     */
    private volatile boolean closed;

    public Dispatcher(MpnManager manager) {
        this.manager = manager;
    }

    public static MpnDatabase getStore(Dispatcher d) {
        return d.manager.getDatabase();
    }

    public static CommandQueue getQueue(Dispatcher d) {
        return d.manager.getQueue();
    }

    public static MpnService getRegistry(Dispatcher d) {
        return d.manager.getService();
    }

    /** The identifier of the device of a platform, application and token. */
    public static String deviceId(String platform, String applicationId, String token) {
        // The newline separators keep the parts apart, so ("a", "bc", "d") and ("ab", "c", "d")
        // give different keys.
        String key = platform + "\n" + applicationId + "\n" + token;
        // A name-based UUID from nameUUIDFromBytes is the same for the same key on every call and
        // every run, so a device's id can be derived again from its token.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Runs a request; once the module is stopped, the request fails with a notice. */
    public static void submit(Dispatcher d, Session2 request) {
        if (d.closed) {
            // A stopped module still answers the request, on the host pool through a
            // FailureNotifier, rather than dropping it.
            d.manager.getHost().pool.schedule(new FailureNotifier(d, request, new ErrorInfo(
                    com.soldanor.protocol.ErrorCode.MPN_UNAVAILABLE.getCode(), "The MPN module is stopped")));
            return;
        }
        // The request is told its Dispatcher before its flush is armed and before its task can
        // start.
        request.submitted(d);
        // The flush fires REQUEST_TIMEOUT ms (30 s) after submission, whether or not the task has
        // finished by then.
        d.timer.schedule(new FlushTask(request), REQUEST_TIMEOUT);
        d.manager.getHost().executor.execute(new DeviceRequestTask(d, request, request.getConfig(),
                request.getSubject(), request.isCoalescing()));
    }

    /** Has the registry bring the item's subscription in line with the subscriptions that need it. */
    public static void lookup(Dispatcher d, String item) {
        // A zero delay moves the work onto the timer thread, so the caller never waits for the
        // internal session.
        d.timer.schedule(new DeferredLookupTask(d, item), 0);
    }

    /** As lookup, after a delay: for items that may be no longer needed. */
    public static void unlookup(Dispatcher d, String item) {
        // A delay of UNLOOKUP_DELAY (1 s) gives a later lookup of the same item the chance to find
        // it still needed.
        d.timer.schedule(new DeferredUnlookupTask(d, item), UNLOOKUP_DELAY);
    }

    /** Submits an item request to the internal session and waits until the session answers. */
    public static void await(ClientSession session, SubscriptionRequest request) throws InterruptedException {
        Object lock = new Object();
        // Submitting while holding the lock means that a listener notifying on lock has to wait
        // until wait releases it, so the notification cannot come before the wait begins.
        synchronized (lock) {
            session.submit(request, new WaitNotifyListener(null, lock));
            // Returns after at most LOOKUP_TIMEOUT ms (10 s) even if the session has not answered.
            // The caller cannot tell which case happened.
            lock.wait(LOOKUP_TIMEOUT);
        }
    }

    void flushLater(Session2 request) {
        try {
            timer.schedule(new FlushTask(request), 0);
        } catch (IllegalStateException stopped) {
            request.flush();
        }
    }

    public void close() {
        closed = true;
        // Cancelling also discards any pending flushes and lookups.
        timer.cancel();
    }

    private static Device device(Dispatcher d, ActiveFlagged op, String deviceId)
            throws MpnDbException, RequestException, ConnectionError {
        // Every step that resolves a device goes through here, so none of them starts once the
        // module is stopping.
        if (d.closed) {
            throw new ConnectionError("The MPN module is stopping");
        }
        Device device = getStore(d).get(op, Device.class, deviceId);
        if (device == null) {
            // A missing device is a client error carrying UNKNOWN_DEVICE, not an internal failure.
            throw new RequestException("Unknown device " + deviceId, ErrorCode.UNKNOWN_DEVICE);
        }
        return device;
    }

    private static Device activeDevice(Dispatcher d, ActiveFlagged op, String deviceId)
            throws MpnDbException, RequestException, ConnectionError {
        Device device = device(d, op, deviceId);
        // A device whose status maps to 2 in RequestOrdinals is refused with DEVICE_SUSPENDED. Any
        // other status passes.
        if (RequestOrdinals.deviceStatusOrdinals[device.getStatus().ordinal()] == 2) {
            throw new RequestException("Device " + deviceId + " is suspended", ErrorCode.DEVICE_SUSPENDED);
        }
        return device;
    }

    private static Subscription subscription(Dispatcher d, ActiveFlagged op, Device device, String subscriptionId)
            throws MpnDbException, RequestException {
        Subscription subscription = subscriptionId == null ? null
                : getStore(d).get(op, Subscription.class, subscriptionId);
        // A null id, a missing subscription and one owned by another device are all reported the
        // same way, as UNKNOWN_SUBSCRIPTION.
        if (subscription == null || !subscription.getDevice().getDeviceId().equals(device.getDeviceId())) {
            throw new RequestException("Unknown subscription " + subscriptionId, ErrorCode.UNKNOWN_SUBSCRIPTION);
        }
        return subscription;
    }

    /** The device's subscriptions that the request names: one, those of a status, or all. */
    private static List<Subscription> select(Dispatcher d, ActiveFlagged op, String subject, MpnRequest data)
            throws MpnDbException, RequestException, ConnectionError {
        Device device = device(d, op, subject);
        // An explicit subscription id wins over any status filter.
        if (data.getSubscriptionId() != null) {
            return Arrays.asList(subscription(d, op, device, data.getSubscriptionId()));
        }
        List<Subscription> selected = new ArrayList<>();
        for (Subscription subscription : getStore(d).listSubscriptions(op, subject)) {
            // The status is compared by enum name, so "ACTIVE" selects only ACTIVE subscriptions,
            // and a null status selects them all.
            if (data.getStatus() == null || subscription.getStatus().name().equals(data.getStatus())) {
                selected.add(subscription);
            }
        }
        return selected;
    }

    private static Device register(Dispatcher d, ActiveFlagged op, String deviceId, String token, Session2 request)
            throws MpnDbException, ServiceException, ConnectionError {
        if (d.closed) {
            throw new ConnectionError("The MPN module is stopping");
        }
        MpnRequest data = request.getData();
        // valueOf throws IllegalArgumentException for a platform name with no matching
        // PlatformType.
        PlatformType platform = PlatformType.valueOf(data.getPlatform());
        if (!getQueue(d).hasApplication(platform, data.getApplicationId())) {
            throw new ServiceException("Application " + data.getApplicationId() + " is not served");
        }
        // An existing device keeps its stored token; the token argument is used only when a new
        // device is created.
        Device device = getStore(d).get(op, Device.class, deviceId);
        if (device == null) {
            device = new Device(deviceId, platform, data.getApplicationId(), token);
            getStore(d).store(op, device);
            request.addItem(new Item(MpnStatusEvent.DEVICE_REGISTERED, deviceId, null));
        } else if (RequestOrdinals.deviceStatusOrdinals[device.getStatus().ordinal()] == 2) {
            device.setStatus(DeviceStatus.Active);
            request.addItem(new Item(MpnStatusEvent.DEVICE_RESUMED, deviceId, null));
        }
        return device;
    }

    /** Registers the device of a new token and moves the subscriptions of the old device to it. */
    public static SessionInfo resumeSession(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, ServiceException, ConnectionError {
        MpnRequest data = request.getData();
        // The new device's id comes from the new token, while subject still names the device of
        // the old token.
        String deviceId = deviceId(data.getPlatform(), data.getApplicationId(), data.getNewDeviceToken());
        Device device = register(d, op, deviceId, data.getNewDeviceToken(), request);
        Device old = getStore(d).get(op, Device.class, subject);
        int moved = 0;
        if (old != null) {
            // Each moved subscription adds two events: a deactivation under the old device id and
            // an activation under the new one.
            for (Subscription subscription : getStore(d).listSubscriptions(op, subject)) {
                subscription.setDevice(device);
                moved++;
                request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_DEACTIVATED, subject, subscription.getSubscriptionId()));
                request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_ACTIVATED, deviceId, subscription.getSubscriptionId()));
            }
            // The old device is deleted only after all of its subscriptions have been moved to the
            // new device.
            getStore(d).delete(op, old);
        }
        // moved is 0 when no device exists for subject.
        return new SessionInfo(deviceId, moved);
    }

    /** Registers a device, or resumes it if it is suspended. */
    public static void openSession(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, ServiceException, ConnectionError {
        register(d, op, subject, request.getData().getDeviceToken(), request);
    }

    /** Suspends a device. */
    public static void refresh(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        // Uses device rather than activeDevice, so an already suspended device is accepted and the
        // event is added again.
        device(d, op, subject).setStatus(DeviceStatus.Suspended);
        request.addItem(new Item(MpnStatusEvent.DEVICE_SUSPENDED, subject, null));
    }

    /**
     * Activates a subscription (modify false) or modifies one (modify true). An activation with
     * coalescing reuses the subscription of the device to the same items, schema and fields.
     */
    public static Object fetchSome(Dispatcher d, ActiveFlagged op, String subject, boolean coalescing, boolean modify,
            Session2 request) throws MpnDbException, RequestException, ConnectionError {
        Device device = activeDevice(d, op, subject);
        MpnRequest data = request.getData();
        // A modification changes only what the request carries. For example, a request with a
        // trigger but no format leaves the stored format as it is.
        if (modify) {
            Subscription subscription = subscription(d, op, device, data.getSubscriptionId());
            boolean changed = false;
            if (data.hasNotificationFormat()) {
                // Formats are compared as serialized JSON, so an equal map leaves changed false.
                String format = JsonSerializer.mapToJson(data.getNotificationFormat());
                changed = !format.equals(subscription.getNotificationFormat());
                subscription.setNotificationFormat(format);
            }
            if (data.hasTrigger()) {
                // The |= keeps a change already found in the format.
                changed |= !Objects.equals(data.getTrigger(), subscription.getTriggerExpression());
                subscription.setTriggerExpression(data.getTrigger());
            }
            if (changed) {
                request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_CHANGED, subject, subscription.getSubscriptionId()));
            }
            return new UpdateResult(changed, false, subscription.getSubscriptionId());
        }
        TableInfo table = request.getTable();
        // The field list is compared in order during coalescing, so the same fields in a different
        // order do not match.
        List<String> fields = new ArrayList<>(Arrays.asList(table.getFields()));
        String format = JsonSerializer.mapToJson(data.getNotificationFormat());
        Subscription subscription = null;
        if (data.getSubscriptionId() != null) {
            subscription = getStore(d).get(op, Subscription.class, data.getSubscriptionId());
            // A client-chosen id that is stored under another device is refused. One not stored at
            // all falls through and is created with that id.
            if (subscription != null && !subscription.getDevice().getDeviceId().equals(subject)) {
                throw new RequestException("Subscription " + data.getSubscriptionId() + " is of another device",
                        ErrorCode.UNKNOWN_SUBSCRIPTION);
            }
        } else if (coalescing) {
            for (Subscription candidate : getStore(d).listSubscriptions(op, subject)) {
                // Objects.equals lets a null data adapter on both sides count as a match.
                if (Objects.equals(candidate.getDataAdapterName(), table.getDataAdapter())
                        && candidate.getGroupId().equals(table.getGroup())
                        && candidate.getSchema().equals(table.getSchema()) && candidate.getFields().equals(fields)) {
                    subscription = candidate;
                    break;
                }
            }
        }
        if (subscription == null) {
            // A random UUID is used unless the client chose the id.
            String id = data.getSubscriptionId() != null ? data.getSubscriptionId() : UUID.randomUUID().toString();
            getStore(d).store(op, new Subscription(id, device, table.getDataAdapter(), table.getGroup(),
                    table.getSchema(), fields, format, data.getTrigger()));
            request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_ACTIVATED, subject, id));
            return new UpdateResult(true, true, id);
        }
        // Only a request naming its subscription replaces the stored table. A coalesced match
        // keeps its own table, which is equal to the request's anyway.
        boolean complete = data.getSubscriptionId() != null;
        // Example: a coalesced ACTIVE match with the same format and trigger gives changed false.
        // If the match is TRIGGERED, or the request has no trigger while the match has one,
        // changed is true.
        boolean changed = complete || !format.equals(subscription.getNotificationFormat())
                || !Objects.equals(data.getTrigger(), subscription.getTriggerExpression())
                || subscription.getStatus() != SubscriptionStatus.ACTIVE;
        if (complete) {
            subscription.setTable(table.getDataAdapter(), table.getGroup(), table.getSchema(), fields);
        }
        subscription.setNotificationFormat(format);
        // Set even when the request carries no trigger, so a coalesced match loses the trigger it
        // had.
        subscription.setTriggerExpression(data.getTrigger());
        // Reactivates a TRIGGERED match, which can then send again.
        subscription.setStatus(SubscriptionStatus.ACTIVE);
        if (changed) {
            request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_CHANGED, subject, subscription.getSubscriptionId()));
        }
        return new UpdateResult(changed, complete, subscription.getSubscriptionId());
    }

    /** Lists the device's subscriptions that the request names. */
    public static Object fetchFields(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        List<String> ids = new ArrayList<>();
        // The same selection as fetchMeta, with nothing changed in the store.
        for (Subscription subscription : select(d, op, subject, request.getData())) {
            ids.add(subscription.getSubscriptionId());
        }
        return new ItemListResult(ids);
    }

    /** Deactivates the device's subscriptions that the request names. */
    public static Object fetchMeta(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        List<String> ids = new ArrayList<>();
        for (Subscription subscription : select(d, op, subject, request.getData())) {
            ids.add(subscription.getSubscriptionId());
            // Each selected subscription is deleted from the store, not merely given a new status.
            getStore(d).delete(op, subscription);
            request.addItem(new Item(MpnStatusEvent.SUBSCRIPTION_DEACTIVATED, subject, subscription.getSubscriptionId()));
        }
        return new ItemListResult(ids);
    }

    /** Resets the badge of a device. */
    public static Object fetchAll(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        device(d, op, subject).setBadge(0);
        // Returns a badge of 0 without reading the device's old badge.
        return new SubscribeResult(subject, false, 0);
    }

    /** Increments the badge of a device and tells the new one. */
    public static Object createSession(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        Device device = device(d, op, subject);
        // Example: a stored badge of 3 becomes 4, and 4 is returned.
        device.setBadge(device.getBadge() + 1);
        return new SubscribeResult(subject, false, device.getBadge());
    }

    /** Marks the subscription that the request is bound to as triggered. */
    public static void discardSession(Dispatcher d, ActiveFlagged op, String subject, Session2 request)
            throws MpnDbException, RequestException, ConnectionError {
        // The subscription id is the name of the request's config. TRIGGERED is not ACTIVE, so
        // MpnService.index does not keep such a subscription.
        subscription(d, op, device(d, op, subject), request.getConfig().getName()).setStatus(SubscriptionStatus.TRIGGERED);
    }

    /** Ends a request that changed the subscriptions of a device. */
    public static void finishRequest(Dispatcher d, String subject, Session2 request) {
        // Only logs; any state changes were already made by the step that ran before.
        request.log.info("Subscriptions of device " + subject + " changed by " + request.getName());
    }
}
