package com.soldanor.mpn;

import com.soldanor.init.Logger;
import com.soldanor.mpn.apns.Operation;
import com.soldanor.mpn.apns.OperationListener;
import com.soldanor.mpn.client.MpnException;
import com.soldanor.mpn.json.errors.ConnectionError;
import com.soldanor.mpn.notification.MpnService;
import com.soldanor.mpn.request.Dispatcher;
import com.soldanor.mpn.request.Item;
import com.soldanor.mpndb.ActiveFlagged;
import com.soldanor.mpndb.DatabaseConfig;
import com.soldanor.mpndb.MpnDbException;
import com.soldanor.mpndb.MpndbConfig;
import com.soldanor.mpndb.enums.PlatformType;
import com.soldanor.scheduling.tasks.Scheduler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The hub of the MPN module: it queues the commands that requests leave and has a retry task
 * apply them to the MPN service, and it watches the notifications on their way.
 */
public class CommandQueue {

    private static final Logger log = Logger.getLogger("mpn.queue");

    private static class Timed {
        final long time;
        final Object command;

        Timed(long time, Object command) {
            this.time = time;
            this.command = command;
        }
    }

    /** How many commands a retry task applies before it leaves the rest to its next run. */
    static final int BATCH = 10;

    final MpnManager manager;
    final Deque<Timed> commands = new ArrayDeque<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private final Map<Operation, OperationListener> operations = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    public CommandQueue(MpnManager manager) {
        this.manager = manager;
    }

    public MpndbConfig getLimits() {
        return manager.limits;
    }

    public boolean hasApplication(PlatformType platform, String applicationId) {
        return manager.getProvider().isRegistered(applicationId);
    }

    /** Whether notifications are handed to the server instead of being sent. */
    public boolean isRedirecting() {
        return manager.redirect;
    }

    /** What runs the internal requests that the provider starts. */
    public Dispatcher getExecutor() {
        return manager.getDispatcher();
    }

    /** Takes the payload bytes sent to a device; nothing reads them, so none is counted. */
    public void recordLength(String deviceId, long length) {
    }

    /** Has the listener hear how the operation ends. */
    public void watch(Operation op, OperationListener listener) {
        operations.put(op, listener);
    }

    /**
     * Ends an operation well. An operation that is not watched here is one handed on to this
     * queue: it goes to the server's record of notifications.
     */
    public void complete(Operation op) {
        OperationListener listener = operations.remove(op);
        if (listener != null) {
            listener.onSuccess(op);
        } else {
            manager.getHost().record(op.topic, op.deviceToken, op.payload);
        }
    }

    public void fail(Operation op, Throwable t) {
        OperationListener listener = operations.remove(op);
        if (listener != null) {
            listener.onFailure(op, t);
        }
    }

    /** Queues a command; a retry task applies it. */
    public void enqueue(Object command) {
        synchronized (commands) {
            commands.add(new Timed(System.currentTimeMillis(), command));
        }
        if (running.compareAndSet(false, true)) {
            manager.getHost().scheduler.schedule(new MpnRetryTask(new QueueProcessor(this, manager.getService())));
        }
    }

    /** Tells the metadata provider of an event that a committed request raised. */
    public void attach(ActiveFlagged op, Item item) throws MpnDbException, MpnException {
        manager.getMetadata().onEvent(item.getKind(), item.key, item.subKey);
    }

    void stop() {
        stopped = true;
    }

    static Logger logger() {
        return log;
    }

    static boolean isStopped(CommandQueue queue) {
        return queue.stopped;
    }

    static long timestamp(CommandQueue queue) {
        return System.currentTimeMillis();
    }

    /**
     * Applies to the registry a batch of the commands queued up to the deadline, or all of them
     * if it is 0.
     * @return whether the queue is empty
     */
    static boolean process(CommandQueue queue, long deadline, Object registry)
            throws MpnDbException, MpnException, ConnectionError, DatabaseConfig {
        for (int applied = 0; ; applied++) {
            Timed next;
            synchronized (queue.commands) {
                next = queue.commands.peek();
                if (next == null) {
                    return true;
                }
                if (deadline != 0 && (next.time > deadline || applied == BATCH)) {
                    return false;
                }
            }
            ((MpnService) registry).apply(next.command);
            synchronized (queue.commands) {
                queue.commands.remove(next);
            }
        }
    }

    static Scheduler scheduler(CommandQueue queue) {
        return queue.manager.getHost().scheduler;
    }

    static AtomicBoolean runningFlag(CommandQueue queue) {
        return queue.running;
    }
}
