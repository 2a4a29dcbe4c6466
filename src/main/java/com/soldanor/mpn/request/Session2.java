package com.soldanor.mpn.request;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.RequestException;
import com.soldanor.interfaces.RequestResult;
import com.soldanor.interfaces.ServiceException;
import com.soldanor.interfaces.SubscriptionInfo;
import com.soldanor.mpn.apns.NotificationCallback;
import com.soldanor.protocol.Reply;
import com.soldanor.requests.MpnRequest;
import com.soldanor.requests.RequestType;
import com.soldanor.session.tables.TableInfo;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One request to the MPN module, from a client or from the module itself, and its outcome. The
 * outcome is handed to the client once, by flush().
 */
public class Session2 {

    /** The execution steps, in the order of RequestType. */
    public enum Type {
        Subscribe, Refresh, RefreshChanges, GetSnapshot, GetFields, GetMeta, GetAll, OpenSession, DiscardSession
    }

    private static final AtomicLong ids = new AtomicLong();

    public final Logger log;
    private final String name;
    private final Type type;
    private final String subject;
    private final MpnRequest data;
    private final SubscriptionInfo config;
    private final TableInfo table;
    private final Reply reply;
    private NotificationCallback callback;
    private final List<Item> items = new CopyOnWriteArrayList<>();
    private volatile RequestState status = RequestState.Created;
    private RequestResult result;
    private String errorCode;
    private String errorMessage;
    private boolean flushed;
    private volatile Dispatcher dispatcher;

    /**
     * @param subject the device the request is about
     * @param config the keys of the request, if it has any
     * @param table the table of an activation or modification
     * @param reply the client's answer channel, or null
     */
    public Session2(RequestType requestType, String subject, MpnRequest data, SubscriptionInfo config, TableInfo table,
            Reply reply, Logger log) {
        this.type = Type.values()[RequestOrdinals.requestOrdinals[requestType.ordinal()] - 1];
        this.name = type + "#" + ids.incrementAndGet();
        this.subject = subject;
        this.data = data;
        this.config = config != null ? config : new SubscriptionInfo(null, null, null);
        this.table = table;
        this.reply = reply;
        this.log = log;
    }

    /** The request that reads and increments the badge of a device, then goes on with the callback. */
    public static Session2 createNotification(String deviceId, NotificationCallback callback, Logger log) {
        Session2 request = new Session2(RequestType.IncrementBadge, deviceId, null, null, null, null, log);
        request.callback = callback;
        return request;
    }

    /** The request that suspends a device, so that its subscriptions are cleared. */
    public static Session2 createDeletion(String deviceId, Logger log) {
        return new Session2(RequestType.SuspendDevice, deviceId, null, null, null, null, log);
    }

    /** Submits the request. */
    public void execute(Dispatcher dispatcher) {
        Dispatcher.submit(dispatcher, this);
    }

    /** Submits the request after the delay in milliseconds, or at once if it is null. */
    public void schedule(Dispatcher dispatcher, Long delay) {
        if (delay == null) {
            Dispatcher.submit(dispatcher, this);
            return;
        }
        dispatcher.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Dispatcher.submit(dispatcher, Session2.this);
            }
        }, delay);
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public RequestState getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public MpnRequest getData() {
        return data;
    }

    public SubscriptionInfo getConfig() {
        return config;
    }

    public TableInfo getTable() {
        return table;
    }

    boolean isCoalescing() {
        return data != null && data.isCoalescing();
    }

    public List<Item> getItems() {
        return items;
    }

    void addItem(Item item) {
        items.add(item);
    }

    void submitted(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
        status = RequestState.Submitted;
    }

    public void deliver(RequestResult result) {
        synchronized (this) {
            if (status == RequestState.Submitted) {
                this.result = result;
                status = RequestState.Completed;
            }
        }
        finish();
    }

    public void setFailure(RequestException e) {
        end(RequestState.FailedForRequestExc, e.getCode().name(), e.getMessage());
    }

    public void fail(ServiceException e) {
        end(RequestState.FailedForInternalExc, "INTERNAL_ERROR", e.getMessage());
    }

    /** Fails a request that the module can no longer take. */
    public void fail(String message) {
        end(RequestState.FailedForDisposal, "MPN_UNAVAILABLE", message);
    }

    public void reject(String message) {
        end(RequestState.FailedForControlExc, "REFUSED", message);
    }

    public void abort(Throwable cause) {
        end(RequestState.Aborted, "INTERNAL_ERROR", String.valueOf(cause));
    }

    private void end(RequestState state, String code, String message) {
        synchronized (this) {
            if (status == RequestState.Created || status == RequestState.Submitted) {
                status = state;
                errorCode = code;
                errorMessage = message;
            }
        }
        finish();
    }

    private void finish() {
        Dispatcher owner = dispatcher;
        if (owner == null) {
            flush();
        } else {
            owner.flushLater(this);
        }
    }

    /**
     * Hands the outcome to the client, once; a request with no outcome yet has timed out.
     */
    void flush() {
        synchronized (this) {
            if (flushed) {
                return;
            }
            flushed = true;
            if (status == RequestState.Created || status == RequestState.Submitted) {
                status = RequestState.TimedOut;
                errorCode = "TIMEOUT";
                errorMessage = name + " timed out";
            }
        }
        switch (RequestStateOrdinals.stateOrdinals[status.ordinal()]) {
            case 3:
                if (reply != null) {
                    reply.onResult(result == null ? subject : result.toString());
                }
                if (callback != null) {
                    callback.onBadge(((SubscribeResult) result).count);
                }
                break;
            default:
                if (reply != null) {
                    reply.onError(errorCode, errorMessage);
                }
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
                break;
        }
    }
}
